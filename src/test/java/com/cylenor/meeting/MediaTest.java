/*
 * Robolectric tests that drive the meeting screen through the native-stub shadows and check how
 * the app handles media: a remote shared screen, the speaker strip of an audio meeting, the
 * background still-frame service, task removal, headset and Bluetooth routing, and call volume.
 * Each test calls Room.freshProcess() first and then enters a meeting through Room or the sign-in
 * screens. It feeds events through ShadowVideoPlayJni, ShadowQCSDK or ShadowVoiceEngine and lets
 * queued work run with Room.idle, Room.settle or Screens.waitFor. Only then does it assert on
 * views, the AudioManager, started services or the commands the stubs recorded. The shared state
 * under test is the SDKApplication singleton, and some tests set its fields (room, isFishBox)
 * directly.
 */
package com.cylenor.meeting;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cylenor.meeting.mobile.MobileCreateActivity;
import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.service.BackstageService;
import com.cylenor.meetingsdk.service.KillNotificationsService;
import com.cylenor.meetingsdk.widget.DesktopTexture;
import com.cylenor.videomodule.FullVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import nativestub.ShadowQCSDK;
import nativestub.ShadowVideoPlayJni;
import nativestub.ShadowVoiceEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Robolectric's application context, used to get the AudioManager and to send the headset
     * broadcasts.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        Room.freshProcess();
    }

    /**
     * The container whose children show a shared screen; tests read child 0 or the child count to
     * see whether a DesktopTexture is attached.
     */
    private static ViewGroup desktopArea(Meeting_BaseActivity meeting) {
        return meeting.findViewById(R.id.layout_desktop);
    }

    @Test
    public void anotherParticipantsSharedScreenIsShownHiddenAndRemoved() {
        Meeting_BaseActivity meeting = Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        // Child 1 of layout_main is the main FullVideoView; the test follows its fullscreen flag
        // as the shared screen comes and goes.
        FullVideoView video = (FullVideoView) ((ViewGroup) meeting.findViewById(R.id.layout_main)).getChildAt(1);
        // After desktop event 10 is fed to the video stub and the looper is idled, the first child
        // of the desktop area must be a DesktopTexture.
        ShadowVideoPlayJni.desktop(10);
        Room.idle();
        assertTrue(desktopArea(meeting).getChildAt(0) instanceof DesktopTexture);
        DesktopTexture screen = (DesktopTexture) desktopArea(meeting).getChildAt(0);
        // Robolectric draws nothing, so the texture callback is called by hand; the stub must then
        // report a surface for id 1.
        screen.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 1920, 1080);
        assertNotNull(ShadowVideoPlayJni.surface(1));

        // After event 21 the main video must leave fullscreen and the layout_desk_type bar must be
        // visible.
        ShadowVideoPlayJni.desktop(21);
        Room.idle();
        assertFalse(video.getFullscreen());
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.layout_desk_type).getVisibility());

        // Event 17 empties the desktop area, and event 18 must put back a view equal to the
        // earlier screen reference rather than leave the area empty.
        ShadowVideoPlayJni.desktop(17);
        Room.idle();
        assertEquals(0, desktopArea(meeting).getChildCount());
        ShadowVideoPlayJni.desktop(18);
        Room.idle();
        assertEquals(screen, desktopArea(meeting).getChildAt(0));

        // Event 11 removes the screen and returns the main video to fullscreen; destroying the
        // surface must then clear the stub's surface for id 1.
        ShadowVideoPlayJni.desktop(11);
        Room.idle();
        assertEquals(0, desktopArea(meeting).getChildCount());
        assertTrue(video.getFullscreen());
        screen.onSurfaceTextureDestroyed(null);
        assertNull(ShadowVideoPlayJni.surface(1));
    }

    @Test
    public void anAudioMeetingShowsItsCurrentSpeakers() {
        // A last argument of 0 gives the audio meeting this test needs, the same value the toolbar
        // test uses for its camera-less meeting.
        Meeting_BaseActivity meeting = Room.enter(Room.meeting(Room.ME, Room.HOST, 0));
        ShadowQCSDK.Member host = ShadowQCSDK.join(Room.HOST, "Host", true);
        // The joined host must be in the app's user map before it is reported as a speaker.
        Screens.waitFor(() -> SDKApplication.getInstance().getUser(null, Room.HOST, null) != null);
        ShadowQCSDK.speakers(host.routerId);
        // Speaker slots are found by the tags user_0, user_1 and so on, and child 1 of a slot
        // holds the name.
        LinearLayout first = (LinearLayout) meeting.getWindow().getDecorView().findViewWithTag("user_0");
        Screens.waitFor(() -> first.getVisibility() == View.VISIBLE);
        assertEquals("Host", ((TextView) first.getChildAt(1)).getText().toString());
        // With only one speaker, the second slot stays GONE.
        assertEquals(View.GONE, meeting.getWindow().getDecorView().findViewWithTag("user_1").getVisibility());
        // An empty speaker list must end with the whole layout_speak area GONE.
        ShadowQCSDK.speakers();
        Screens.waitFor(() -> meeting.findViewById(R.id.layout_speak).getVisibility() == View.GONE);
    }

    @Test
    public void inTheBackgroundAStillFrameWithTheNameIsSentUntilTheMeetingReturns() {
        // Signs in, grants the permissions in advance and creates a meeting. The first awaited
        // screen is skipped and the second is the meeting.
        Screens.signIn("Tom");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Room.PERMISSIONS);
        Screens.click(Screens.open(MobileCreateActivity.class), R.id.layout_submit);
        Screens.awaitNext();
        Meeting_BaseActivity meeting = (Meeting_BaseActivity) Screens.awaitNext();
        Screens.waitFor(() -> SDKApplication.getInstance().isVideoAuthorize);
        Room.settle();
        // Stopping the meeting activity must start BackstageService. The loop drains started
        // services until it finds that one, because other services may be queued before it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(meeting);
        Room.idle();
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!BackstageService.class.getName().equals(start.getComponent().getClassName()));
        // The service intent carries the encoder size as the extras encoderW and encoderH, and
        // these must equal the stub's video size.
        assertEquals(ShadowQCSDK.VIDEO_WIDTH, start.getIntExtra("encoderW", 0));
        assertEquals(ShadowQCSDK.VIDEO_HEIGHT, start.getIntExtra("encoderH", 0));

        // Robolectric does not run started services, so the service is built from the captured
        // intent and given start id 1.
        BackstageService service = Robolectric.buildService(BackstageService.class, start).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The service must be in the foreground with a notification carrying this title.
        assertEquals("正在后台运行", shadowOf(shown).getContentTitle());
        // Frames are produced asynchronously, so the test polls until the camera stub has received
        // at least one.
        Screens.waitFor(() -> !ShadowQCSDK.cameraFrames().isEmpty());
        byte[] still = ShadowQCSDK.cameraFrames().get(0);
        // The first frame sent must begin with exactly these five bytes; only the prefix is
        // compared.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, java.util.Arrays.copyOf(still, 5));

        // Starting the activity again must ask to stop BackstageService.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(meeting);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(BackstageService.class.getName(), stop.getComponent().getClassName());
        // onDestroy is called by hand, and afterwards camera_sendBG must be false.
        service.onDestroy();
        assertFalse(SDKApplication.getInstance().camera_sendBG);
        // With room cleared, a later start command (start id 2) that reuses the same intent must
        // leave camera_sendBG false.
        SDKApplication.getInstance().room = null;
        service.onStartCommand(start, 0, 2);
        assertFalse("a start after the meeting sends no still frame", SDKApplication.getInstance().camera_sendBG);
    }

    @Test
    public void removingTheTaskClearsTheMeeting() {
        Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        KillNotificationsService service = Robolectric.buildService(KillNotificationsService.class).create().get();
        // isStarted is forced to true so the removal path sees a running BackstageService;
        // removing the task must clear SDKApplication.room and stop that service.
        BackstageService.isStarted = true;
        service.onTaskRemoved(new Intent());
        assertNull(SDKApplication.getInstance().room);
        assertEquals(BackstageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void audioFollowsTheHeadsetAndBluetooth() {
        // Enters as the host (both ids are HOST) and waits for speech authorization, after which
        // the voice-engine stub must be sending.
        Room.enter(Room.meeting(Room.HOST, Room.HOST, 1));
        Screens.waitFor(() -> SDKApplication.getInstance().isVideoAuthorize);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(ShadowVoiceEngine.sending());

        // Before each route change the main looper clock moves 1100 ms, so any work posted with a
        // delay up to that long has run before the next broadcast.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // Plugging in a wired headset (state 1) must turn the speakerphone off, set
        // MODE_IN_COMMUNICATION, show this toast and leave 34 as the last voice-engine command.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Room.idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("切换至有线耳机", ShadowToast.getTextOfLatestToast());
        assertEquals(34, last(ShadowVoiceEngine.commands()));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // Unplugging (state 0) must turn the speakerphone back on and make 35 the last command.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Room.idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("切换至扬声器", ShadowToast.getTextOfLatestToast());
        assertEquals(35, last(ShadowVoiceEngine.commands()));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // A connected Bluetooth audio state must turn SCO on and the speakerphone off, and the
        // last command must again be 34.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        Room.idle();
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("切换至蓝牙耳机", ShadowToast.getTextOfLatestToast());
        assertEquals(34, last(ShadowVoiceEngine.commands()));

        SDKApplication.getInstance().isFishBox = true;
        // sent marks how many commands exist now, so the later check searches only the commands
        // recorded after the fish-box unplug.
        int sent = ShadowVoiceEngine.commands().size();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Room.idle();
        assertTrue("a fish box's restarted audio is set up for it", ShadowVoiceEngine.commands().subList(sent, ShadowVoiceEngine.commands().size()).contains(38));
    }

    @Test
    public void theVoiceEngineRaisesTheCallVolumeAndPutsItBack() {
        Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The call volume is set to 1 first. Engine event 16 must raise it to 80% of the maximum
        // in integer math when the maximum is above 2, and to the maximum otherwise; for example,
        // a maximum of 7 gives 7*8/10 = 5. Event 17 must restore 1.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        ShadowVoiceEngine.fromEngine(16);
        assertEquals(max > 2 ? max * 8 / 10 : max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        ShadowVoiceEngine.fromEngine(17);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    /**
     * Returns the final element; an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    private static int last(List<Integer> list) {
        return list.get(list.size() - 1);
    }
}
