/*
 * Drives the app end to end under Robolectric. Each test starts screens through Screens, sets up
 * accounts through Backend, and checks several outcomes: where the app lands, what ConfigUtil
 * stores, and what it hands to the backend, DownloadManager, a WebView or a started intent. A full
 * start goes through launch, which skips the start screen until it hands over, while single-screen
 * tests use Screens.open directly. State is shared through the ConfigUtil and MyApplication
 * singletons, so most tests sign in first and then read the token or account from there.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylenor.meeting.mobile.MainActivity;
import com.cylenor.meeting.mobile.MobileAboutActivity;
import com.cylenor.meeting.mobile.MobileLauncherActivity;
import com.cylenor.meeting.mobile.MobileLoginActivity;
import com.cylenor.meeting.mobile.MobileUserCenterActivity;
import com.cylenor.sdk.event.MicEvent;
import com.cylenor.util.ConfigUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.jpush.android.api.JPushInterface;

import static com.cylenor.meeting.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Follows the intent to its first screen, then keeps taking the next started screen while the
     * current one is InitActivity or finishing, so the caller gets the screen the user would stay
     * on once the backend has answered.
     */
    private Activity launch(Intent intent) {
        Activity screen = Screens.follow(intent);
        while (screen instanceof InitActivity || screen.isFinishing()) {
            screen = Screens.awaitNext();
        }
        return screen;
    }

    /**
     * A launcher intent like the home screen's, restricted to this package so only the app's own
     * MAIN/LAUNCHER activity matches.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    @Test
    public void startWithAStoredTokenOpensTheMeetingList() {
        Screens.signIn("Tom");
        // Clearing the in-memory user leaves only the stored token, so the launch has to get the
        // user back by that token, which the name check then confirms.
        MyApplication.getInstance().setUser(null);
        assertTrue(launch(launcher()) instanceof MainActivity);
        assertEquals("Tom", MyApplication.getInstance().getSignedInUser().name);
    }

    @Test
    public void startWithATokenReplacedByALaterLoginShowsTheLauncher() {
        String phone = Screens.signIn("Tom");
        String first = ConfigUtil.getInstance().getToken();
        // Logging the same account in again gives it a newer token; putting the first token back
        // into ConfigUtil makes the app start with the one the later login replaced.
        Backend.post("tvmuser/login", "{\"user\":{\"username\":\"" + phone + "\",\"password\":\"secret1\"}}");
        ConfigUtil.getInstance().setToken(first);
        assertTrue(launch(launcher()) instanceof MobileLauncherActivity);
    }

    /** Opens the link and answers the sign-in question with the button. */
    private static Activity answerLoginLink(Intent link, int button) {
        Screens.start(link);
        // The latest alert dialog is taken as the sign-in question the link raised; the returned
        // screen is whatever the answer starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return Screens.awaitNext();
    }

    @Test
    public void loginLinkSignsInOnceTheUserAgrees() {
        String phone = Backend.newPhone();
        Backend.register(phone, "Tom");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cylenor://meeting/login?name=" + phone + "&password=secret1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The same link is answered twice: declining must land on the launcher and leave the
        // stored account unchanged, and only agreeing signs in and opens the meeting list.
        assertTrue(answerLoginLink(link, DialogInterface.BUTTON_NEGATIVE) instanceof MobileLauncherActivity);
        assertFalse(phone.equals(ConfigUtil.getInstance().getAccount()));
        assertTrue(answerLoginLink(link, DialogInterface.BUTTON_POSITIVE) instanceof MainActivity);
        assertEquals(phone, ConfigUtil.getInstance().getAccount());
    }

    @Test
    public void loginLinkWithoutPasswordReturnsToTheLauncherOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cylenor://meeting/login?name=13900000000"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // With no password, even agreeing lands on the launcher.
        assertTrue(answerLoginLink(link, DialogInterface.BUTTON_POSITIVE) instanceof MobileLauncherActivity);
        // Screens.awaitNext reports that no screen followed by throwing an AssertionError, which
        // is the expected outcome here; the IllegalStateException is not caught by that clause, so
        // a second screen fails the test.
        try {
            Screens.awaitNext();
            throw new IllegalStateException("a second screen was started");
        } catch (AssertionError expected) {
            // nothing else was started
        }
    }

    @Test
    public void meetingSettingsStoreEachChoice() {
        Activity settings = Screens.open(SettingActivity.class);
        // Each of these boxes starts checked, and one click on each must turn its stored flag off,
        // which the single combined check below confirms for all four.
        int[] boxes = {R.id.cbx_lockboard, R.id.cbx_auto_host, R.id.cbx_auto_watch, R.id.cbx_close_toolbar};
        for (int id : boxes) {
            assertTrue(((CheckBox) settings.findViewById(id)).isChecked());
            click(settings, id);
        }
        ConfigUtil config = ConfigUtil.getInstance();
        assertFalse(config.isLockBoard() || config.isAutoConnection_host() || config.isAutoConnection_watch()
                || config.isCloseToolbar());
        // The two radio buttons must set the mic input to MicEvent's mic and both values, checked
        // after each click.
        click(settings, R.id.rb_mic);
        assertEquals(MicEvent.INPUT_MIC, config.getMicinput());
        click(settings, R.id.rb_both);
        assertEquals(MicEvent.INPUT_BOTH, config.getMicinput());
    }

    @Test
    public void aboutChecksForUpdatesAndAnUpToDateAppIsToldSo() {
        // With versionCode 112 the about screen must show version 1.11 and the update check must
        // report the app as up to date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 112;
        Activity about = Screens.open(MobileAboutActivity.class);
        assertEquals("当前版本:1.11", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
        // Clicking the version text starts the update check; its toast arrives later, hence the
        // wait.
        click(about, R.id.txt_version);
        Screens.waitFor(() -> "检测完成，已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateIsDownloadedAndInstalled() {
        // Here the versionCode is left unset, and the check must offer version 1.12.
        Activity about = Screens.open(MobileAboutActivity.class);
        click(about, R.id.txt_version);
        // the checking dialog is an AlertDialog too; wait for the offer's message
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("发现新版本:1.12"));
        // Accepting the offer shows a ProgressDialog and enqueues the download; idling lets both
        // happen before the dialog is read.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one request must be queued; its id comes from the first row of an unfiltered
        // query, since the shadow returns requests by that id.
        assertEquals(1, shadowDm.getRequestCount());
        long id;
        try (android.database.Cursor all = dm.query(new DownloadManager.Query())) {
            all.moveToFirst();
            id = all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowDm.getRequest(id);
        assertEquals("http://meeting.example:8080/tvm/stub/app.apk", shadowOf(request).getUri().toString());
        // The request is marked successful with 1000 of 1000 bytes, so the app sees a full
        // download when the completion broadcast for that id arrives.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(request).setTotalSize(1000);
        shadowOf(request).setBytesSoFar(1000);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Screens.idle();
        // The completion must start an ACTION_VIEW intent with the APK MIME type, leave the
        // progress at 100 and show no download-failed toast.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(100, progress.getProgress());
        assertFalse("文件下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void agreementPageHandsTheTokenToItsOwnHostAloneAndPhoneLinksToApps() {
        Screens.signIn("Tom");
        String token = ConfigUtil.getInstance().getToken();
        Activity login = Screens.open(MobileLoginActivity.class);
        // The clickable span within the first 11 characters of the terms text opens the service
        // agreement in WebActivity.
        TextView terms = login.findViewById(R.id.txt_xieyi);
        ((Spanned) terms.getText()).getSpans(0, 11, ClickableSpan.class)[0].onClick(terms);
        Activity web = Screens.next();
        assertTrue(web instanceof WebActivity);
        assertEquals("http://portal.example/tvmUserRAndl/page/serviceAgreement.html", web.getIntent().getStringExtra("url"));
        WebView webView = web.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        // The page is first loaded with a javascript: URL that passes the token, platform and
        // version in single quotes.
        assertEquals("javascript:getUserToken('" + token + "','android','1.11')", page.getLastLoadedUrl());
        // A finished page on another host must evaluate nothing; only the agreement's own URL gets
        // the token call evaluated, this time with double quotes.
        page.getWebViewClient().onPageFinished(webView, "http://other.example/page.html");
        assertEquals(null, page.getLastEvaluatedJavascript());
        page.getWebViewClient().onPageFinished(webView, "http://portal.example/tvmUserRAndl/page/serviceAgreement.html");
        assertEquals("javascript:getUserToken(\"" + token + "\",\"android\",\"1.11\")", page.getLastEvaluatedJavascript());
        // A tel: link is taken over by the page's client and handed to other apps as an
        // ACTION_VIEW intent with the same URI.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void meetingArrangementPageIsOpenedWithTheToken() {
        Screens.signIn("Tom");
        Activity main = Screens.open(MainActivity.class);
        // The add button must open the meeting arrangement page in WebActivity with the current
        // token as its query parameter.
        click(main, R.id.layout_add);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("http://portal.example/meeting-arrangement/index.html?token=" + ConfigUtil.getInstance().getToken(),
                page.getStringExtra("url"));
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
    }

    /**
     * Sends a broadcast shaped like a JPush receive with the given event and extras, then idles so
     * the app's receiver has run before the test checks.
     */
    private void push(String event, Intent extras) {
        app.sendBroadcast(extras.setAction(JPushInterface.ACTION_RECEIVE).putExtra(JPushInterface.EXTRA_EVENT, event));
        Screens.idle();
    }

    @Test
    public void pushRegistrationIsBoundToTheAccountAndATappedNotificationOpensTheList() throws Exception {
        String phone = Screens.signIn("Tom");
        // A registration id followed by a connection event must bind the id to the signed-in
        // account; the backend's user record is polled until its device identifier shows reg-42.
        push(JPushInterface.EVENT_REGISTER, new Intent().putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-42"));
        push(JPushInterface.EVENT_CONNECTION, new Intent().putExtra(JPushInterface.EXTRA_CONNECTED, true));
        Screens.waitFor(() -> {
            JSONObject device = Backend.user(phone).optJSONObject("device");
            return device != null && "reg-42".equals(device.optString("identifier"));
        });

        // Opening a notification must start MainActivity marked as coming from push and carrying
        // the notification's extras string unchanged.
        push(JPushInterface.EVENT_NOTIFICATION_OPENED, new Intent().putExtra(JPushInterface.EXTRA_EXTRAS, "{\"k\":1}"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("push", false));
        assertEquals("{\"k\":1}", opened.getStringExtra("notificationExtras"));
    }
}
