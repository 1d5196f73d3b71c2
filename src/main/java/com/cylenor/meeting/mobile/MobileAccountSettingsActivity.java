/*
 * Account settings screen for the signed-in user: it shows the username, name and avatar and
 * launches editors for the avatar, name and password, plus more settings, registration and logout.
 * onCreate reads the user from MyApplication and goes to login if none is signed in. refresh reads
 * the user again on every onStart and after an avatar edit, so changes made on other screens show
 * on return. The avatar and name editors report back through onActivityResult, told apart by
 * req_head and req_name.
 */
package com.cylenor.meeting.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.util.ConfigUtil;
import com.cylenor.util.ImageUtil;
import com.cylenor.util.LoadDialog;

public class MobileAccountSettingsActivity extends BaseActivity {
    TitleView titleView;
    /**
     * Snapshot taken in onCreate. onClick reads header and username from it, while refresh does a
     * fresh lookup.
     */
    private User user = null;
    private ImageView img_head;
    private TextView txt_name, txt_phone;

    /**
     * Request codes that onActivityResult uses to tell the avatar editor and the name editor
     * apart.
     */
    private final int req_head = 1000;
    private final int req_name = 1001;
    private LoadDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_account_settings);

        titleView = findViewById(R.id.titleView);
        titleView.setTitleLeftImg(R.drawable.ic_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setTitle("账号设置");

        user = MyApplication.getInstance().getSignedInUser();
        // Without a user the screen cannot be filled, so it opens login and finishes before any
        // view is bound.
        if (user == null) {
            Toast.makeText(this.getApplication(), "读取用户信息失败", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MobileLoginActivity.class));
            finish();
            return;
        }
        img_head = findViewById(R.id.img_head);
        txt_name = findViewById(R.id.txt_name);
        txt_phone = findViewById(R.id.txt_phone);
        // Concatenating with an empty string turns a null username into the text "null" instead of
        // failing.
        txt_phone.setText("" + user.username);
        initPhotoError();
    }

    /**
     * 解决拍照后找不到图片
     */
    private void initPhotoError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * 点击空白处软件隐藏输入法
     */
    public boolean onTouchEvent(MotionEvent event) {
        // When a view has focus, a touch outside it hides the keyboard and the event is consumed
        // with the result of the hide call. Otherwise normal touch handling runs.
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reads the signed-in user again and shows the name and the bitmap from getOvalBitmap. An
     * empty header leaves the current image, and an image failure is only logged.
     */
    private void refresh() {
        User user = MyApplication.getInstance().getSignedInUser();
        if (user == null) {
            Toast.makeText(this.getApplication(), "读取用户信息失败", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MobileLoginActivity.class));
            finish();
            return;
        }
        txt_name.setText("" + user.name);
        try {
            if (!TextUtils.isEmpty(user.header)) {
                ImageView img_head = findViewById(R.id.img_head);
                img_head.setImageBitmap(ImageUtil.getInstance().getOvalBitmap(user.header));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("qf", "MobileAccountSettingsActivity->requestCode:" + requestCode + " resultCode:" + resultCode);
        // A cancelled or failed editor changes nothing. An avatar result reloads everything from
        // the stored user, while a name result takes the new name straight from the returned name
        // extra.
        if (resultCode == RESULT_OK) {
            if (requestCode == req_head) {
                refresh();
            } else if (requestCode == req_name) {
                txt_name.setText("" + data.getStringExtra("name"));
            }
        }
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_head:
                // An existing avatar opens the image viewer, otherwise the picker opens, and both
                // report back under req_head.
                if (!TextUtils.isEmpty(user.header)) {
                    startActivityForResult(new Intent(this, ImageActivity.class), req_head);
                } else {
                    startActivityForResult(new Intent(this, ImageChoiceActivity.class), req_head);
                }
                break;
            case R.id.txt_ed_head:
                startActivityForResult(new Intent(this, ImageChoiceActivity.class), req_head);
                break;
            case R.id.txt_ed_name:
                startActivityForResult(new Intent(this, MobileEditNameActivity.class), req_name);
                break;
            case R.id.txt_ed_pwd:
                // The password screen is reused with a title override and the current username.
                Intent intent = new Intent(this, MobileForgetPwdActivity.class);
                intent.putExtra("username", user.username);
                intent.putExtra("title", "修改密码");
                startActivity(intent);
                break;
            case R.id.layout_more:
                Intent more = new Intent(this, MobileMoreActivity.class);
                startActivity(more);
                break;
            // Registration replaces this screen instead of stacking on top of it.
            case R.id.txt_title_reg:
                startActivity(new Intent(this, MobileRegisterActivity.class));
                finish();
                break;
            case R.id.btn_submit:
                new android.app.AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("确认要退出登录?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Logout clears stored config and the in-memory user. It then
                                // starts the launcher in a new task with the old task cleared, so
                                // Back cannot return to signed-in screens.
                                ConfigUtil.getInstance().cleanAll();
                                MyApplication.getInstance().setUser(null);
                                Intent intent2 = new Intent(MobileAccountSettingsActivity.this, MobileLauncherActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent2);
                                finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
                break;
        }
    }
}
