/*
 * Avatar editor started from ImageChoiceActivity with an image path in the "path" extra. It loads
 * the image into a LikeQQCropView and lets the user flip it, reset it and set the crop radius with
 * a seek bar. The clip button scales the clipped bitmap to 240×240, encodes it as a base64 PNG and
 * posts it to upload/imgUpload. On a 200 code, that same string becomes the signed-in user's
 * header and the user is saved through MyApplication. The activity then finishes with RESULT_OK so
 * the callers can redraw the avatar.
 */
package com.cylenor.meeting.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cylenor.headsetting.LikeQQCropView;
import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.util.PictureUtil;

import org.json.JSONObject;

public class HeadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Image file path from the launching intent; it must be non-empty, or onCreate finishes the
     * activity.
     */
    String path;

    private LikeQQCropView likeView;
    SeekBar sb;
    Button btHorizontalFlip, btVerticalFlip, btBoth, btReset, btClip;
    private TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head);
        path = getIntent().getStringExtra("path");

        // A missing extra finishes silently, while an empty string below shows a toast first;
        // initView must not run without a path because it loads the bitmap from it.
        if (path == null) {
            finish();
            return;
        }
        Log.i("qf","HeadActivity->onCreate path:"+path);
        if(TextUtils.isEmpty(path)){
            Toast.makeText(getApplication(),"获取图片失败",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();
        titleView = findViewById(R.id.titleView);
        // Both the back arrow and the "取消" text finish without setting a result, so the caller
        // gets RESULT_CANCELED.
        titleView.setTitleLeftImg(R.drawable.ic_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setTitleRightText("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.getTxt_right().setTextColor(0xFF007AFF);
        titleView.setTitle("设置头像");

    }

    private void initView() {
        likeView = findViewById(R.id.likeView);
        sb = findViewById(R.id.sb);
        btHorizontalFlip = findViewById(R.id.btHorizontalFlip);
        btHorizontalFlip.setOnClickListener(this);
        btVerticalFlip = findViewById(R.id.btVerticalFlip);
        btVerticalFlip.setOnClickListener(this);
        btBoth = findViewById(R.id.btBoth);
        btBoth.setOnClickListener(this);
        btReset = findViewById(R.id.btReset);
        btReset.setOnClickListener(this);
        btClip = findViewById(R.id.btClip);
        btClip.setOnClickListener(this);
        // Hands the path and a width of 720 to the crop view before any flip, reset or clip can
        // act on it.
        likeView.setBitmapForWidth(path,720);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the seek bar linearly onto a radius from 0 to half the clip width; progress
                // * 1.0f forces float division. With max 100, progress 50 and a clip width of 600,
                // cropWidth is 300 and the radius is 150.
                float cropWidth = likeView.getClipWidth() / 2.0f;
                float newRadius = progress * 1.0f / sb.getMax() * cropWidth;
                likeView.setRadius(newRadius);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void submit() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btHorizontalFlip:
                likeView.horizontalFlip();
                break;
            case R.id.btVerticalFlip:
                likeView.verticalFlip();
                break;
            case R.id.btBoth:
                likeView.verticalAndHorizontalFlip();
                break;
            case R.id.btReset:
                likeView.reset();
                break;
            case R.id.btClip:
                // A null from clip(0) stops here with a toast, and nothing is uploaded.
                Bitmap b = likeView.clip(0);
                if (b == null) {
                    Toast.makeText(this,"裁剪头像失败",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The upload is always 240×240, whatever the crop size; the full-size clip is
                // recycled right after scaling because only the scaled copy is used.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, 240, 240, true);
                b.recycle();
                String base64= PictureUtil.bitmapToPngString(scaledBitmap);
                // The body starts from the shared ntspheader JSON and adds the file type and
                // base64 data; a failed put is ignored and the request is still sent.
                JSONObject json = HttpUtils.ntspheader();
                try {
                    json.put("type",".png");
                    json.put("imgbase64Str",base64);
                } catch (Exception e) {

                }
                HttpUtils.getInstance().postJson("upload/imgUpload", json.toString(), new HttpUtils.HttpCallback() {
                    private Gson gson = new Gson();

                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject object = new JSONObject(data);
                            JSONObject ntspheader = object.getJSONObject("ntspheader");
                            // Only code 200 in the response's ntspheader counts as success; other
                            // codes show the server's msg, and unparsable JSON falls to the
                            // catch's toast.
                            if (ntspheader.getInt("code") == 200) {
                                Toast.makeText(HeadActivity.this, "头像修改成功", Toast.LENGTH_SHORT).show();
                                User user=MyApplication.getInstance().getSignedInUser();
                                // header keeps the same base64 PNG that was uploaded, which
                                // ImageActivity later decodes for display.
                                user.header = base64;
                                MyApplication.getInstance().setUser(user);
                                Intent intent = new Intent();
                                // RESULT_OK is forwarded by ImageChoiceActivity to ImageActivity,
                                // which then redraws the avatar.
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(HeadActivity.this, ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            Toast.makeText(HeadActivity.this, "读取数据失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                break;
        }
    }
}
