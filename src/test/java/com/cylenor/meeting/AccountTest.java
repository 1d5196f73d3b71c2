/*
 * Robolectric tests drive the password login, SMS-code login, registration and password-reset
 * screens against Backend, which creates accounts and reads issued codes. Screens types into
 * fields, clicks and waits. Checks made before any request are asserted right after the click.
 * Results that follow a request are awaited through toasts, dialogs or the next started activity.
 * Each test that needs an account starts from a fresh number from Backend.newPhone.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.cylenor.meeting.mobile.MainActivity;
import com.cylenor.meeting.mobile.MobileForgetPwdActivity;
import com.cylenor.meeting.mobile.MobileLoginActivity;
import com.cylenor.meeting.mobile.MobileRegisterActivity;
import com.cylenor.meeting.mobile.MobileVcodeLoginActivity;
import com.cylenor.meeting.util.ClearEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cylenor.meeting.Screens.click;
import static com.cylenor.meeting.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The error text set on the EditText, or null when the field has none.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Blocks through Screens.waitFor until the latest toast has exactly this text.
     */
    private static void awaitToast(String text) {
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInWithPassword() {
        String phone = Backend.newPhone();
        Backend.register(phone, "Tom");
        Activity login = Screens.open(MobileLoginActivity.class);
        type(login, R.id.edtxt_username, phone);
        type(login, R.id.edtxt_password, "secret1");
        click(login, R.id.layout_submit);
        // The signed-in user must carry both the registered name and the phone as username.
        assertTrue(Screens.awaitNext() instanceof MainActivity);
        assertEquals("Tom", MyApplication.getInstance().getSignedInUser().name);
        assertEquals(phone, MyApplication.getInstance().getSignedInUser().username);
    }

    @Test
    public void passwordLoginChecksFieldsThenShowsTheBackendsRefusal() {
        String phone = Backend.newPhone();
        Backend.register(phone, "Tom");
        Activity login = Screens.open(MobileLoginActivity.class);
        // An empty form only sets the username field error and sends nothing.
        click(login, R.id.layout_submit);
        assertEquals("请输入登录账号", error(login, R.id.edtxt_username));
        type(login, R.id.edtxt_username, phone);
        // A five-character password fails the local length check before any request is made.
        type(login, R.id.edtxt_password, "12345");
        click(login, R.id.layout_submit);
        assertEquals("请输入6位及以上密码", error(login, R.id.edtxt_password));
        assertNull(shadowOf(login).getNextStartedActivity());

        // This password is long enough, so the request goes out and the backend's refusal comes
        // back as a toast, with no screen change.
        type(login, R.id.edtxt_password, "wrong-password");
        click(login, R.id.layout_submit);
        awaitToast("账号或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aClearableFieldPassesEachEditToItsWatcherOnce() {
        Activity login = Screens.open(MobileLoginActivity.class);
        // Counts beforeTextChanged, onTextChanged and afterTextChanged, in that order.
        int[] calls = new int[3];
        ((ClearEditText) login.findViewById(R.id.edtxt_password)).setTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                calls[0]++;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calls[1]++;
            }

            public void afterTextChanged(Editable s) {
                calls[2]++;
            }
        });
        type(login, R.id.edtxt_password, "secret1");
        // One typed text must reach the watcher as one change, with each callback counted exactly
        // once.
        assertArrayEquals(new int[]{1, 1, 1}, calls);
    }

    @Test
    public void logInWithSmsCode() {
        String phone = Backend.newPhone();
        Backend.register(phone, "Tom");
        Activity login = Screens.open(MobileVcodeLoginActivity.class);
        type(login, R.id.edtxt_username, phone);
        click(login, R.id.btn_vcode);
        awaitToast("获取成功，请注意查收短信");
        // Picks a code that is sure to differ from the issued one: "111111" if the issued code is
        // "000000", else "000000".
        type(login, R.id.edtxt_vcode, "000000".equals(Backend.vcode(phone)) ? "111111" : "000000");
        click(login, R.id.btn_submit);
        awaitToast("验证码错误");

        type(login, R.id.edtxt_vcode, Backend.vcode(phone));
        click(login, R.id.btn_submit);
        assertTrue(Screens.awaitNext() instanceof MainActivity);
    }

    @Test
    public void smsCodeForAnUnregisteredNumberOffersRegistering() {
        String phone = Backend.newPhone();
        Activity login = Screens.open(MobileVcodeLoginActivity.class);
        type(login, R.id.edtxt_username, phone);
        click(login, R.id.btn_vcode);
        // The not-registered reply comes back as a dialog, which appears only after the request
        // returns.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号尚未注册", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens registration. idle() runs the queued start, and the typed
        // number is carried into the new screen.
        Screens.idle();
        Activity register = Screens.next();
        assertTrue(register instanceof MobileRegisterActivity);
        assertEquals(phone, ((TextView) register.findViewById(R.id.edtxt_username)).getText().toString());
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        String phone = Backend.newPhone();
        Activity reg = Screens.open(MobileRegisterActivity.class);
        type(reg, R.id.edtxt_username, phone);
        click(reg, R.id.btn_vcode);
        awaitToast("获取成功，请注意查收短信");
        type(reg, R.id.edtxt_vcode, Backend.vcode(phone));
        type(reg, R.id.edtxt_password, "secret1");
        type(reg, R.id.edtxt_password1, "secret1");
        type(reg, R.id.edtxt_nickname, "Ann");
        // The agreement checkbox must be ticked, or submit stops with a toast, as the next test
        // shows.
        click(reg, R.id.cbox_xieyi);
        click(reg, R.id.btn_submit);
        assertTrue(Screens.awaitNext() instanceof MainActivity);
        JSONObject user = Backend.user(phone);
        assertEquals("Ann", user.getString("name"));
        // The token stored in ConfigUtil must be the one the backend holds for the new user.
        assertEquals(user.getString("token"), com.cylenor.util.ConfigUtil.getInstance().getToken());
    }

    @Test
    public void registrationChecksFieldsAndHandlesTakenNumbersAndWrongCodes() {
        String phone = Backend.newPhone();
        Activity reg = Screens.open(MobileRegisterActivity.class);
        // Eleven digits that fail the local phone-number check, so the code request is never sent.
        type(reg, R.id.edtxt_username, "12345678901");
        click(reg, R.id.btn_vcode);
        assertEquals("请输入正确的手机号码", error(reg, R.id.edtxt_username));
        type(reg, R.id.edtxt_username, phone);
        type(reg, R.id.edtxt_vcode, "123456");
        type(reg, R.id.edtxt_password, "secret1");
        type(reg, R.id.edtxt_password1, "secret2");
        type(reg, R.id.edtxt_nickname, "Ann");
        click(reg, R.id.btn_submit);
        // Asserted without waiting: the unticked agreement is reported before the passwords are
        // compared.
        assertEquals("请先阅读并同意协议", ShadowToast.getTextOfLatestToast());
        click(reg, R.id.cbox_xieyi);
        click(reg, R.id.btn_submit);
        assertEquals("两次输入密码不一致", error(reg, R.id.edtxt_password1));

        // With the passwords matching, the request goes out and the wrong code is reported by both
        // a toast and a field error.
        type(reg, R.id.edtxt_password1, "secret1");
        click(reg, R.id.btn_submit);
        awaitToast("验证码错误");
        assertEquals("验证码不正确", error(reg, R.id.edtxt_vcode));

        // The number is registered behind the form's back, so the same submit now gets the
        // taken-number dialog.
        Backend.register(phone, "Someone");
        click(reg, R.id.btn_submit);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该号码已经注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void resetPasswordWithSmsCode() {
        String phone = Backend.newPhone();
        Backend.register(phone, "Tom");
        Activity reset = Screens.open(MobileForgetPwdActivity.class);
        assertEquals("忘记密码", ((TextView) reset.findViewById(R.id.txt_title)).getText().toString());
        type(reset, R.id.edtxt_username, phone);
        click(reset, R.id.btn_vcode);
        awaitToast("获取成功，请注意查收短信");
        type(reset, R.id.edtxt_vcode, Backend.vcode(phone));
        type(reset, R.id.edtxt_password, "newpass1");
        type(reset, R.id.edtxt_password1, "newpass1");
        click(reset, R.id.btn_submit);
        awaitToast("修改成功");
        // A successful reset closes the screen, and logging in with the new password must return
        // code 200 in the ntspheader.
        assertTrue(reset.isFinishing());
        assertEquals(200, Backend.post("tvmuser/login", "{\"user\":{\"username\":\"" + phone
                + "\",\"password\":\"newpass1\"}}").optJSONObject("ntspheader").optInt("code"));
    }

    @Test
    public void smsCodeForAnUnregisteredNumberInPasswordResetShowsTheReason() {
        Activity reset = Screens.open(MobileForgetPwdActivity.class);
        type(reset, R.id.edtxt_username, Backend.newPhone());
        click(reset, R.id.btn_vcode);
        // Unlike the SMS-code login screen, the reset screen reports an unregistered number as a
        // toast, not a dialog.
        awaitToast("账号尚未注册");
    }
}
