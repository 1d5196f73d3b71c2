/*
 * Robolectric tests of the in-meeting controls: the mic, desktop and camera toolbar buttons, the
 * participant-list rows a host uses to grant or take speech, mic and screen, mute-all and removal,
 * and the invite share. Each test enters a meeting through Room, stores the activity in the
 * meeting field and drives remote actions through ShadowQCSDK. It then polls with until, because
 * the app changes its user map and authorization flags in SDKApplication asynchronously. The text,
 * row and clickRow helpers read views from the meeting field, so a test must set that field before
 * it calls them.
 */
package com.cylenor.meeting;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.UserListMoreActivity;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import nativestub.ShadowQCSDK;

import static com.cylenor.meeting.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingControlsTest {
    /**
     * Member id of the second participant, Ann, who joins through ShadowQCSDK.
     */
    private static final int ANN = 9;
    /**
     * Set by each test when it enters the meeting; the view helpers below dereference it.
     */
    private Meeting_BaseActivity meeting;

    @Before
    public void newProcess() {
        Room.freshProcess();
    }

    private String text(int id) {
        return ((TextView) meeting.findViewById(id)).getText().toString();
    }

    /** The user as the meeting's user map holds it; null while the map is being changed. */
    private static Users user(int id) {
        try {
            return SDKApplication.getInstance().getUser(null, id, null);
        } catch (java.util.ConcurrentModificationException changing) {
            // Returning null makes the polling conditions false for this round, so until tries
            // again instead of failing on the exception.
            return null;
        }
    }

    private static void until(BooleanSupplier cond) {
        Screens.waitFor(cond);
    }

    /**
     * Only the latest toast is compared, so the expected text must be the most recent toast when a
     * poll runs.
     */
    private static void toast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The participant list's row of the user, as its adapter binds it. */
    private View row(int id) {
        return row(id, null);
    }

    /** The row of the user bound into the recycled view of another row. */
    private View row(int id, View recycled) {
        // Walks the adapter by Users.id and binds that position through getView, so a row can be
        // checked even when it is not on screen. An id with no entry raises AssertionError.
        ListView list = meeting.findViewById(R.id.userListView).findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Users) adapter.getItem(i)).id == id) {
                // Passing another row's view as recycled lets a test check that binding resets
                // what that view showed before.
                return adapter.getView(i, recycled, list);
            }
        }
        throw new AssertionError("no row for " + id);
    }

    private void clickRow(int id, int view) {
        row(id).findViewById(view).performClick();
        // Settles after the click so the work it causes runs before the test reads any state.
        Room.settle();
    }

    @Test
    public void raiseAndCancelAHandThenSpeakAndSwitchTheMic() {
        Meeting m = Room.meeting(Room.ME, Room.HOST, 1);
        // With autoConnection off, the mic button starts in its request state. Each click toggles
        // the own line_state between 1 and 0 and the label with it.
        m.autoConnection = false;
        meeting = Room.enter(m);
        assertEquals("申请发言", text(R.id.txt_mic));
        click(meeting, R.id.layout_mic);
        until(() -> "取消申请".equals(text(R.id.txt_mic)));
        assertEquals(1, user(Room.ME).line_state);
        click(meeting, R.id.layout_mic);
        until(() -> "申请发言".equals(text(R.id.txt_mic)));
        assertEquals(0, user(Room.ME).line_state);

        // Once the stub grants speech (type 0), mic_state must reach 2, audio_Off must be false
        // and the stub's audio output must be on. Later clicks toggle audio_Off and the stub's
        // output together.
        ShadowQCSDK.authorize(Room.ME, 0, true);
        toast("已获取发言权限");
        until(() -> user(Room.ME).mic_state == 2 && "麦克风".equals(text(R.id.txt_mic)));
        assertFalse(SDKApplication.getInstance().audio_Off);
        assertTrue(ShadowQCSDK.audioOutputOn());
        click(meeting, R.id.layout_mic);
        until(() -> SDKApplication.getInstance().audio_Off);
        assertFalse(ShadowQCSDK.audioOutputOn());
        click(meeting, R.id.layout_mic);
        until(() -> !SDKApplication.getInstance().audio_Off);
    }

    @Test
    public void aParticipantIsGivenTheScreenLosesItAndStepsDown() {
        meeting = Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        until(() -> SDKApplication.getInstance().isVideoAuthorize);
        // Screen permission (type 1) is granted and then revoked, each change checked through its
        // toast and isDeskAuthorize.
        ShadowQCSDK.authorize(Room.ME, 1, true);
        toast("已获取屏幕共享权限");
        assertTrue(SDKApplication.getInstance().isDeskAuthorize);
        ShadowQCSDK.authorize(Room.ME, 1, false);
        toast("已失去屏幕共享权限");
        assertFalse(SDKApplication.getInstance().isDeskAuthorize);
        click(meeting, R.id.btn_list);
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.userListView).getVisibility());
        // Clicking txt_fayan on the user's own row gives up speech, which clears isVideoAuthorize
        // and resets the mic label.
        clickRow(Room.ME, R.id.txt_fayan);
        toast("已失去发言权限");
        assertFalse(SDKApplication.getInstance().isVideoAuthorize);
        assertEquals("申请发言", text(R.id.txt_mic));
    }

    @Test
    public void theHostGrantsItselfSpeechAgain() {
        meeting = Room.enter(Room.meeting(Room.HOST, Room.HOST, 1));
        until(() -> SDKApplication.getInstance().isVideoAuthorize);
        // The host drops its own speech through its row and then gets it back with the mic button,
        // which shows the speech-granted toast.
        clickRow(Room.HOST, R.id.txt_fayan);
        until(() -> !SDKApplication.getInstance().isVideoAuthorize);
        click(meeting, R.id.layout_mic);
        toast("已获取发言权限");
        assertTrue(SDKApplication.getInstance().isVideoAuthorize);
    }

    @Test
    public void theHostAnswersRequestsAndControlsAParticipant() {
        meeting = Room.enter(Room.meeting(Room.HOST, Room.HOST, 1));
        until(() -> SDKApplication.getInstance().isDeskAuthorize);
        ShadowQCSDK.join(ANN, "Ann", false);
        until(() -> user(ANN) != null);
        click(meeting, R.id.btn_list);
        // The count label must include both the host and Ann.
        assertEquals("参与人（2）", ((TextView) meeting.findViewById(R.id.txt_number)).getText().toString());

        // A type-1 request shows the applyView prompt naming Ann, a pending count of "1" and the
        // apply marker on her row. Accepting it sets her line_state to 2, hides the prompt and
        // relabels her row's button.
        ShadowQCSDK.apply(ANN, 1);
        until(() -> meeting.findViewById(R.id.applyView).getVisibility() == View.VISIBLE);
        View prompt = meeting.findViewById(R.id.applyView);
        assertEquals("Ann 申请发言", ((TextView) prompt.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("1", text(R.id.txt_user_size));
        assertEquals(View.VISIBLE, row(ANN).findViewById(R.id.txt_apply).getVisibility());
        prompt.findViewById(R.id.txt_operate).performClick();
        until(() -> user(ANN).line_state == 2);
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals("设为旁听", ((TextView) row(ANN).findViewById(R.id.txt_fayan)).getText().toString());

        // The row's mic icon toggles Ann's mic_state from 2 to 1 and back.
        clickRow(ANN, R.id.img_mic);
        until(() -> user(ANN).mic_state == 2);
        clickRow(ANN, R.id.img_mic);
        until(() -> user(ANN).mic_state == 1);

        // A type-3 request reuses the same prompt. Accepting it gives Ann the screen (desk_state
        // 2) and takes it from the host, so isDeskAuthorize turns false. Clicking her desk button
        // then returns the screen to the host and sets her desk_state back to 0.
        ShadowQCSDK.apply(ANN, 3);
        until(() -> "Ann 申请共享屏幕".equals(((TextView) prompt.findViewById(R.id.txt_title)).getText().toString()));
        prompt.findViewById(R.id.txt_operate).performClick();
        until(() -> user(ANN).desk_state == 2);
        toast("已失去屏幕共享权限");
        assertFalse(SDKApplication.getInstance().isDeskAuthorize);
        clickRow(ANN, R.id.layout_desk);
        until(() -> SDKApplication.getInstance().isDeskAuthorize);
        assertEquals(0, user(ANN).desk_state);
        toast("已获取屏幕共享权限");

        // Taking Ann's speech sets her line_state to 0 and relabels the button so it can grant
        // speech again.
        clickRow(ANN, R.id.txt_fayan);
        until(() -> user(ANN).line_state == 0);
        assertEquals("允许发言", ((TextView) row(ANN).findViewById(R.id.txt_fayan)).getText().toString());
        // With isFishBox on, the host's own row hides txt_fayan. Ann's row bound into that same
        // view must show it again, so binding must set the visibility each time. The flag is reset
        // before the final grant.
        SDKApplication.getInstance().isFishBox = true;
        View hostRow = row(Room.HOST);
        assertEquals(View.GONE, hostRow.findViewById(R.id.txt_fayan).getVisibility());
        assertEquals(View.VISIBLE, row(ANN, hostRow).findViewById(R.id.txt_fayan).getVisibility());
        SDKApplication.getInstance().isFishBox = false;
        clickRow(ANN, R.id.txt_fayan);
        until(() -> user(ANN).line_state == 2);
    }

    @Test
    public void theHostLeadsTheListOfAParticipantWhileAnotherSpeaks() {
        meeting = Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        ShadowQCSDK.join(Room.HOST, "Host", true);
        ShadowQCSDK.join(ANN, "Ann", false);
        until(() -> user(ANN) != null && user(Room.HOST) != null);
        // Once Ann speaks, the list must have the host at position 1.
        ShadowQCSDK.authorize(ANN, 0, true);
        until(() -> user(ANN).line_state == 2);
        click(meeting, R.id.btn_list);
        ListAdapter list = ((ListView) meeting.findViewById(R.id.userListView).findViewById(R.id.listView)).getAdapter();
        assertEquals(Room.HOST, ((Users) list.getItem(1)).id);
    }

    @Test
    public void theHostMutesEveryoneAndRemovesAParticipant() {
        meeting = Room.enter(Room.meeting(Room.HOST, Room.HOST, 1));
        until(() -> SDKApplication.getInstance().isVideoAuthorize && user(Room.HOST).mic_state == 2);
        ShadowQCSDK.join(ANN, "Ann", false);
        until(() -> user(ANN) != null);
        click(meeting, R.id.btn_list);
        // Mute-all changes its label at once on each click, while audio_Off follows asynchronously
        // and is polled for.
        click(meeting, R.id.txt_mute);
        assertEquals("取消全体静音", text(R.id.txt_mute));
        until(() -> SDKApplication.getInstance().audio_Off);
        click(meeting, R.id.txt_mute);
        assertEquals("全体静音", text(R.id.txt_mute));
        until(() -> !SDKApplication.getInstance().audio_Off);

        // The row's more button starts UserListMoreActivity, which the test launches by hand from
        // the recorded intent. Its remove action must finish the sheet and take Ann out of both
        // the app's user map and the stub.
        row(ANN).findViewById(R.id.layout_more).performClick();
        Intent more = shadowOf(meeting).getNextStartedActivity();
        assertEquals(UserListMoreActivity.class.getName(), more.getComponent().getClassName());
        UserListMoreActivity sheet = (UserListMoreActivity) Screens.start(more);
        assertEquals("Ann", ((TextView) sheet.findViewById(R.id.txt_title)).getText().toString());
        click(sheet, R.id.layout_userlist_more_remove);
        assertTrue(sheet.isFinishing());
        until(() -> user(ANN) == null);
        assertNull(ShadowQCSDK.member(ANN));
    }

    @Test
    public void toolbarStatesSetLabelsAndWhatCanBePressed() {
        meeting = Room.enter(Room.meeting(Room.ME, Room.HOST, 0));
        com.cylenor.meetingsdk.widget.ToolBarView bar = meeting.findViewById(R.id.toolBarView);
        // switchMic runs through states 0 to 4, and the arrays give the label and enabled state
        // expected at each index; for example, state 2 must show the cancel label and be enabled.
        // After the loop audio_Off must be true.
        String[] mic = {"麦克风", "申请发言", "取消申请", "麦克风", "麦克风"};
        boolean[] micEnabled = {false, true, true, true, true};
        for (int state = 0; state < 5; state++) {
            bar.switchMic(state);
            assertEquals(mic[state], text(R.id.txt_mic));
            assertEquals(micEnabled[state], meeting.findViewById(R.id.layout_mic).isEnabled());
        }
        assertTrue(SDKApplication.getInstance().audio_Off);
        // For the desktop button, enabled means state > 0, and the state icon is visible only in
        // states 1 and 2.
        String[] desk = {"投屏共享", "申请投屏共享", "取消申请", "投屏共享", "投屏共享"};
        for (int state = 0; state < 5; state++) {
            bar.switchDesktop(state);
            assertEquals(desk[state], text(R.id.txt_desk));
            assertEquals(state > 0, bar.findViewById(R.id.layout_desktop).isEnabled());
            assertEquals(state == 1 || state == 2 ? View.VISIBLE : View.GONE, meeting.findViewById(R.id.img_desk_state).getVisibility());
        }
        bar.switchCamera(true);
        assertFalse("an audio meeting has no camera", bar.findViewById(R.id.layout_camera).isEnabled());
    }

    @Test
    public void inviteSharesTheNumberAndLink() {
        meeting = Room.enter(Room.meeting(Room.ME, Room.HOST, 1));
        // The click starts two activities in either order: a share chooser and an intent with the
        // HOME category. The chooser is told apart by its action.
        click(meeting, R.id.layout_invite);
        Intent first = shadowOf(meeting).getNextStartedActivity();
        Intent second = shadowOf(meeting).getNextStartedActivity();
        Intent chooser = Intent.ACTION_CHOOSER.equals(first.getAction()) ? first : second;
        assertTrue((chooser == first ? second : first).hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped share text must contain the code without its first three characters, and a
        // link holding the full code and the name Me.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String code = SDKApplication.getInstance().room.meetingCode;
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("会议号：" + code.substring(3)));
        assertTrue(text.contains("invokeClient.html?meetingCode=" + code + "&name=Me"));
    }
}
