/*
 * Routes the app on launch: a data URI with path /code joins a meeting, /login asks before signing
 * in, and no URI or a failed step falls back to toLoginUi. toLoginUi opens the main screen when a
 * stored token still yields user info, otherwise the launcher screen in a new cleared task. The
 * image loader is initialised before any routing takes place.
 */
package com.cylenor.meeting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cylenor.meeting.api.Api;
import com.cylenor.meeting.mobile.BaseActivity;
import com.cylenor.meeting.mobile.MainActivity;
import com.cylenor.meeting.mobile.MobileLauncherActivity;
import com.cylenor.util.ConfigUtil;
import com.cylenor.util.L;

public class InitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            //栈内已经存在同样页面，不重复创建
            finish();
            return;
        }
        setContentView(R.layout.activity_init);
        // ImageLoader is a singleton that has to be initialised before later screens load images,
        // so it is set up ahead of routing.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            L.e("uri->" + data.toString());
            // name serves both paths: the display name when joining, the account name when signing
            // in.
            String name = data.getQueryParameter("name");
            L.e("name->" + name);
            String path = data.getPath();
            L.e("path->" + path);
            if ("/code".equals(path)) {
                String number = data.getQueryParameter("number");
                L.e("进入会议->number:" + number + " name:" + name);
                if (number != null) {
                    // Eight-digit numbers are left-padded with three zeros to the eleven-digit
                    // form, e.g. 12345678 becomes 00012345678; eleven digits pass unchanged, and
                    // any other length shows an error and falls back to the login flow.
                    if (number.length() == 8) {
                        inMeeting("000" + number, name);
                    } else if (number.length() == 11) {
                        inMeeting(number, name);
                    } else {
                        Toast.makeText(getApplication(), "会议号码错误", Toast.LENGTH_SHORT).show();
                        toLoginUi();
                    }
                } else {
                    Toast.makeText(getApplication(), "参数读取失败", Toast.LENGTH_SHORT).show();
                    toLoginUi();
                }
            } else if ("/login".equals(path)) {
                String password = data.getQueryParameter("password");
                L.e("登录->name:" + name);
                // A link from another app signs in only once the user agrees.
                new AlertDialog.Builder(this)
                        .setMessage("是否登录账号 " + name + "？")
                        .setCancelable(false)
                        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                login(name, password);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toLoginUi();
                            }
                        })
                        .show();
            }
        } else {
            toLoginUi();
        }
    }

    /**
     * Signs in with the given name and password; errCode 0 opens the main screen in a new task
     * that clears the back stack, while any other code shows errMsg and falls back to toLoginUi.
     */
    private void login(String loginName, String loginPwd) {
        Api.login(loginName, loginPwd, null, new Api.Callback() {
            @Override
            public void onCallback(int errCode, String errMsg) {
                if (errCode == 0) {
                    Intent intent = new Intent(InitActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getApplication(), "" + errMsg, Toast.LENGTH_SHORT).show();
                    toLoginUi();
                }
            }
        });
    }

    /**
     * Joins the given room as nickName; unlike login, the result is judged by errMsg, so a
     * non-empty message counts as failure whatever errCode is, and an empty one simply finishes
     * this screen.
     */
    private void inMeeting(String meetingId, String nickName) {
        Api.inRoom(this, meetingId, false, false, nickName, new Api.Callback() {
            @Override
            public void onCallback(int errCode, String errMsg) {
                if (!TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(getApplication(), errMsg, Toast.LENGTH_LONG).show();
                    toLoginUi();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * With a saved token, getUserInfo decides: errCode 0 goes to the main screen and keeps the
     * task, any failure goes to the launcher in a cleared task; without a token the launcher opens
     * directly.
     */
    private void toLoginUi() {
        if (!TextUtils.isEmpty(ConfigUtil.getInstance().getToken())) {
            Api.getUserInfo(new Api.Callback() {
                @Override
                public void onCallback(int errCode, String errMsg) {
                    if (errCode == 0) {
                        startActivity(new Intent(InitActivity.this, MainActivity.class));
                        finish();
                    } else {
                        Intent intent = new Intent(InitActivity.this, MobileLauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        } else {
            Intent intent = new Intent(this, MobileLauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
