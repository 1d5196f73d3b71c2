/*
 * Drives the host's screen share against ShadowQCSDK and RecordingMediaCodec: each test resets the
 * process, enters as host, taps the toolbar's share button and checks the toolbar's private
 * deskState go from 3 to 4 and back. The phone path runs through two activity results and a
 * recorder service the test builds itself. The box path, chosen by SDKApplication's isFishBox,
 * renders a mirror view whose GL callbacks the test calls by hand. Both paths then check that
 * quantiser reports set the encoder bitrate.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.ScreenMap.DeskRender;
import com.cylenor.meetingsdk.service.ScreenRecordServiceFps;
import com.cylenor.meetingsdk.widget.DesktopGLSurfaceView;
import com.cylenor.meetingsdk.widget.ToolBarView;
import com.cylenor.sdk.QCUIUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import mirrorbox.BoxStreamService;
import nativestub.ShadowQCSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's screen share, from a phone and from a mirroring box, started and stopped from the toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMediaCodec.class)
public class ShareTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Meeting_BaseActivity meeting;
    private ToolBarView bar;
    private View share;

    /**
     * All tests share one JVM, so freshProcess clears the statics the last test left; the codec
     * recorder is installed after that reset.
     */
    @Before
    public void newProcess() {
        Room.freshProcess();
        RecordingMediaCodec.install();
    }

    /**
     * The host's id is also the compere, so the client enters as host; share is tapped only once
     * deskState reads 3, the value each test checks after stopping.
     */
    private void enterAsHost() {
        meeting = Room.enter(Room.meeting(Room.HOST, Room.HOST, 1));
        bar = meeting.findViewById(R.id.toolBarView);
        share = bar.findViewById(R.id.layout_desktop);
        Screens.waitFor(() -> deskState() == 3);
    }

    /**
     * Read by reflection, so renaming the field in ToolBarView breaks these tests.
     */
    private int deskState() {
        return ReflectionHelpers.getField(bar, "deskState");
    }

    /**
     * Room.idle, not Screens.idle, so an exit raised through SystemAlertDialog is recorded instead
     * of failing the test.
     */
    private void tap(View view) {
        view.performClick();
        Room.idle();
    }

    /** The bitrate the desktop encoders set for the server's quantiser report 30. */
    private static final int BITRATE_AT_QP_30 = (100 + (12 - (30 - 24)) * 62) * 8000;
    /** The lowest, for a report of 37 or above. */
    private static final int BITRATE_AT_QP_37 = (100 + (12 - (37 - 24)) * 62) * 8000;

    /** The server's quantiser reports 30, then 40, which the encoder takes as 37. */
    private static void qualityReportsSetTheEncodersBitrate() {
        // A report of 30 gives (100 + (12 - 6) * 62) * 8000 = 3,776,000; one of 37 gives (100 -
        // 62) * 8000 = 304,000, which a report of 40 must also yield.
        ShadowQCSDK.deskQuality(30);
        Screens.waitFor(() -> RecordingMediaCodec.bitrates.contains(BITRATE_AT_QP_30));
        // The count before the second report is the index of the next bitrate, so the assertion
        // reads the one set for 40.
        int set = RecordingMediaCodec.bitrates.size();
        ShadowQCSDK.deskQuality(40);
        Screens.waitFor(() -> RecordingMediaCodec.bitrates.size() > set);
        assertEquals(BITRATE_AT_QP_37, (int) RecordingMediaCodec.bitrates.get(set));
    }

    @Test
    public void aPhoneSharesItsScreenAfterBothConsentsAndStopsFromTheToolbar() {
        enterAsHost();
        tap(share);
        ShadowActivity screen = shadowOf(meeting);
        Intent overlay = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay permission is granted before the result arrives.
        ShadowSettings.setCanDrawOverlays(true);
        screen.receiveResult(overlay, Activity.RESULT_OK, null);
        Room.idle();
        // The second request, matched by its request code, gets RESULT_OK with an empty data
        // intent; the toolbar then reads 4.
        ShadowActivity.IntentForResult consent = screen.getNextStartedActivityForResult();
        assertEquals(9527, consent.requestCode);
        screen.receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Room.idle();
        assertEquals(4, deskState());

        // The meeting also starts other services; these are skipped until the recorder's intent.
        Intent recorder = shadowOf(meeting).getNextStartedService();
        while (!ScreenRecordServiceFps.class.getName().equals(recorder.getComponent().getClassName())) {
            recorder = shadowOf(meeting).getNextStartedService();
        }
        assertEquals(1280, recorder.getIntExtra("mScreenWidth", 0));
        assertEquals(720, recorder.getIntExtra("mScreenHeight", 0));
        // Robolectric does not run started services itself, so the recorder is built from the
        // captured intent; the desk map is on only after onStartCommand.
        ServiceController<ScreenRecordServiceFps> service =
                Robolectric.buildService(ScreenRecordServiceFps.class, recorder).create().startCommand(0, 1);
        assertTrue(ShadowQCSDK.deskMapOn());
        qualityReportsSetTheEncodersBitrate();

        tap(share);
        assertEquals(3, deskState());
        assertEquals(ScreenRecordServiceFps.class.getName(),
                shadowOf(meeting).getNextStoppedService().getComponent().getClassName());
        // The stop was only recorded, so the service is destroyed by hand; its teardown turns the
        // desk map off and sends the two empty frames.
        service.destroy();
        assertFalse(ShadowQCSDK.deskMapOn());
        assertEquals("two empty frames take the share down", 2, ShadowQCSDK.deskFramesSent());
    }

    @Test
    public void aBoxSendsItsPictureUntilAMirrorArrivesThenTheMirrorWithItsChosenSound() throws Exception {
        SDKApplication.getInstance().isFishBox = true;
        BoxStreamService box = BoxStreamService.install();
        enterAsHost();
        // With a box no consent screens appear: one tap reaches 4 and puts the mirror view first
        // in layout_desktop.
        tap(share);
        assertEquals(4, deskState());
        ViewGroup area = meeting.findViewById(R.id.layout_desktop);
        DesktopGLSurfaceView mirror = (DesktopGLSurfaceView) area.getChildAt(0);
        assertTrue(ShadowQCSDK.deskMapOn());

        // No GL thread runs, so callbacks are called directly with nulls; the first surface
        // creation lets the box connect, the second must swap the decoder.
        DeskRender render = ReflectionHelpers.getField(mirror, "deskRenderFull");
        render.onSurfaceCreated(null, null);
        Screens.waitFor(box::connected);
        Object decoder = ReflectionHelpers.getField(mirror, "mMediaCodec");
        render.onSurfaceCreated(null, null);
        assertNotSame("a new GL context gets a decoder on its surface", decoder, ReflectionHelpers.getField(mirror, "mMediaCodec"));
        byte[] picture = QCUIUtil.rawRead(app, R.raw.desk_bg);
        // Each poll draws one frame by hand and looks for desk_bg's exact bytes among the frames
        // sent.
        Screens.waitFor(() -> {
            render.onDrawFrame(null);
            return ShadowQCSDK.deskFrames().stream().anyMatch(f -> Arrays.equals(picture, f));
        });

        box.start();
        box.video(new byte[]{0, 0, 0, 1, 0x67, 1}, BoxStreamService.SPS_PPS);
        byte[] sound = {1, 2, 3, 4};
        box.audio(sound);
        assertTrue(ShadowQCSDK.deskAudio().contains(sound));
        tap(meeting.findViewById(R.id.txt_lab_3_2));
        byte[] kept = {5, 6, 7, 8};
        box.audio(kept);
        assertFalse("the original sound is not sent", ShadowQCSDK.deskAudio().contains(kept));

        qualityReportsSetTheEncodersBitrate();

        // Audio sent after stopping is not forwarded, so only the first sound stays in deskAudio.
        tap(share);
        assertEquals(3, deskState());
        assertEquals(0, area.getChildCount());
        assertFalse(ShadowQCSDK.deskMapOn());
        box.audio(sound);
        assertEquals(1, ShadowQCSDK.deskAudio().size());
    }
}
