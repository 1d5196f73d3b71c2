/*
 * Shows a full-screen, landscape, keep-awake screen filled by a ScreenSharingGLSurfaceView and
 * reports the state of a casting dongle. In onCreate it reads the dongle_connected system
 * property, showing a toast when connected and a dialog otherwise. While open, it handles sticky
 * EshareEvents and dismisses that dialog on connect. Each onStart and each connect event
 * broadcasts a restart-mirror intent.
 */
package com.cylenor.meetingsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.cylenor.meeting.mobile.BaseActivity;
import com.cylenor.meetingsdk.widget.ScreenSharingGLSurfaceView;
import com.cylenor.sdk.event.EshareEvent;
import com.cylenor.util.BaseUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenSharingActivity extends BaseActivity {
    private ScreenSharingGLSurfaceView screenSharingGLSurfaceView;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and orientation are set before super.onCreate and setContentView.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        screenSharingGLSurfaceView = new ScreenSharingGLSurfaceView(this);
        screenSharingGLSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(screenSharingGLSurfaceView);
        EventBus.getDefault().register(this);

        // Only the exact string "true" counts as connected.
        boolean dongle_connected = "true".equals(BaseUtil.getProp("dongle_connected"));
        if(dongle_connected){
            Toast.makeText(this, "投屏已连接", Toast.LENGTH_LONG).show();
        }else{
            // Kept in alert so a later connect event can cancel it. Its button only closes it.
            alert = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("未检测到投屏器")
                    .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so returning to this screen also restarts mirroring.
        sendBroadcast(new Intent("com.ecloud.display.action.restart_mirror"));
    }

    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onEshareEventBus(EshareEvent event) {
        // Events are ignored unless isFishBox is set, and each handled event is removed from the
        // sticky store.
        if(event != null && SDKApplication.getInstance().isFishBox){
            EventBus.getDefault().removeStickyEvent(event);
            if(event.type == EshareEvent.DONGLE_CONNECTED){
                if(alert != null){
                    alert.cancel();
                    alert = null;
                }
                Toast.makeText(getApplication(), "投屏器已连接", Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent("com.ecloud.display.action.restart_mirror"));
            }else if(event.type == EshareEvent.DONGLE_DISCONNECT){
                Toast.makeText(getApplication(), "投屏器已断开", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // onCreate always builds the surface view before registering, so it is non-null here when
        // destroy is called.
        screenSharingGLSurfaceView.destroy();
    }
}
