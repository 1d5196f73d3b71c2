/*
 * Robolectric tests of the account screens: the more menu, the user centre and account settings,
 * renaming, replacing the avatar from the camera, a gallery pick that cannot be resolved to a
 * file, and logging out. Tests that need an account sign in through Screens and drive the screens.
 * They then check that the result intent or next started activity, the signed-in user in
 * MyApplication and the Backend record for the phone all agree. Camera, crop and gallery results
 * are fed back with receiveResult against the exact intent the screen started, so each step first
 * takes that intent from the activity.
 */
package com.cylenor.meeting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylenor.meeting.mobile.HeadActivity;
import com.cylenor.meeting.mobile.ImageActivity;
import com.cylenor.meeting.mobile.ImageChoiceActivity;
import com.cylenor.meeting.mobile.MainActivity;
import com.cylenor.meeting.mobile.MobileAccountSettingsActivity;
import com.cylenor.meeting.mobile.MobileEditNameActivity;
import com.cylenor.meeting.mobile.MobileForgetPwdActivity;
import com.cylenor.meeting.mobile.MobileLauncherActivity;
import com.cylenor.meeting.mobile.MobileLoginActivity;
import com.cylenor.meeting.mobile.MobileMoreActivity;
import com.cylenor.meeting.mobile.MobileRegisterActivity;
import com.cylenor.meeting.mobile.MobileUserCenterActivity;
import com.cylenor.meeting.mobile.MobileVcodeLoginActivity;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.cylenor.meeting.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Reads a view's text as a String. The id must belong to a TextView, or the cast throws
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * rows[i] must open screens[i]. Each choice finishes the menu, so every round opens a fresh
     * one, and the close control must finish it too.
     */
    @Test
    public void moreMenuOpensEachScreen() {
        int[] rows = {R.id.txt_title_login, R.id.txt_more_btn_1, R.id.txt_more_btn_2, R.id.txt_more_btn_3};
        Class<?>[] screens = {MobileLoginActivity.class, MainActivity.class, MobileRegisterActivity.class,
                MobileVcodeLoginActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Activity more = Screens.open(MobileMoreActivity.class);
            click(more, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
            assertTrue(more.isFinishing());
        }
        Activity more = Screens.open(MobileMoreActivity.class);
        click(more, R.id.layout_x);
        assertTrue(more.isFinishing());
    }

    /**
     * The tab opens the user centre and its account row opens settings, and both must show the
     * signed-in phone and name. The password entry starts the forget-password screen, which must
     * carry the title checked below.
     */
    @Test
    public void userCentreAndAccountSettingsShowTheAccount() {
        String phone = Screens.signIn("Tom");
        Activity main = Screens.open(MainActivity.class);
        click(main, R.id.tabbar2);
        Activity centre = Screens.next();
        assertTrue(centre instanceof MobileUserCenterActivity);
        assertEquals(phone, text(centre, R.id.txt_username));
        assertEquals("Tom", text(centre, R.id.txt_name));
        click(centre, R.id.layout_userinfo);
        Activity settings = Screens.next();
        assertTrue(settings instanceof MobileAccountSettingsActivity);
        assertEquals(phone, text(settings, R.id.txt_phone));
        assertEquals("Tom", text(settings, R.id.txt_name));
        click(settings, R.id.txt_ed_pwd);
        Intent change = shadowOf(settings).getNextStartedActivity();
        assertEquals(MobileForgetPwdActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("修改密码", text(Screens.start(change), R.id.txt_title));
    }

    /**
     * An empty name must keep the edit screen open. A real name must finish it, return the name in
     * the name extra, and reach both the backend and the app's signed-in user. Robolectric records
     * started activities instead of launching them, so the edit intent is taken from settings and
     * started here.
     */
    @Test
    public void editDisplayName() throws Exception {
        String phone = Screens.signIn("Tom");
        Activity settings = Screens.open(MobileAccountSettingsActivity.class);
        click(settings, R.id.txt_ed_name);
        Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity editName = Screens.start(edit);
        assertTrue(editName instanceof MobileEditNameActivity);
        Screens.type(editName, R.id.txt_name, "");
        click(editName, R.id.txt_submit);
        assertFalse(editName.isFinishing());
        Screens.type(editName, R.id.txt_name, "Jerry");
        click(editName, R.id.txt_submit);
        Screens.waitFor(editName::isFinishing);
        assertEquals("Jerry", shadowOf(editName).getResultIntent().getStringExtra("name"));
        assertEquals("Jerry", Backend.user(phone).getString("name"));
        assertEquals("Jerry", MyApplication.getInstance().getSignedInUser().name);
    }

    @Test
    public void changeAvatarFromTheCameraAndViewIt() throws Exception {
        String phone = Screens.signIn("Tom");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity settings = Screens.open(MobileAccountSettingsActivity.class);
        click(settings, R.id.img_head);
        Intent choose = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ImageChoiceActivity.class.getName(), choose.getComponent().getClassName());
        Activity chooser = Screens.start(choose);

        // The chooser shows its options in a dialog, and clickText clicks the one with this label.
        Dialog sheet = ShadowDialog.getLatestDialog();
        clickText(sheet.getWindow().getDecorView(), "相机");
        Intent camera = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera result carries no data, so the photo is written beforehand: a 400 × 300 red
        // bitmap, saved as JPEG at quality 90 to temp.jpg in external storage.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);

        // With the photo taken, the chooser must start the crop screen. Flipping and clipping
        // there must store a non-empty header that matches in the backend and the app.
        Intent crop = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(HeadActivity.class.getName(), crop.getComponent().getClassName());
        Activity head = Screens.start(crop);
        click(head, R.id.btHorizontalFlip);
        click(head, R.id.btClip);
        Screens.waitFor(head::isFinishing);
        String header = Backend.user(phone).getString("header");
        assertTrue(header.length() > 0);
        assertEquals(header, MyApplication.getInstance().getSignedInUser().header);

        // Handing the crop result back must close the chooser.
        shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(chooser.isFinishing());

        // The image screen must then show a drawable for the new avatar.
        Activity view = Screens.open(ImageActivity.class);
        assertNotNull(((PhotoView) view.findViewById(R.id.photo_view)).getDrawable());
    }

    /** A document provider: its rows name a file but give no path to it. */
    public static class Documents extends ContentProvider {
        /**
         * Returning true reports the provider ready once Robolectric creates it.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query, whatever its URI or projection, returns one row with only the display-name
         * column, so a caller that looks for a file path column finds none.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            rows.addRow(new Object[]{"head.jpg"});
            return rows;
        }

        /**
         * Every URI reports the JPEG type.
         */
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registering under documents.test routes content URIs with that authority to Documents. A
     * gallery result pointing there must give the not-found toast and start no crop screen.
     */
    @Test
    public void aPickedPictureWithoutAFilePathIsReportedNotFound() {
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity chooser = Screens.open(ImageChoiceActivity.class);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "图库");
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.test/image/1")));
        assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getNextStartedActivityForResult());
    }

    /**
     * Searches the view tree depth-first for TextViews whose text equals text. contentEquals
     * compares characters, so styled text matches too. A match is clicked and the method returns
     * from that branch only; the parent's loop goes on through the siblings, so every matching
     * TextView is clicked, not just the first.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Confirming the logout dialog must start the launcher, clear the signed-in user and leave the
     * stored token empty. idle first lets the work posted by the click run.
     */
    @Test
    public void logOutClearsTheAccountAndReturnsToTheLauncher() {
        Screens.signIn("Tom");
        Activity settings = Screens.open(MobileAccountSettingsActivity.class);
        click(settings, R.id.btn_submit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认要退出登录?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(MobileLauncherActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyApplication.getInstance().getSignedInUser());
        assertEquals("", com.cylenor.util.ConfigUtil.getInstance().getToken());
    }
}
