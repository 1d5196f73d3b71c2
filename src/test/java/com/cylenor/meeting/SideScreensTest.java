/*
 * Opens screens straight from intents, each test on a reset process. The camera test is driven
 * through ShadowCamera and fake surface callbacks; the box's sharing view through hand-called GL
 * callbacks and its decoder's private fields; the @ list through a joined user and an EventBus
 * subscription on this test object.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cylenor.meetingsdk.AtUserListActivity;
import com.cylenor.meetingsdk.ScreenMap.ScreenSharingDecoder;
import com.cylenor.meetingsdk.ScreenSharingActivity;
import com.cylenor.meetingsdk.widget.ScreenSharingGLSurfaceView;
import com.cylenor.sdk.event.AtEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import nativestub.ShadowQCSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens started by intent alone: the camera test, the box's screen sharing and the @ list. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    @Before
    public void newProcess() {
        Room.freshProcess();
    }

    /**
     * Two cameras are registered and permissions granted before the screen opens; the fake surface
     * holder never fires its callbacks, so surfaceCreated is called by hand, opening camera 0.
     */
    @Test
    public void theCameraTestCountsTheCamerasShowsOneAndSwitches() {
        for (int id = 0; id < 2; id++) {
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Room.PERMISSIONS);
        Activity screen = Screens.open(CameraTestActivity.class);
        assertTrue(Screens.texts(screen).contains("检测到2个摄像头"));
        SurfaceView video = screen.findViewById(R.id.devices_video);
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Screens.click(screen, R.id.title_laytou_right);
        // The switch to camera 1 is waited for, not asserted at once.
        Screens.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
    }

    @Test
    public void screenSharingSaysWhenNoMirroringDongleIsFound() {
        // Binding to the box's component then fails, and the screen shows its alert.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(mirrorbox.BoxStreamService.COMPONENT);
        Screens.open(ScreenSharingActivity.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未检测到投屏器", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void theMirrorViewDecodesOnEachNewSurfaceAndStopsWhenClosed() {
        mirrorbox.BoxStreamService.install();
        ActivityController<ScreenSharingActivity> screen = Robolectric.buildActivity(ScreenSharingActivity.class).setup();
        ScreenSharingGLSurfaceView view = (ScreenSharingGLSurfaceView)
                ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // Each onSurfaceCreated makes a new decoder and stops the old one, whose handler thread
        // field becomes null.
        view.onSurfaceCreated(null, null);
        ScreenSharingDecoder first = ReflectionHelpers.getField(view, "screenSharingDecoder");
        view.onSurfaceCreated(null, null);
        assertNull("the old context's decoder is stopped", ReflectionHelpers.getField(first, "mScreenSharingDecoderHandlerThread"));
        ScreenSharingDecoder second = ReflectionHelpers.getField(view, "screenSharingDecoder");

        // A view built through the attribute-set constructor must also create its decoder; it is
        // destroyed so its work ends with the test.
        ScreenSharingGLSurfaceView inflated = new ScreenSharingGLSurfaceView(screen.get(), Robolectric.buildAttributeSet().build());
        inflated.onSurfaceCreated(null, null);
        assertNotNull(ReflectionHelpers.getField(inflated, "screenSharingDecoder"));
        inflated.destroy();

        // Destroying the activity stops the second decoder; the frame queue is then cleared and
        // the main looper run 30 seconds ahead, so any frame the view still fed would show up.
        screen.destroy();
        assertNull(ReflectionHelpers.getField(second, "mScreenSharingDecoderHandlerThread"));
        Queue<?> frames = ReflectionHelpers.getField(view, "mH264DataQueue");
        frames.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue("the closed view stops feeding its picture", frames.isEmpty());
    }

    /**
     * Filled by onAt, which EventBus calls once the test registers itself; freshProcess clears the
     * default bus, so each test registers on a new one.
     */
    private final List<AtEvent> mentions = new ArrayList<>();

    @Subscribe
    public void onAt(AtEvent event) {
        mentions.add(event);
    }

    @Test
    public void theAtListOffersTheOthersInTheRoomAndHandsOnTheOneTapped() {
        // The client enters as a guest named Me, then user 9 joins and the test waits until
        // SDKApplication knows that user.
        Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        ShadowQCSDK.join(9, "Ann", false);
        Screens.waitFor(() -> com.cylenor.meetingsdk.SDKApplication.getInstance().getUser(null, 9, null) != null);
        EventBus.getDefault().register(this);
        Activity list = Screens.open(AtUserListActivity.class);
        RecyclerView rows = list.findViewById(R.id.rv_list);
        // The list is measured and laid out by hand so its rows exist before their texts are read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        List<String> names = Screens.texts(list);
        assertTrue(names.contains("Ann"));
        assertFalse(names.contains("Me"));
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView name = rows.getChildAt(i).findViewById(R.id.txt_name);
            if (name.getText().toString().equals("Ann")) {
                rows.getChildAt(i).performClick();
            }
        }
        // Tapping Ann's row posts an AtEvent for user 9 and finishes the list.
        assertEquals(9, mentions.get(0).user.id);
        assertTrue(list.isFinishing());
    }
}
