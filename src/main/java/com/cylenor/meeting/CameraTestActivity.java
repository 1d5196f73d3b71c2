/*
 * Runs a camera test screen: it requests whichever audio, storage and camera permissions are still
 * missing, and once all are held it shows how many cameras the platform reports, listens for USB
 * attach and detach, and opens the legacy Camera on the SurfaceView when its surface is created.
 * The open camera and the current index are shared by the UI thread, the surface callbacks and the
 * background thread started by the switch button. openCamera, surfaceDestroyed and onDestroy all
 * take the activity's monitor before touching mCamera. The camera is released when the surface
 * goes away and again on destroy, and the USB receiver is unregistered on destroy.
 */
package com.cylenor.meeting;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cylenor.meeting.mobile.BaseActivity;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraTestActivity extends BaseActivity {
    private String TAG = "test_devices";

    TitleView titleView;
    private TextView txt_camera_cnt;
    private SurfaceView devices_video;

    /**
     * Index passed to Camera.open; the switch button and the open-failure retry only flip it
     * between 0 and 1, so it stays 0 or 1.
     */
    private int mCameraID = 0;
    /**
     * Open camera or null; it is replaced or released only while holding the activity's monitor.
     */
    private Camera mCamera;
    /**
     * Set by surfaceCreated and used by openCamera as the preview target.
     */
    SurfaceHolder holder;

    /**
     * Checked on start and again after the request returns; the preview path starts only when
     * every entry is granted.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    /**
     * Collects the PERMISSIONS entries not yet granted and requests just those with request code
     * 123; when none are missing it goes straight to initCamera, otherwise initCamera waits for
     * onRequestPermissionsResult.
     */
    private void initPermission() {
        L.i("MeetingSDKActivity initPermission----");
        //只申请尚未授予的权限
        final List<String> mPermissionList = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
                L.i("-:" + permission);
            } else {
                L.i("+:" + permission);
            }
        }
        // Sized to the missing count so toArray fills this array instead of allocating another.
        String[] tmpList = new String[mPermissionList.size()];
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(tmpList), 123);
        } else {
            L.i("MeetingSDKActivity initPermission----login");
            initCamera();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_test);
        titleView = findViewById(R.id.titleView);
        titleView.setTitle("摄像头测试");
        titleView.setTitleLeftImg(R.drawable.ic_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_camera_cnt = findViewById(R.id.txt_camera_cnt);
        devices_video = findViewById(R.id.devices_video);

        // Called last so the views that initCamera writes to are already bound.
        initPermission();
    }

    /**
     * Ignores requestCode and the result arrays and re-checks every permission itself; if any is
     * still missing it only shows a toast and makes no new request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        L.i("MeetingSDKActivity onRequestPermissionsResult----");
        final List<String> mPermissionList = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
                L.i("-:" + permission);
            } else {
                L.i("+:" + permission);
            }
        }
        if (!mPermissionList.isEmpty()) {
            Toast.makeText(getApplication(), "请设置摄像头和录音权限", Toast.LENGTH_SHORT).show();
        } else {
            L.i("MeetingSDKActivity onRequestPermissionsResult----login");
            initCamera();
        }
    }

    /**
     * Created once by initCamera and unregistered in onDestroy; the null check in initCamera stops
     * a second call from registering it twice.
     */
    BroadcastReceiver usbBroadcastReceiver;

    /**
     * Releases any camera already open, then opens mCameraID; if that throws it flips the index
     * and tries the other one, and if that fails too it flips back. Example: with 1 failing and 0
     * succeeding, the field ends at 0. On success it sets a 90-degree orientation and previews on
     * holder; preview errors are only printed, and true is still returned because a camera was
     * obtained.
     */
    private synchronized boolean openCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            com.cylenor.videomodule.util.L.i("Camera1->to openCamera=" + mCameraID);
            mCamera = Camera.open(mCameraID);
        } catch (Exception e) {
            com.cylenor.videomodule.util.L.e("Camera1->openCamera=" + mCameraID + "  failed:" + e.toString());
            e.printStackTrace();
            try {
                //打开失败时改用另一个摄像头重试
                mCameraID = mCameraID == 0 ? 1 : 0;
                com.cylenor.videomodule.util.L.i("Camera1->retry to openCamera=" + mCameraID);
                mCamera = Camera.open(mCameraID);
            } catch (Exception ee) {
                com.cylenor.videomodule.util.L.i("Camera1->retry to openCamera=" + mCameraID + "  failed:" + e.toString());
                // Restores the index tried first, since neither camera opened.
                mCameraID = mCameraID == 0 ? 1 : 0;
            }

        }
        if (mCamera != null) {
            try {
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();

            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), "打开摄像头成功", Toast.LENGTH_LONG).show();
            return true;
        } else {
            Toast.makeText(getApplicationContext(), "打开摄像头失败", Toast.LENGTH_LONG).show();
        }
        return false;
    }


    /**
     * Registers the USB receiver once, shows the camera count and a switch button when at least
     * one camera exists, and adds the surface callback that opens and releases the camera.
     */
    private void initCamera() {
        //监听USB设备接口
        if (usbBroadcastReceiver == null) {
            usbBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int i = 0;
                    switch ((intent.getAction())) {
                        /* 插入设备时 */
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                            Toast.makeText(context, "usb attached:info=" + intent.getExtras(), Toast.LENGTH_LONG).show();
                            L.i("attached-intent:" + intent.getExtras().toString());
                            break;
                        /* 拔出设备时 */
                        case UsbManager.ACTION_USB_DEVICE_DETACHED:
                            Toast.makeText(context, "usb detached", Toast.LENGTH_LONG).show();
                            L.i("detached-intent:" + intent);
                            break;
                    }

                    // After either USB event, logs the reported camera count and whether a
                    // /dev/video node exists for each index from 0 up to count minus one.
                    int cnt = Camera.getNumberOfCameras();
                    try {
                        for (i = 0; i < cnt; i++) {
                            File f = new File("/dev/video" + i);
                            L.i("Meeting_BaseActivity->usbBroadcastReceiver------->i:" + i + " exists:" + f.exists());
                        }
                    } catch (Exception e) {
                    }

                    L.i("Meeting_BaseActivity->usbBroadcastReceiver------->cameraCnt:" + cnt);
                }
            };
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbBroadcastReceiver, usbFilter);
        }


        int cameraCnt = Camera.getNumberOfCameras();
        // With zero cameras no switch button is added, so only the surface callback tries to open
        // one.
        if (cameraCnt > 0) {
            txt_camera_cnt.setText("检测到" + cameraCnt + "个摄像头");
            titleView.setTitleRightText("切换", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the index first, then reopens on a new thread so Camera.open stays off
                    // the UI thread; openCamera's lock keeps it from overlapping another open or
                    // release.
                    mCameraID = mCameraID == 0 ? 1 : 0;
                    com.cylenor.videomodule.util.L.i("Camera1->changeCamera->mCameraID:" + mCameraID);
                    try {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    openCamera();
                                } catch (Exception ignored) {
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        com.cylenor.videomodule.util.L.e("Camera1->changeCamera->e:" + e.toString());
                    }
                }
            });
        }
        devices_video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                CameraTestActivity.this.holder = holder;
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clears the preview callback and stops preview before release; holding the
                // activity's monitor keeps this from interleaving with an open running on the
                // switch thread.
                synchronized (CameraTestActivity.this) {
                    if (mCamera != null) {
                        try {
                            mCamera.setPreviewCallback(null);
                            mCamera.stopPreview();
                            mCamera.lock();
                            mCamera.release();
                            mCamera = null;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {


        //取消监听USB设备接口
        if (usbBroadcastReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the empty catch
                // lets onDestroy still reach super.onDestroy.
                unregisterReceiver(usbBroadcastReceiver);
                usbBroadcastReceiver = null;
            } catch (Exception e) {
            }
        }
        // Same release sequence as surfaceDestroyed; if the surface was already destroyed mCamera
        // is null, so the check turns a second release into a no-op.
        synchronized (this) {
            if (mCamera != null) {
                try {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.lock();
                    mCamera.release();
                    mCamera = null;
                } catch (Exception e) {
                }
            }
        }
        super.onDestroy();
    }
}
