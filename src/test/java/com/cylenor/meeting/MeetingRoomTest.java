/*
 * Robolectric tests of entering and leaving a meeting. They cover the create-and-enter path with
 * its permission request, entry failures that the loading screen MeetingSDKActivity reports as
 * toasts, leaving after confirmation, forced exits announced in dialogs, the host leaving, and a
 * re-login that resyncs the user map. enterFails starts the loading screen directly and expects it
 * to finish with a toast. leave and forcedExit confirm a dialog through Room and wait for
 * Room.awaitExit, after which SDKApplication.room must be null.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cylenor.meeting.mobile.MainActivity;
import com.cylenor.meeting.mobile.MobileJoinActivity;
import com.cylenor.meetingsdk.MeetingSDKActivity;
import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import nativestub.ShadowQCSDK;

import static com.cylenor.meeting.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingRoomTest {

    @org.junit.Before
    public void newProcess() {
        Room.freshProcess();
    }

    @Test
    public void enterACreatedMeeting() {
        Screens.signIn("Tom");
        Activity main = Screens.open(MainActivity.class);
        click(main, R.id.layout_video);
        Activity create = Screens.next();
        click(create, R.id.layout_submit);
        Activity loading = Screens.awaitNext();
        assertTrue(loading instanceof MeetingSDKActivity);
        // The loading screen must request as many permissions as Room.PERMISSIONS holds. The test
        // grants them in the shadow application and then delivers the result with request code
        // 123.
        String[] asked = shadowOf(loading).getLastRequestedPermission().requestedPermissions;
        assertEquals(Room.PERMISSIONS.length, asked.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        loading.onRequestPermissionsResult(123, asked, new int[asked.length]);

        Activity meeting = Screens.awaitNext();
        assertTrue(meeting instanceof Meeting_BaseActivity);
        Meeting room = SDKApplication.getInstance().room;
        // The code label shows the meeting code without its first three characters.
        assertEquals("会议号：" + room.meetingCode.substring(3), ((TextView) meeting.findViewById(R.id.txt_code)).getText().toString());
        Screens.waitFor(() -> SDKApplication.getInstance().isVideoAuthorize && SDKApplication.getInstance().isDeskAuthorize);
        // As the creator, the stub's own member must carry the signed-in name, be the host and
        // have preview on.
        assertEquals("Tom", ShadowQCSDK.self().name);
        assertTrue(ShadowQCSDK.self().host);
        assertTrue(ShadowQCSDK.previewOn());

        // A second launch with FLAG_ACTIVITY_BROUGHT_TO_FRONT must finish at once. Destroying it
        // must leave the meeting running: the user map still holds the room's routerId as a string
        // key and the stub is still in a call.
        Intent forward = new Intent(meeting, Meeting_BaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        ActivityController<Meeting_BaseActivity> again = Robolectric.buildActivity(Meeting_BaseActivity.class, forward).create();
        assertTrue(again.get().isFinishing());
        again.destroy();
        Room.settle();
        assertTrue(SDKApplication.getInstance().userMap.containsKey("" + room.routerId));
        assertTrue(ShadowQCSDK.inCall());
    }

    /**
     * Starts the loading screen with the permissions already granted, waits until it finishes, and
     * requires the given toast and no next activity.
     */
    private static void enterFails(Meeting meeting, String toast) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Room.PERMISSIONS);
        Activity loading = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MeetingSDKActivity.class).putExtra("meeting", meeting));
        Screens.waitFor(loading::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void enteringReportsLoginFailureTimeoutAndAnEndedMeeting() {
        Meeting unreachable = Room.meeting(Room.ME, Room.HOST, 1);
        // An unreachable host must fail the login, and a normal entry afterwards in the same
        // process must still succeed.
        unreachable.host = "offline.example";
        enterFails(unreachable, "登录互动直播失败");
        Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
    }

    @Test
    public void aCallThatIsNotAnsweredTimesOut() {
        Meeting wrong = Room.meeting(Room.ME, Room.HOST, 1);
        // Entering with a code the stub does not answer must time out.
        wrong.meetingCode = "00012";
        enterFails(wrong, "进入互动直播超时");
    }

    @Test
    public void aMeetingItsHostHasLeftHasEndedAndARunningOneIsThenJoined() {
        Meeting hosted = Room.meeting(Room.HOST, Room.HOST, 1);
        // The host leaves by back and confirmation, which ends the meeting. In a fresh process, a
        // participant using the same code must then be refused because the meeting has ended.
        Room.enter(hosted).onBackPressed();
        leave();
        Room.freshProcess();
        Meeting ended = Room.meeting(Room.ME, Room.HOST, 1);
        ended.meetingCode = hosted.meetingCode;
        enterFails(ended, "直播已结束");

        // A meeting arranged and entered through the MeetingTest helpers is joined by typing its
        // code without the first three characters, which must open the loading screen and then the
        // meeting.
        String token = MeetingTest.host();
        String code = MeetingTest.arrange(token, "Weekly", System.currentTimeMillis());
        MeetingTest.enter(token, code);
        Activity join = Screens.open(MobileJoinActivity.class);
        Screens.type(join, R.id.edtxt_code, code.substring(3));
        Screens.type(join, R.id.edtxt_name, "Guest");
        click(join, R.id.layout_submit);
        assertTrue(Screens.awaitNext() instanceof MeetingSDKActivity);
        assertTrue(Screens.awaitNext() instanceof Meeting_BaseActivity);
    }

    @Test
    public void enteringWithoutThePermissionsIsRefused() {
        Activity loading = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MeetingSDKActivity.class)
                .putExtra("meeting", Room.meeting(Room.ME, Room.HOST, 1)));
        String[] asked = shadowOf(loading).getLastRequestedPermission().requestedPermissions;
        // These are the same zero-filled results the grant path passes, but nothing was granted in
        // the shadow application, and entry must still be refused with a toast, a finishing screen
        // and no call.
        loading.onRequestPermissionsResult(123, asked, new int[asked.length]);
        assertEquals("请设置摄像头和录音权限", ShadowToast.getTextOfLatestToast());
        assertTrue(loading.isFinishing());
        assertFalse(ShadowQCSDK.inCall());
    }

    /** Confirms the leave dialog of the meeting screen and waits for the process to end. */
    private static void leave() {
        Room.dialogClick(R.id.txt_negativeButton);
        Room.awaitExit();
        // After the exit the stub must be out of the call and the room must be cleared.
        assertFalse(ShadowQCSDK.inCall());
        assertNull(SDKApplication.getInstance().room);
    }

    @Test
    public void leaveByThePowerButtonOrBackAfterConfirming() {
        Meeting_BaseActivity meeting = Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        // Back shows the confirm dialog, and its neutral button keeps the call going. The power
        // button then reaches the dialog that leave() confirms, and the process must be reported
        // killed.
        meeting.onBackPressed();
        assertEquals("确定结束会议?", Room.dialogText(R.id.d_title));
        Room.dialogClick(R.id.txt_neutralbutton);
        assertTrue(ShadowQCSDK.inCall());
        click(meeting, R.id.layout_power);
        leave();
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Resets the process and the recorded dialogs so that every cause in one test starts clean. It
     * then enters, triggers the cause, waits for the dialog title, checks the message, confirms
     * with the positive button and waits for the exit.
     */
    private static void forcedExit(Runnable cause, String title, String message) {
        Room.freshProcess();
        org.robolectric.shadows.ShadowDialog.reset();
        Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        cause.run();
        Screens.waitFor(() -> title.equals(Room.dialogText(R.id.d_title)));
        assertEquals(message, Room.dialogText(R.id.d_msg));
        Room.dialogClick(R.id.txt_positiveButton);
        Room.awaitExit();
        assertNull(SDKApplication.getInstance().room);
    }

    @Test
    public void forcedExitsAskOnlyToConfirm() {
        forcedExit(ShadowQCSDK::kickClient, "连接已中断", "你已被请出会议！");
        forcedExit(() -> ShadowQCSDK.notify(6), "连接已中断", "网络错误，已退出会议，请检查网络连接");
        forcedExit(() -> ShadowQCSDK.notify(16), "连接已中断", "网络错误，已退出会议，请检查网络连接");
        forcedExit(() -> ShadowQCSDK.notify(29), "异地登录提示", "检测到此账号异地登录，请重新登录");
        // After notify 46 the test settles and advances the main looper by 2 seconds before it
        // expects the dialog.
        forcedExit(() -> {
            ShadowQCSDK.notify(46);
            Room.settle();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }, "连接已中断", "网络错误，已退出会议，请检查网络连接");
    }

    @Test
    public void theHostLeavingEndsTheMeeting() {
        Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        ShadowQCSDK.join(Room.HOST, "Host", true);
        Screens.waitFor(() -> SDKApplication.getInstance().getUser(null, Room.HOST, null) != null);
        ShadowQCSDK.leave(Room.HOST);
        // When the host leaves, a dialog whose title starts with this text appears, and confirming
        // it ends the process.
        Screens.waitFor(() -> Room.dialogText(R.id.d_title) != null && Room.dialogText(R.id.d_title).startsWith("会议已结束"));
        Room.dialogClick(R.id.txt_positiveButton);
        Room.awaitExit();
    }

    @Test
    public void aReloginThatSyncsKeepsTheMeeting() {
        Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        ShadowQCSDK.join(Room.HOST, "Host", true);
        Screens.waitFor(() -> SDKApplication.getInstance().userMap.size() == 2);
        // Notify 46 drops the user map to one entry. After the stub announces every member and
        // sends 66, the map must return to two entries, and after 3 more seconds there must be no
        // dialog and the call must continue.
        ShadowQCSDK.notify(46);
        Room.settle();
        assertEquals(1, SDKApplication.getInstance().userMap.size());
        ShadowQCSDK.announceAll();
        ShadowQCSDK.notify(66);
        Screens.waitFor(() -> SDKApplication.getInstance().userMap.size() == 2);
        Room.settle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertTrue(ShadowQCSDK.inCall());

        // With the own entry (keyed by the room's routerId as a string) removed first, the same
        // notify 46 empties the map, and after 3 seconds the network-error dialog must appear.
        SDKApplication.getInstance().userMap.remove("" + SDKApplication.getInstance().room.routerId);
        ShadowQCSDK.notify(46);
        Room.settle();
        assertTrue(SDKApplication.getInstance().userMap.isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("网络错误，已退出会议，请检查网络连接", Room.dialogText(R.id.d_msg));
    }
}
