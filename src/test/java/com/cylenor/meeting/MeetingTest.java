/*
 * Robolectric tests of the app's meeting flows: joining by deep link, typed number or saved
 * history, the paged meeting list with refresh and swipe-to-delete, creating video, audio and
 * pushed meetings, handling an unfinished meeting, and the waiting screen. Backend state is set up
 * first through host, arrange and enter, which post straight to Backend and leave the app alone.
 * The app is then driven through Screens, and results are read from the intent that starts
 * MeetingSDKActivity. Several checks read process-wide Robolectric state: the started-activity
 * queue, the latest toast and its count, and the latest alert dialog. So the order of steps inside
 * a test matters.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.cylenor.meeting.entity.MainModel;
import com.cylenor.meeting.mobile.MainActivity;
import com.cylenor.meeting.mobile.MobileCreateActivity;
import com.cylenor.meeting.mobile.MobileJoinActivity;
import com.cylenor.meeting.mobile.MobileLauncherActivity;
import com.cylenor.meeting.mobile.adapter.MainMeetingAdapter;
import com.cylenor.meetingsdk.MeetingSDKActivity;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.util.Common;
import com.cylenor.util.ConfigUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import okhttp3.WebSocketListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.cylenor.meeting.Screens.click;
import static com.cylenor.meeting.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The last factor is a long, so the
     * product is a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** A host account on the backend alone; its token. */
    static String host() {
        // Only Backend is called and nothing in the app's config changes, so a test can pair this
        // backend-only host with a guest signed in through Screens.
        return Backend.register(Backend.newPhone(), "Host").optString("token");
    }

    /**
     * Splits json at its first space. The word before the space names the stub endpoint, and the
     * rest becomes the body's fields after the token. For example, as("t", "arrange
     * \"title\":\"A\"") posts {"token":"t","title":"A"} to stub/arrange. With no space, indexOf
     * returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    private static JSONObject as(String token, String json) {
        return Backend.post("stub/" + json.substring(0, json.indexOf(' ')), "{\"token\":\"" + token + "\"," + json.substring(json.indexOf(' ') + 1) + "}");
    }

    /** A meeting the host arranged; its 11-character code. */
    static String arrange(String token, String title, long start) {
        // The meeting lasts one hour: a start of 1,000 gives an endTime of 3,601,000. If the reply
        // has no data object, optJSONObject returns null and the chained optString throws
        // NullPointerException.
        return as(token, "arrange \"title\":\"" + title + "\",\"startTime\":" + start + ",\"endTime\":" + (start + 3600000))
                .optJSONObject("data").optString("meetingCode");
    }

    /** The host enters its meeting, which starts it. */
    static void enter(String token, String code) {
        // The token goes inside an ntspheader object and the code inside a meeting object.
        // deleteAMeetingBySwipingItsRow sends the same request to read the reply code for a
        // deleted meeting.
        Backend.post("meeting/into", "{\"ntspheader\":{\"token\":\"" + token + "\"},\"meeting\":{\"meetingCode\":\"" + code + "\"}}");
    }

    /** The meeting the app hands to the meeting screen once it has started it. */
    private static Meeting awaitMeetingScreen() {
        // A lambda cannot assign a local variable, so a one-element array holds the intent it
        // finds.
        Intent[] started = new Intent[1];
        Screens.waitFor(() -> {
            // Each poll takes the next started intent off the application's queue, so intents for
            // other screens started first are consumed and dropped.
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null && MeetingSDKActivity.class.getName().equals(started[0].getComponent().getClassName());
        });
        // The Meeting object travels in the intent as the serializable extra named meeting.
        return (Meeting) started[0].getSerializableExtra("meeting");
    }

    private static Intent link(String path) {
        // Uses the VIEW action with the BROWSABLE category, the form a browser uses for a deep
        // link. The path is appended to the app's scheme and host.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("cylenor://meeting" + path)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * The host starts the meeting first so a guest link can enter it. The link is tried with the
     * last 8 characters (substring(3) of the 11-character code) and then with all 11, and both
     * must reach the same meeting. A guest who joins by name gets that name and is marked as
     * watching.
     */
    @Test
    public void codeLinkJoinsByEightOrElevenDigits() {
        String token = host();
        String code = arrange(token, "Weekly", System.currentTimeMillis());
        enter(token, code);
        Screens.start(link("/code?number=" + code.substring(3) + "&name=Guest"));
        Meeting meeting = awaitMeetingScreen();
        assertEquals(code, meeting.meetingCode);
        assertEquals("Guest", meeting.uname);
        assertTrue(meeting.isWatch);
        Screens.start(link("/code?number=" + code + "&name=Guest"));
        assertEquals(code, awaitMeetingScreen().meetingCode);
    }

    /**
     * "12345" has 5 digits, neither 8 nor 11, so the toast must be there at once and the launcher
     * must be the next screen the link's activity starts. "99999999" has 8 digits but matches no
     * meeting arranged here. Its toast has the same text, so the count of 2 is what tells the
     * second toast apart from the first.
     */
    @Test
    public void codeLinkWithAWrongNumberSaysSoAndShowsTheLauncher() {
        Activity init = Screens.start(link("/code?number=12345&name=Guest"));
        assertEquals("会议号码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(MobileLauncherActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        Screens.start(link("/code?number=99999999&name=Guest"));
        Screens.waitFor(() -> "会议号码错误".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 2);
    }

    /**
     * Reaches the list screen's adapter through its RecyclerView. The cast holds only for an
     * activity whose recyclerView carries a MainMeetingAdapter.
     */
    private static MainMeetingAdapter adapter(Activity main) {
        return (MainMeetingAdapter) ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter();
    }

    /**
     * Ten meetings over two dates fill more than one page. The list must open with the first page,
     * load the rest, then refresh back to one page and load all 11.
     */
    @Test
    public void meetingListPagesLoadsMoreAndRefreshesWithDateHeaders() throws Exception {
        Screens.signIn("Tom");
        String token = ConfigUtil.getInstance().getToken();
        // Starting one hour ahead keeps every arranged meeting in the future.
        long today = System.currentTimeMillis() + 3600000;
        for (int i = 0; i < 10; i++) {
            // M0–M4 start on the first date, a minute apart, and M5–M9 start one DAY later. For
            // example, M7 starts at today + 86,400,000 + 420,000.
            arrange(token, "M" + i, today + (i < 5 ? 0 : DAY) + i * 60000);
        }
        Activity main = Screens.open(MainActivity.class);
        MainMeetingAdapter adapter = adapter(main);
        // The first page holds 8 meetings, M0–M7, so both dates appear: M0–M4 on one and M5–M7 on
        // the other.
        Screens.waitFor(() -> adapter.getData().size() == 8);
        assertEquals("M0", adapter.getData().get(0).title);
        Set<String> days = new HashSet<>();
        for (MainModel m : adapter.getData()) {
            days.add(Common.timestampToDateString(m.startTime));
        }
        assertEquals(2, days.size());

        // Loading more brings the last two, 10 in all, and the module must then report End.
        adapter.getLoadMoreModule().loadMoreToLoading();
        Screens.waitFor(() -> adapter.getData().size() == 10);
        assertEquals(LoadMoreStatus.End, adapter.getLoadMoreModule().getLoadMoreStatus());

        // This meeting is added after the list reached End, so only a refresh can bring it in.
        arrange(token, "M10", today + 2 * DAY);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        // The refresh listener is private inside SwipeRefreshLayout, so reflection reads it and
        // calls onRefresh directly, as a pull-down gesture would. If the library renames the
        // field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh starts again from a first page of 8, and the spinner must have stopped.
        Screens.waitFor(() -> !swipe.isRefreshing() && adapter.getData().size() == 8);
        adapter.getLoadMoreModule().loadMoreToLoading();
        // Loading more after the refresh must reach all 11, so the refresh has to clear the
        // earlier End state.
        Screens.waitFor(() -> adapter.getData().size() == 11);
    }

    /**
     * The test logs in to the backend a second time with the same username, and afterwards the
     * app's stored token must be refused. The list must show the refusal toast and stop its
     * spinner. A create attempt must toast as well (count 2) and show its button text again.
     */
    @Test
    public void aRefusedTokenStopsTheListSpinnerAndGivesTheCreateButtonBack() {
        String phone = Screens.signIn("Tom");
        Backend.post("tvmuser/login", "{\"user\":{\"username\":\"" + phone + "\",\"password\":\"secret1\"}}");
        Activity main = Screens.open(MainActivity.class);
        Screens.waitFor(() -> "账号已在别处登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh)).isRefreshing());
        Activity create = Screens.open(MobileCreateActivity.class);
        click(create, R.id.layout_submit);
        Screens.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(View.VISIBLE, create.findViewById(R.id.txt_button).getVisibility());
    }

    /**
     * Eight meetings, DAY + i ms ahead for i from 0 to 7, fill exactly one page. Loading more must
     * end the list without adding rows. The 300 ms real sleep and idle give any late reply time to
     * land; a repeated page would then show as 16 rows instead of 8.
     */
    @Test
    public void aFullLastPageEndsTheListWithoutRepeatingIt() {
        Screens.signIn("Tom");
        String token = ConfigUtil.getInstance().getToken();
        for (int i = 0; i < 8; i++) {
            arrange(token, "M" + i, System.currentTimeMillis() + DAY + i);
        }
        Activity main = Screens.open(MainActivity.class);
        MainMeetingAdapter adapter = adapter(main);
        Screens.waitFor(() -> adapter.getData().size() == 8);
        adapter.getLoadMoreModule().loadMoreToLoading();
        Screens.waitFor(() -> adapter.getLoadMoreModule().getLoadMoreStatus() == LoadMoreStatus.End);
        SystemClock.sleep(300);
        Screens.idle();
        assertEquals(8, adapter.getData().size());
    }

    /**
     * The list is ordered by start time, so Keep (one DAY ahead) comes before Drop (two DAYs
     * ahead). The test takes the row at child index 1 to be Drop.
     */
    @Test
    public void deleteAMeetingBySwipingItsRow() {
        Screens.signIn("Tom");
        String token = ConfigUtil.getInstance().getToken();
        arrange(token, "Keep", System.currentTimeMillis() + DAY);
        String gone = arrange(token, "Drop", System.currentTimeMillis() + 2 * DAY);
        Activity main = Screens.open(MainActivity.class);
        MainMeetingAdapter adapter = adapter(main);
        Screens.waitFor(() -> adapter.getData().size() == 2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View row = list.getChildAt(1);
        swipeLeft(list, row);
        // A positive horizontal scroll means the row slid left to show its delete control.
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.delete).performClick();
        Screens.waitFor(() -> adapter.getData().size() == 1);
        assertEquals("Keep", adapter.getData().get(0).title);
        // After the delete, the remaining row is fetched by adapter position, and swiping it must
        // still open it.
        View keep = list.findViewHolderForAdapterPosition(0).itemView;
        swipeLeft(list, keep);
        assertTrue(keep.getScrollX() > 0);
        // Entering the deleted meeting must now get reply code 303 from the backend.
        JSONObject reply = Backend.post("meeting/into", "{\"ntspheader\":{\"token\":\"" + token + "\"},\"meeting\":{\"meetingCode\":\"" + gone + "\"}}");
        assertEquals(303, reply.optJSONObject("ntspheader").optInt("code"));
    }

    /**
     * Synthesises a leftward drag on row, sending the events to the list so its own touch handling
     * routes them as on a device.
     */
    private static void swipeLeft(RecyclerView list, View row) {
        // getTop is relative to the list, so this is the row's vertical middle in the list's
        // coordinates. The drag starts 10 px inside the right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 40 px, 10 ms apart, then the up event at 400 px left and 120 ms. On a 1080
        // px row the drag runs from x 1070 to 670.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        // Idle, a 300 ms real sleep and idle again let the row finish settling before the caller
        // reads its scroll.
        Screens.idle();
        SystemClock.sleep(300);
        Screens.idle();
    }

    /**
     * Opening create from the video entry prefills the name from the account name. Submitting must
     * start a video meeting (mediaType 1) hosted by its creator (compereId equals uid), with an
     * 11-character code beginning 000, and must close the create screen.
     */
    @Test
    public void createAVideoMeetingAndEnterIt() {
        Screens.signIn("Tom");
        Activity main = Screens.open(MainActivity.class);
        click(main, R.id.layout_video);
        Activity create = Screens.next();
        assertTrue(create instanceof MobileCreateActivity);
        assertEquals("Tom的会议", ((TextView) create.findViewById(R.id.edtxt_name)).getText().toString());
        click(create, R.id.layout_submit);
        Meeting meeting = awaitMeetingScreen();
        assertEquals(1, meeting.mediaType);
        assertFalse(meeting.isWatch);
        assertEquals(meeting.uid, meeting.compereId);
        assertEquals(11, meeting.meetingCode.length());
        assertTrue(meeting.meetingCode.startsWith("000"));
        assertEquals("Tom的会议", meeting.title);
        Screens.waitFor(create::isFinishing);
    }

    /**
     * The audio entry must hide the camera option and turn the camera setting off. The meeting
     * then has mediaType 0 and autoCamera false.
     */
    @Test
    public void createAnAudioMeetingWithoutTheCamera() {
        Screens.signIn("Tom");
        Activity main = Screens.open(MainActivity.class);
        click(main, R.id.img_audio);
        Activity create = Screens.next();
        assertEquals(View.GONE, create.findViewById(R.id.layout_camera).getVisibility());
        assertFalse(ConfigUtil.getInstance().isOpenCamera());
        click(create, R.id.layout_submit);
        Meeting meeting = awaitMeetingScreen();
        assertEquals(0, meeting.mediaType);
        assertFalse(meeting.autoCamera);
    }

    /**
     * The backend account gets a push address and privacyPerm false. getUserInfo, with a callback
     * that ignores its result, refreshes the app's copy, and the wait ends once the push address
     * reaches the signed-in user. Submitting then opens an options screen for a result instead of
     * creating the meeting at once.
     */
    @Test
    public void anAccountThatMayPushChoosesLiveOptions() {
        String phone = Screens.signIn("Tom");
        Backend.post("stub/user", "{\"username\":\"" + phone + "\",\"pushAddress\":\"rtmp://live/tom\",\"privacyPerm\":false}");
        com.cylenor.meeting.api.Api.getUserInfo((c, m) -> { });
        Screens.waitFor(() -> "rtmp://live/tom".equals(MyApplication.getInstance().getSignedInUser().pushAddress));
        Activity create = Screens.open(MobileCreateActivity.class);
        click(create, R.id.layout_submit);
        Intent options = shadowOf(create).getNextStartedActivityForResult().intent;
        // Cancelling the options must give the submit button back.
        shadowOf(create).receiveResult(options, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, create.findViewById(R.id.txt_button).getVisibility());
        click(create, R.id.layout_submit);
        options = shadowOf(create).getNextStartedActivityForResult().intent;
        // The options intent is started for real so its screen can be driven. Its second option
        // must be disabled with the notice text, matching privacyPerm false.
        Activity live = Screens.start(options);
        assertFalse(live.findViewById(R.id.layout_check_2).isEnabled());
        assertEquals("无云端录像权限", ((TextView) live.findViewById(R.id.txt_check_2)).getText().toString());
        click(live, R.id.layout_check_1);
        click(live, R.id.txt_submit);
        // The options screen's result is handed back against the same intent, so the create screen
        // can match it to its pending request. The meeting must then push to the account's address
        // with traces off.
        shadowOf(create).receiveResult(options, Activity.RESULT_OK, shadowOf(live).getResultIntent());
        Meeting meeting = awaitMeetingScreen();
        assertTrue(meeting.pushFlow);
        assertFalse(meeting.traces);
        assertEquals("rtmp://live/tom", meeting.pushAddress);
    }

    /**
     * The host entered an arranged meeting and left it unfinished, so create must ask about it.
     * The neutral button and a cancelled dialog must both return to the form with its button
     * shown. Positive enters the open meeting, and negative creates a new one with a different
     * code.
     */
    @Test
    public void anUnfinishedMeetingCanBeEnteredOrCreatedAnew() {
        Screens.signIn("Tom");
        String token = ConfigUtil.getInstance().getToken();
        String open = arrange(token, "Open", System.currentTimeMillis());
        enter(token, open);

        Activity create = Screens.open(MobileCreateActivity.class);
        click(create, R.id.layout_submit);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还有会议未结束", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, create.findViewById(R.id.txt_button).getVisibility());

        click(create, R.id.layout_submit);
        // Each submit shows a new dialog, so waiting for one that differs from the previous one
        // picks out the new dialog.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        AlertDialog dismissed = ShadowAlertDialog.getLatestAlertDialog();
        dismissed.cancel();
        Screens.idle();
        assertEquals(View.VISIBLE, create.findViewById(R.id.txt_button).getVisibility());

        click(create, R.id.layout_submit);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dismissed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(open, awaitMeetingScreen().meetingCode);

        create = Screens.open(MobileCreateActivity.class);
        // reset clears the latest dialog, so the wait below can only end on the dialog this new
        // screen shows.
        ShadowAlertDialog.reset();
        click(create, R.id.layout_submit);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotEquals(open, awaitMeetingScreen().meetingCode);
    }

    /**
     * The 11 typed characters (the 8-digit number plus 999) must be cut to the field's 8. Joining
     * with only a name gives an empty picture and saves one history entry. A second join screen
     * must offer that history: its first row fills the number and name, and clearing empties both
     * the list and Meeting's saved list.
     */
    @Test
    public void joinByNumberAndNameWithHistory() {
        String token = host();
        String code = arrange(token, "Weekly", System.currentTimeMillis());
        enter(token, code);
        Activity join = Screens.open(MobileJoinActivity.class);
        assertEquals(View.GONE, join.findViewById(R.id.layout_his_btn).getVisibility());
        type(join, R.id.edtxt_code, code.substring(3) + "999");
        assertEquals(8, ((TextView) join.findViewById(R.id.edtxt_code)).getText().length());
        type(join, R.id.edtxt_name, "Guest");
        click(join, R.id.layout_submit);
        Meeting meeting = awaitMeetingScreen();
        assertEquals("Guest", meeting.uname);
        assertEquals("", meeting.upic);
        Screens.waitFor(() -> Meeting.getList() != null && Meeting.getList().size() == 1);

        join = Screens.open(MobileJoinActivity.class);
        assertEquals(View.VISIBLE, join.findViewById(R.id.layout_his_btn).getVisibility());
        click(join, R.id.layout_his_btn);
        ListView history = join.findViewById(R.id.listView);
        // The number field is emptied first, so the value checked afterwards can only come from
        // the history row.
        type(join, R.id.edtxt_code, "");
        shadowOf(history).performItemClick(0);
        assertEquals(code.substring(3), ((TextView) join.findViewById(R.id.edtxt_code)).getText().toString());
        assertEquals("Guest", ((TextView) join.findViewById(R.id.edtxt_name)).getText().toString());
        click(join, R.id.txt_clean);
        assertEquals(0, history.getAdapter().getCount());
        List<Meeting> left = Meeting.getList();
        assertTrue(left == null || left.isEmpty());
    }

    /**
     * Adds six entries with startTime 1000 to 1005, and the first, at 1000, has no code. Five are
     * kept, newest first: 00012345675 (i = 5) leads, and the entry at 1000, the first added and
     * the oldest, is gone.
     */
    @Test
    public void historyKeepsTheNewestFiveAndTakesEntriesWithoutACode() {
        for (int i = 0; i < 6; i++) {
            Meeting m = new Meeting();
            m.meetingCode = i == 0 ? null : "0001234567" + i;
            m.startTime = 1000 + i;
            Meeting.addHistory(m);
        }
        List<Meeting> kept = Meeting.getList();
        assertEquals(5, kept.size());
        assertEquals("00012345675", kept.get(0).meetingCode);
        for (Meeting m : kept) {
            assertNotEquals(1000, m.startTime);
        }
    }

    /**
     * Seven digits must set an error on the number field, and an empty name must set one on the
     * name field. A well-formed number that matches no meeting must toast and keep the join screen
     * open.
     */
    @Test
    public void joiningChecksTheNumberAndNameAndReportsAnUnknownMeeting() {
        Activity join = Screens.open(MobileJoinActivity.class);
        type(join, R.id.edtxt_code, "1234567");
        type(join, R.id.edtxt_name, "Guest");
        click(join, R.id.layout_submit);
        assertEquals("请输入8位会议号码", ((TextView) join.findViewById(R.id.edtxt_code)).getError().toString());
        type(join, R.id.edtxt_code, "12345678");
        type(join, R.id.edtxt_name, "");
        click(join, R.id.layout_submit);
        assertEquals("请输入姓名或昵称", ((TextView) join.findViewById(R.id.edtxt_name)).getError().toString());
        type(join, R.id.edtxt_name, "Guest");
        click(join, R.id.layout_submit);
        Screens.waitFor(() -> "会议号码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(join.isFinishing());
    }

    /**
     * The meeting starts a DAY ahead and is not entered, so the guest's join must lead to
     * WaitingActivity while the join screen stays. The private socket listener is fetched by
     * reflection and fed "{}" on a thread of its own with a null WebSocket, which must produce its
     * error toast. Once the host enters the meeting, the waiting screen must open it for the
     * guest, as a watcher with the guest's backend id, and finish.
     */
    @Test
    public void waitForAMeetingAndEnterWhenItsHostStartsIt() throws Exception {
        String token = host();
        String code = arrange(token, "Later", System.currentTimeMillis() + DAY);
        String guest = Screens.signIn("Guest");
        Activity join = Screens.open(MobileJoinActivity.class);
        type(join, R.id.edtxt_code, code.substring(3));
        click(join, R.id.layout_submit);
        Activity waiting = Screens.awaitNext();
        assertTrue(waiting instanceof WaitingActivity);
        assertFalse(join.isFinishing());
        Field listener = WaitingActivity.class.getDeclaredField("webSocketListener");
        listener.setAccessible(true);
        WebSocketListener messages = (WebSocketListener) listener.get(waiting);
        Thread socket = new Thread(() -> messages.onMessage(null, "{}"));
        socket.start();
        // join waits for onMessage to return before the toast is checked.
        socket.join();
        Screens.waitFor(() -> "读取数据失败".equals(ShadowToast.getTextOfLatestToast()));

        SystemClock.sleep(500);
        enter(token, code);
        Meeting meeting = awaitMeetingScreen();
        assertEquals(code, meeting.meetingCode);
        assertEquals("Guest", meeting.uname);
        assertTrue(meeting.isWatch);
        Screens.waitFor(waiting::isFinishing);
        assertEquals(Backend.user(guest).optInt("id"), meeting.uid);
    }
}
