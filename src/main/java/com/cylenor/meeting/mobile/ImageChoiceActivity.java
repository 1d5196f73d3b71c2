/*
 * Layout-less step between ImageActivity and HeadActivity that picks the source image. It first
 * makes sure storage and camera permissions are granted, then shows a dialog offering the camera
 * or the gallery. A camera shot is written to temp.jpg at the external storage root, while a
 * gallery pick is resolved to a file path through MediaStore. Either path is handed to
 * HeadActivity, whose RESULT_OK is passed back to the caller. A cancelled camera, gallery or crop
 * step, a denied permission or an unknown request code finishes the activity.
 */
package com.cylenor.meeting.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cylenor.headsetting.SelectDialog;
import com.cylenor.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageChoiceActivity extends BaseActivity {
    /**
     * Request codes for the three results handled in onActivityResult: camera shot, gallery pick
     * and finished crop.
     */
    private final int CAMERA_WITH_DATA = 1;
    private static final int FLAG_CHOOSE_IMG = 2;
    private static final int FLAG_MODIFY_FINISH = 3;
    /**
     * File name under the external storage root, shared by the camera output URI and the path
     * later given to HeadActivity; each shot reuses this one file.
     */
    public static final String TMP_PATH = "temp.jpg";
    /**
     * Both must be granted before the dialog appears; onRequestPermissionsResult checks this same
     * list again.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPhotoError();
        initPermission();
    }

    private void initPermission() {
        L.i("MeetingSDKActivity initPermission----");
        List<String> toApplyList = new ArrayList<>();
        for (String perm : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
                L.i("-:" + perm);
            } else {
                L.i("+:" + perm);
            }
        }
        // Sized to the missing permissions so toArray fills it exactly; when all are already
        // granted, the dialog opens at once with no request.
        String[] tmpList = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            // Request code 123 is not checked in onRequestPermissionsResult, which rechecks every
            // permission instead.
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        } else {
            L.i("MeetingSDKActivity initPermission----login");
            show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        L.i("MeetingSDKActivity onRequestPermissionsResult----");
        List<String> toApplyList = new ArrayList<>();
        // Rechecks the actual grants rather than reading grantResults, so a partial grant still
        // counts as denied and ends with a toast and finish.
        for (String perm : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
                L.i("-:" + perm);
            } else {
                L.i("+:" + perm);
            }
        }
        if (!toApplyList.isEmpty()) {
            Toast.makeText(getApplication(), "请设置摄像头和读取权限", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            L.i("MeetingSDKActivity onRequestPermissionsResult----login");
            show();
        }
    }

    private void show() {
        new SelectDialog(this)
                .builder()
                .setCancelable(true)
                .setTitle("请选择操作")
                .setCanceledOnTouchOutside(true)
                .addSelectItem("相机", SelectDialog.SelectItemColor.Green,
                        new SelectDialog.OnSelectItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                try {
                                    // The camera app writes the photo to temp.jpg rather than
                                    // returning it in the result, so onActivityResult reads it
                                    // from that file.
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_PATH)));
                                    startActivityForResult(cameraIntent, CAMERA_WITH_DATA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .addSelectItem("图库", SelectDialog.SelectItemColor.Green,
                        new SelectDialog.OnSelectItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                startActivityForResult(intent, FLAG_CHOOSE_IMG);
                            }
                        })
                .setCancelOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
    }

    private void initPhotoError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("qf", "requestCode:" + requestCode + " resultCode:" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_WITH_DATA:
                    // The path is rebuilt from the same root and TMP_PATH used for the camera
                    // output; if the camera left no file, the activity just finishes.
                    File f = new File(Environment.getExternalStorageDirectory() + "/" + TMP_PATH);
                    if (f.exists()) {
                        Log.i("qf", "url:" + TMP_PATH);
                        Intent intent = new Intent(this, HeadActivity.class);
                        intent.putExtra("path", Environment.getExternalStorageDirectory() + "/" + TMP_PATH);
                        startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    } else {
                        finish();
                    }
                    break;
                case FLAG_CHOOSE_IMG:
                    if (data != null) {

                        Uri uri = data.getData();
                        // A URI with an authority is queried through the content resolver for its
                        // MediaStore.Images.Media.DATA file path; one without an authority is
                        // taken as a plain file path.
                        if (!TextUtils.isEmpty(uri.getAuthority())) {
                            //查询选择图片
                            Cursor cursor = getContentResolver().query(
                                    uri,
                                    new String[]{MediaStore.Images.Media.DATA},
                                    null,
                                    null,
                                    null);
                            //返回 没找到选择图片
                            if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
                                // Reached for a null or empty cursor or a missing DATA column: the
                                // cursor is closed, a toast is shown, and this activity stays open
                                // without a result.
                                if (cursor != null) cursor.close();
                                Toast.makeText(getApplicationContext(), "图片没找到", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //光标移动至开头 获取图片路劲
                            cursor.moveToFirst();
                            String url = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            cursor.close();
                            Log.i("qf", "url:" + url);
                            Intent intent = new Intent(this, HeadActivity.class);
                            intent.putExtra("path", url);
                            startActivityForResult(intent, FLAG_MODIFY_FINISH);
                        } else {
                            Log.i("qf", "url:" + uri.getPath());
                            Intent intent = new Intent(this, HeadActivity.class);
                            intent.putExtra("path", uri.getPath());
                            startActivityForResult(intent, FLAG_MODIFY_FINISH);
                        }
                    }
                    break;
                case FLAG_MODIFY_FINISH:
                    if (data != null) {
                        // HeadActivity's result intent carries no "bitmap" extra, so bis is null
                        // and the forwarded intent only signals RESULT_OK, which is all
                        // ImageActivity checks.
                        byte[] bis = data.getByteArrayExtra("bitmap");
                        Intent intent = new Intent();
                        intent.putExtra("bitmap", bis);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
                default:
                    // An unknown request code finishes without a result.
                    finish();
                    break;
            }
        } else {
            // A non-OK result, such as a cancelled camera, gallery or crop step, closes this
            // activity too, so control returns to the caller.
            finish();
        }
    }
}
