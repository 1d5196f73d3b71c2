/*
 * Tests video in a meeting: each test enters a fresh meeting as host with two cameras, takes the
 * FullVideoView from the meeting layout and calls its GL surface callbacks by hand. ShadowQCSDK
 * counts camera frames sent and delivers server messages such as speed, size, joins and
 * authorization. RecordingMediaCodec records the bitrates given to the encoder. Composite frames
 * with their layout JSON come in through ShadowVideoPlayJni or the VideoPlay_Jni queue. Most
 * checks wait on a condition because camera opening, encoding and decoding run on other threads.
 */
package com.cylenor.meeting;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.widget.ToolBarView;
import com.cylenor.sdk.jni.VideoPlay_Jni;
import com.cylenor.videomodule.FullVideoView;
import com.cylenor.videomodule.entity.ReceivedData;
import com.cylenor.videomodule.entity.Viewport;
import com.cylenor.videomodule.util.Camera1;
import com.cylenor.videomodule.util.CameraUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import nativestub.ShadowQCSDK;
import nativestub.ShadowVideoPlayJni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The meeting's video: the own camera encoded and sent, and the composite stream laid out. The
 * GL thread's surface callbacks are played by the test; codecs are Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMediaCodec.class)
public class CameraVideoTest {
    private Meeting_BaseActivity meeting;
    private FullVideoView video;
    /**
     * Id of a thread made just before setup; Java thread ids only grow, so any thread with a
     * higher id was started during this test.
     */
    private long lastThreadBefore;

    @Before
    public void aVideoMeetingWithTwoCameras() {
        lastThreadBefore = new Thread().getId();
        Room.freshProcess();
        RecordingMediaCodec.install();
        // Camera ids 0 and 1 get facings 0 and 1, back and front in Camera.CameraInfo, so a switch
        // has a second camera to go to.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        meeting = Room.enter(Room.meeting(Room.HOST, Room.HOST, 1));
        Screens.waitFor(() -> SDKApplication.getInstance().isVideoAuthorize);
        // The video view is the second child of the main layout; its surface is created and sized
        // 1920 by 1080, so the tile coordinates used below fall on that area.
        video = (FullVideoView) ((ViewGroup) meeting.findViewById(R.id.layout_main)).getChildAt(1);
        video.onSurfaceCreated(null, null);
        video.onSurfaceChanged(null, 1920, 1080);
    }

    private int framesSent() {
        return ShadowQCSDK.cameraFramesSent();
    }

    /**
     * True while an open that entering made still runs on its own thread, which unpauses. Earlier
     * tests' views leave theirs waiting for a surface.
     */
    private boolean opening() {
        // Scans every live thread newer than setup and returns true if any of its frames belongs
        // to an inner class of FullVideoView declared inside the openCamera method.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getId() <= lastThreadBefore) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(FullVideoView.class.getName() + "$")) {
                    try {
                        Method enclosing = Class.forName(frame.getClassName()).getEnclosingMethod();
                        if (enclosing != null && enclosing.getName().equals("openCamera")) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void theCameraIsSentAndCanBeTurnedOffOnAndSwitched() {
        // Waiting until no open is in progress keeps the clicks below from racing an open that is
        // still running.
        Screens.waitFor(() -> framesSent() > 0 && !opening());
        assertFalse(SDKApplication.getInstance().camera_Off);
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.layout_switch_camera).getVisibility());

        Screens.click(meeting, R.id.layout_camera);
        assertTrue(SDKApplication.getInstance().camera_Off);
        // With the camera off the view pauses, yet frames must keep being sent, so the count still
        // has to grow.
        Screens.waitFor(() -> video.isPause);
        int before = framesSent();
        Screens.waitFor(() -> framesSent() > before);

        Screens.click(meeting, R.id.layout_camera);
        assertFalse(SDKApplication.getInstance().camera_Off);
        // Turning back on is awaited until Camera1 holds an open camera again; the switch must
        // then change CameraUtil's camera id.
        Screens.waitFor(() -> ReflectionHelpers.getStaticField(Camera1.class, "mCamera") != null);
        int id = CameraUtil.mCameraID;
        Screens.click(meeting, R.id.layout_switch_camera);
        Screens.waitFor(() -> CameraUtil.mCameraID != id);
    }

    @Test
    public void theServersBitrateAndSizeReachTheEncoder() {
        Screens.waitFor(() -> framesSent() > 0);
        // A speed of 800 must reach the codec as a bitrate of 800 * 1000 = 800000.
        ShadowQCSDK.sendSpeed(800, 3);
        Screens.waitFor(() -> RecordingMediaCodec.bitrates.contains(800 * 1000));
        // After a size change and a fresh frame, the same speed must be applied again, seen as one
        // more recorded bitrate rather than a new value.
        ShadowQCSDK.videoSize(0, 0);
        Room.settle();
        int before = framesSent();
        Screens.waitFor(() -> framesSent() > before);
        int set = RecordingMediaCodec.bitrates.size();
        ShadowQCSDK.sendSpeed(800, 3);
        Screens.waitFor(() -> RecordingMediaCodec.bitrates.size() > set);
    }

    @Test
    public void theStreamIsLaidOutAndAHostsDoubleTapZoomsATile() {
        Object decoder = ReflectionHelpers.getField(video, "allDecoder");
        video.onSurfaceCreated(null, null);
        assertNull("a new EGL context stops the old decoder", ReflectionHelpers.getField(decoder, "mVideoDecoderHandlerThread"));
        ShadowQCSDK.Member ann = ShadowQCSDK.join(9, "Ann", false);
        Screens.waitFor(() -> SDKApplication.getInstance().getUser(null, 9, null) != null);
        int self = SDKApplication.getInstance().room.routerId;
        // The frame lays out two 960-wide tiles on the 1920 by 1080 surface: the own one at x 0
        // and Ann's at x 960.
        ShadowVideoPlayJni.frame(new byte[6], "{\"vcnt\":2,\"myid\":" + self + ",\"bmode\":1,\"info_array\":["
                + "{\"id\":" + self + ",\"leftup_x\":0,\"leftup_y\":0,\"w\":960,\"h\":1080},"
                + "{\"id\":" + ann.routerId + ",\"leftup_x\":960,\"leftup_y\":0,\"w\":960,\"h\":1080}]}");
        Screens.waitFor(() -> {
            // Three quarters across a 1920-wide view is x 1440, inside Ann's tile; the tap is
            // repeated inside the wait until a zoom request appears, made of Ann's 11-digit uid
            // and ":1".
            doubleTap(video.getWidth() * 3 / 4, video.getHeight() / 2);
            return !ShadowQCSDK.zooms().isEmpty();
        });
        assertEquals("00000000009:1", ShadowQCSDK.zooms().get(0));

        Map<String, Viewport> tiles = ReflectionHelpers.getField(video, "userViewportMap");
        ReceivedData alone = new ReceivedData();
        alone.data = new byte[6];
        alone.infoJson = "{\"vcnt\":1,\"myid\":" + self + ",\"info_array\":[{\"id\":" + self + ",\"leftup_x\":0,\"leftup_y\":0,\"w\":1920,\"h\":1080}]}";
        ReceivedData swapped = new ReceivedData();
        swapped.data = new byte[6];
        swapped.infoJson = "{\"vcnt\":2,\"myid\":" + self + ",\"info_array\":["
                + "{\"id\":" + ann.routerId + ",\"leftup_x\":0,\"leftup_y\":0,\"w\":960,\"h\":1080},"
                + "{\"id\":" + self + ",\"leftup_x\":960,\"leftup_y\":0,\"w\":960,\"h\":1080}]}";
        // One frame with only the own tile and one with the tiles swapped must end with both tiles
        // mapped and Ann's at x 0; the map is read under the view's layout lock so it is never
        // seen mid-update.
        VideoPlay_Jni.getInstance().allH264DataQueue.addAll(Arrays.asList(alone, swapped));
        Object layoutLock = ReflectionHelpers.getField(video, "LOCK_onInfoChange");
        Screens.waitFor(() -> {
            synchronized (layoutLock) {
                return tiles.size() == 2 && tiles.get("" + ann.routerId).x == 0;
            }
        });

        // After the host's video authorization is taken away and the toolbar's switchCamera is
        // called with false, twelve drawn frames must not shrink the own tile to a width of 1 or
        // less.
        ShadowQCSDK.authorize(Room.HOST, 0, false);
        Screens.waitFor(() -> !SDKApplication.getInstance().isVideoAuthorize);
        ((ToolBarView) meeting.findViewById(R.id.toolBarView)).switchCamera(false);
        for (int i = 0; i < 12; i++) {
            video.onDrawFrame(null);
        }
        assertTrue("the own tile keeps its size in the layout", tiles.get("" + self).width > 1);
    }

    /**
     * Two down/up pairs 100 ms apart at one point, each up 10 ms after its down, form a double tap
     * for the view's touch handling.
     */
    private void doubleTap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (long at : new long[]{now, now + 100}) {
            video.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            video.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
