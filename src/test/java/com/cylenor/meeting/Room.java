package com.cylenor.meeting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cylenor.meetingsdk.MeetingSDKActivity;
import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import nativestub.ShadowQCSDK;

import static org.robolectric.Shadows.shadowOf;

/**
 * A meeting held with the native stand-in (ShadowQCSDK), entered the way the join and create
 * screens enter one.
 */
public final class Room {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.CAMERA};
    static final int HOST = 7;
    static final int ME = 42;

    private Room() {
    }

    /** The meeting leaves the process with System.exit; the JVM of the tests stays. */
    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.cylenor.util.SystemAlertDialog")) {
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
    }

    /**
     * What a new process starts from: the singletons and flags a meeting leaves in static fields,
     * which the app's exit clears by ending the process.
     */
    static void freshProcess() {
        ShadowQCSDK.reset();
        nativestub.ShadowVideoPlayJni.reset();
        nativestub.ShadowVoiceEngine.reset();
        String[][] fields = {
                {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
                {"com.cylenor.sdk.QCSDK", "instance"},
                {"com.cylenor.sdk.event.EventUtil", "instance"},
                {"com.cylenor.sdk.CameraBG", "instance"},
                {"com.cylenor.sdk.HeadsetPlugReceiver", "mAudioProcess"},
                {"com.cylenor.util.SystemAlertDialog", "instance"},
                {"com.cylenor.util.TTS_player", "instance"},
                {"com.cylenor.meetingsdk.desktop.MobileShare", "instance"},
                {"com.cylenor.meetingsdk.ScreenMap.StreamAPI", "mInstance"},
                {"com.cylenor.meetingsdk.widget.DesktopGLSurfaceView", "instance"},
                {"com.cylenor.videomodule.util.Camera1", "mCamera"}};
        try {
            for (String[] f : fields) {
                java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SDKApplication.getInstance().userMap = new java.util.HashMap<>();
        try {
            Class<?> headset = Class.forName("com.cylenor.sdk.HeadsetPlugReceiver");
            for (String f : new String[]{"type", "isPlug", "switchAudioTime"}) {
                java.lang.reflect.Field field = headset.getDeclaredField(f);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L : (Object) 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        com.cylenor.videomodule.util.CameraUtil.mCameraID = 1;
        com.cylenor.meetingsdk.service.BackstageService.isStarted = false;
        com.cylenor.meetingsdk.service.ScreenRecordServiceFps.isStarted = false;
        com.cylenor.sdk.jni.VideoPlay_Jni.getInstance().allH264DataQueue = new java.util.concurrent.LinkedBlockingQueue<>();
        com.cylenor.sdk.jni.VideoPlay_Jni.getInstance().setCurSpeakerIds(null);
    }

    /** A meeting as the backend hands it over: uid is this client, compere the host's id. */
    static Meeting meeting(int uid, int compere, int mediaType) {
        Meeting m = new Meeting();
        m.host = ShadowQCSDK.MEDIA_HOST;
        m.port = 12307;
        m.meetingCode = "000" + String.format("%08d", (int) (Math.random() * 1e8));
        m.title = "Weekly";
        m.uid = uid;
        m.uname = uid == compere ? "Host" : "Me";
        m.upic = "";
        m.compereId = compere;
        m.isWatch = uid != compere;
        m.mediaType = mediaType;
        m.autoConnection = true;
        m.autoCamera = true;
        m.lockBoard = true;
        return m;
    }

    /** Hands the meeting to the meeting screen with its permissions granted; the meeting screen. */
    static Meeting_BaseActivity enter(Meeting meeting) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), MeetingSDKActivity.class).putExtra("meeting", meeting));
        Activity screen = Screens.awaitNext();
        Screens.waitFor(() -> SDKApplication.getInstance().room != null && SDKApplication.getInstance().userMap
                .containsKey("" + SDKApplication.getInstance().room.routerId));
        return (Meeting_BaseActivity) screen;
    }

    /** The text of the latest dialog's view with the id. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean exited;

    /** Runs what is queued on the main thread, noting when the app ends the process. */
    static void idle() {
        try {
            Screens.idle();
        } catch (SecurityException exit) {
            exited = true;
        }
    }

    /** Lets the stand-in's messages in flight arrive, and runs what they queue on the main thread. */
    static void settle() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Taps the latest dialog's view with the id. */
    static void dialogClick(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        view.performClick();
        idle();
    }

    /** Waits for the meeting to be left: hung up, state reset and the process ended. */
    static void awaitExit() {
        long end = System.currentTimeMillis() + 10000;
        while (!exited) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the meeting was not left");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        exited = false;
    }
}
