/*
 * Checks the server for a newer app build as soon as it is constructed and reports the result
 * through VersionBack. A 100-second timer reports failure if no reply comes, and any reply stops
 * it. A newer build either starts a forced download at once or shows a dialog where the user can
 * download or postpone. The download manager's progress callbacks drive a progress dialog.
 * onDestroy should be called with the Activity; it stops the timer, closes the progress dialog and
 * drops the callback.
 */
package com.cylenor.meeting.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.entity.Version;
import com.cylenor.util.SystemAlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class VersionUtil {
    String clientVerCode = ""; //当前程序版本号
    String newVerCode; //新版本号
    String introduction; //新版本说明
    private boolean enforce = false;//是否强制更新
    ProgressDialog pBar;
    String apkUrl;
    String appName = "fish_meeting.apk";// 自定义APK的名字
    /**
     * Created on the constructing thread, so that thread needs a looper. Message 0 is the timeout;
     * it is removed when the request succeeds, fails, or onDestroy runs.
     */
    Handler timeOut = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (versionBack != null)
                versionBack.versionError("版本检测失败");
        }
    };

    /**
     * Held weakly so a pending request does not keep the Activity alive. Dialogs and the install
     * intent get it through get().
     */
    private WeakReference<Activity> weakReference;
    private SharedPreferences sharedPreferences;
    int versionCode = 0;///当前版本号为数字
    AppDownloadManager mDownloadManager;

    public VersionUtil(Activity context, VersionBack versionBack) {
        weakReference = new WeakReference<>(context);
        this.versionBack = versionBack;
        sharedPreferences = MyApplication.getInstance().getSharedPreferences("version",
                Context.MODE_PRIVATE);
        mDownloadManager = new AppDownloadManager(context);
        // 包管理器
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            // Build suffixes are removed for display only: "1.4.0-debug" becomes "1.4.0".
            clientVerCode = pi.versionName.replaceAll("-debug", "").replaceAll("-release", "");

            // This integer build number is what gets compared with the server's appVersion. It
            // stays 0 if the lookup fails, so any positive server version then counts as newer.
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        getServerVerCode();
        // 1000 * 100 ms is 100 seconds.
        timeOut.sendEmptyMessageDelayed(0, 1000 * 100);

    }

    /**
     * 获取服务器上版本号
     */
    public void getServerVerCode() {
        // The request body is the shared ntspheader plus a version object holding this build
        // number, the platform and an identifier from resources.
        JSONObject jsonObject = HttpUtils.ntspheader();
        try {
            JSONObject version = new JSONObject();
            version.put("appVersion", versionCode);
            version.put("type", "android");
            int versionIdentifier = 0;
            try {
                // A resource value that is not an integer leaves the identifier at 0.
                versionIdentifier = Integer.valueOf(MyApplication.getInstance().getResources().getString(R.string.versionIdentifier));
            } catch (Exception e) {

            }
            version.put("versionIdentifier", versionIdentifier);
            jsonObject.put("version", version);
        } catch (Exception e) {

        }
        HttpUtils.getInstance().postJson("version/new", jsonObject.toString(), new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Removed first so the timeout cannot report failure after a reply has
                    // arrived.
                    timeOut.removeMessages(0);
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject ntspheader = jsonObject.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    if (code == 200) {
                        Gson gson = new Gson();
                        Version version = gson.fromJson(jsonObject.getString("version"), Version.class);
                        L.e("newVersion:" + version.appVersion + " versionCode:" + versionCode);
                        // Only a strictly larger build number counts as an update; an equal one
                        // reports 0.
                        if (version.appVersion > versionCode) {
                            apkUrl = version.address;
                            // A forced update skips the dialog, and enforce turns the cancel
                            // buttons into exit buttons.
                            if (version.coerceUpdate) {
                                enforce = true;
                                downFile(apkUrl);
                                mDownloadManager.resume();
                            } else {
                                DecimalFormat df = new DecimalFormat("##.00");
                                // Server versions are in hundredths: an appVersion of 215 becomes
                                // 2.15, formatted as "2.15".
                                newVerCode = df.format(version.appVersion / 100f);
                                introduction = version.updateExplain;
                                doNewVersionUpdate();
                            }
                        } else {
                            if (versionBack != null)
                                versionBack.versionCallback(0);
                        }
                    } else if (code == 113) {
                        if (versionBack != null)
                            versionBack.versionCallback(0);
                    } else {
                        if (versionBack != null)
                            versionBack.versionCallback(1);
                    }


                } catch (Exception e) {
                    L.e("e->" + e.toString());
                    if (versionBack != null)
                        versionBack.versionCallback(1);
                }
            }

            @Override
            public void onError(String msg) {

                L.e("onError msg->" + msg);
                super.onError(msg);
                timeOut.removeMessages(0);
                if (versionBack != null)
                    versionBack.versionCallback(1);
            }
        });
    }

    /**
     * 版本升级
     */
    private void doNewVersionUpdate() {
        StringBuffer sb = new StringBuffer();
        sb.append("发现新版本:");
        sb.append(newVerCode);
        sb.append("\n当前版本:");
        sb.append(clientVerCode);
        sb.append("\n新版本说明：" + introduction);
        AlertDialog dialog = new AlertDialog.Builder(weakReference.get())
                .setIcon(
                        android.R.drawable.ic_dialog_info)
                .setTitle("更新提示")
                .setMessage(sb.toString())
                .setPositiveButton(
                        "立即更新",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downFile(apkUrl);

                                mDownloadManager.resume();
                            }
                        })
                .setNegativeButton(
                        (enforce ? "退出程序" : "以后再说"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                if (enforce) {
                                    SystemAlertDialog.exit();
                                } else if (versionBack != null) {
                                    versionBack.versionCallback(2);

                                }
                            }
                        }).create();// 创建
        // 显示对话框
        dialog.setCanceledOnTouchOutside(false);
        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 下载APK
     *
     * @param url
     */
    private void downFile(String url) {
        pBar = new ProgressDialog(weakReference.get());
        pBar.setTitle("正在下载新版本");
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setProgressDrawable(weakReference.get().getResources().getDrawable(
                R.drawable.progress_horizontal));
        pBar.setMax(100);
        pBar.setCancelable(false);// 设置是否可以通过点击Back键取消
        pBar.setButton((enforce ? "退出程序" : "取消下载"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDownloadManager.cancel();
                if (enforce) {
                    SystemAlertDialog.exit();
                } else if (versionBack != null) {
                    versionBack.versionError("取消下载");

                }
            }
        });
        pBar.show();
        mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
            @Override
            public void update(int currentByte, int totalByte) {
                L.e("update currentByte:" + currentByte + " totalByte:" + totalByte);
                // A total of 0 bytes is treated as a failed download.
                if (totalByte == 0) {
                    pBar.cancel();
                    if (versionBack != null)
                        versionBack.versionError("文件下载失败");
                } else {

                    // Computed in double to avoid integer division: 512 of 2048 bytes gives 25.
                    int percent = (int) ((double) currentByte / (double) totalByte * 100);
                    pBar.setProgress(percent);
                    // The dialog closes once every byte has arrived.
                    if (currentByte == totalByte && totalByte != 0) {
                        pBar.cancel();
                    }
                }
            }
        });
        try {
            mDownloadManager.downloadApk(url, weakReference.get().getResources().getString(R.string.app_name), "程序更新");
        } catch (Exception e) {
            mDownloadManager.cancel();
            pBar.cancel();
        }
    }



    /**
     * 关闭进度条并安装
     */
    void down() {
        pBar.cancel();// 结束掉进度条对话框
        update();
    }

    /**
     * versionCallback gets 0 when no update is needed, 1 when the check failed and 2 when the user
     * postponed. versionError gets a message on timeout, download cancel or download failure.
     */
    public interface VersionBack {
        void versionCallback(int code);

        void versionError(String msg);

    }

    private VersionBack versionBack;

    // 安装apk
    private void update() {
        // ACTION_VIEW with the APK MIME type hands the file named by appName, in the external
        // storage root, to the package installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), appName)),
                "application/vnd.android.package-archive");
        weakReference.get().startActivity(intent);
    }

    public void onDestroy() {
        timeOut.removeMessages(0);
        if (pBar != null) {
            pBar.cancel();
            pBar = null;
        }
        if (versionBack != null) {

            // Every callback site null-checks versionBack, so clearing it silences replies still
            // in flight.
            versionBack = null;
        }
    }
}
