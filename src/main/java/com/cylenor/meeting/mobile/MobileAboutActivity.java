package com.cylenor.meeting.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.WebActivity;
import com.cylenor.meeting.statusBar.StatusBarCompat;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.meeting.util.VersionUtil;
import com.cylenor.util.L;
import com.cylenor.util.LoadDialog;

public class MobileAboutActivity extends BaseActivity {
    TitleView titleView;
    private TextView txt_version;
    private LoadDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_about);
        titleView = findViewById(R.id.titleView);
        titleView.setTitle("关于");
        titleView.setTitleLeftImg(R.drawable.ic_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_version = findViewById(R.id.txt_version);
        // Reads this app's own package info. If the lookup fails, the version text keeps whatever
        // the layout set.
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        // 获取包信息
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // Strips build-type suffixes, so a versionName of 2.3.1-debug is shown as 2.3.1 after
            // the label.
            String clientVerCode = pi.versionName.replaceAll("-debug", "").replaceAll("-release", "");
            txt_version.setText("当前版本:" + clientVerCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.changeToLightStatusBar(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_version:
                // The progress dialog is kept in a field so that either callback can dismiss it.
                loadDialog = new LoadDialog(this).setTitle("正在检查");
                new VersionUtil(this, new VersionUtil.VersionBack() {
                    @Override
                    public void versionCallback(int type) {
                        if (loadDialog != null) {
                            loadDialog.dismiss();
                        }
                        L.e("versionCallback:" + type);
                        // Type 1 shows the failure toast and type 0 the up-to-date toast. Any
                        // other type only dismisses the dialog.
                        if (type == 1) {
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_SHORT).show();
                        } else if (type == 0) {
                            Toast.makeText(getApplicationContext(), "检测完成，已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void versionError(final String data) {
                        // Dismissing the dialog and showing the toast are posted to the UI thread
                        // before any view is touched, while the log call runs on the calling
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadDialog != null) {
                                    loadDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
                            }
                        });
                        L.e("versionError:" + data);
                    }
                });
                break;
            // Both links open in WebActivity with only a url extra, and no title is passed.
            case R.id.layout_banquan: {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "http://portal.example/tvmUserRAndl/page/copyrightInformation.html");
                startActivity(intent);
            }
            break;
            case R.id.layout_xieyi: {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "http://portal.example/tvmUserRAndl/page/serviceAgreement.html");
                startActivity(intent);
                break;
            }
        }
    }
}
