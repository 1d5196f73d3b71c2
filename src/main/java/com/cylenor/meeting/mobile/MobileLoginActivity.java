/*
 * Runs the phone login screen: two input fields, a submit area whose background shows whether both
 * fields hold text, and a line of agreement links that open WebActivity pages. Tapping the submit
 * area calls submit, which checks the input, swaps the login label for a progress bar and passes
 * the credentials to Api.login. The callback swaps them back and then either opens MainActivity as
 * a cleared task or shows the returned message. The login label's visibility also serves as the
 * in-flight flag that onClick checks before it submits again.
 */
package com.cylenor.meeting.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meeting.R;
import com.cylenor.meeting.WebActivity;
import com.cylenor.meeting.api.Api;
import com.cylenor.meeting.util.ClearEditText;
import com.cylenor.util.ConfigUtil;

public class MobileLoginActivity extends BaseActivity {
    private ClearEditText edtxt_username, edtxt_password;
    private ProgressBar pb_login;
    private TextView txt_login;
    private RelativeLayout layout_submit;
    private TextView txt_xieyi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_login);

        edtxt_username = findViewById(R.id.edtxt_username);
        edtxt_password = findViewById(R.id.edtxt_password);
        pb_login = findViewById(R.id.pb_login);
        txt_login = findViewById(R.id.txt_login);
        layout_submit = findViewById(R.id.layout_submit);
        txt_xieyi = findViewById(R.id.txt_xieyi);
        // The string has 18 characters. Offsets 0 to 11 cover the first bracketed title with its
        // brackets, 11 to 12 the single joining character, and 12 to 18 the second bracketed
        // title, so the span offsets below must change whenever this text does.
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("《软件许可及服务协议》和《隐私政策》");
        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MobileLoginActivity.this, WebActivity.class);
                intent.putExtra("title", "软件许可及服务协议");
                intent.putExtra("url", "http://portal.example/tvmUserRAndl/page/serviceAgreement.html");
                startActivity(intent);
            }
        };
        style.setSpan(agreementSpan, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MobileLoginActivity.this, WebActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://portal.example/tvmUserRAndl/page/privacyAgreement.html");
                startActivity(intent);
            }
        };
        style.setSpan(privacySpan, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_xieyi.setText(style);
        // The joining character between the two links is coloured black so it reads as plain text
        // beside the link spans.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#000000"));
        style.setSpan(foregroundColorSpan, 11, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpans receive taps. The text is set again
        // afterwards so the view is given the builder with all three spans attached.
        txt_xieyi.setMovementMethod(LinkMovementMethod.getInstance());
        txt_xieyi.setText(style);

        // Both fields share one watcher, and it reads both fields each time, so it does not matter
        // which one fired. The filled drawable is used only when neither field is empty.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(edtxt_username.getText()) && !TextUtils.isEmpty(edtxt_password.getText())) {
                    layout_submit.setBackgroundResource(R.drawable.shape_0563f7_2);
                } else {
                    layout_submit.setBackgroundResource(R.drawable.shape_dae8fe_2);
                }

            }
        };
        edtxt_username.setTextChangedListener(textWatcher);
        edtxt_password.setTextChangedListener(textWatcher);
        // Prefills the last account stored in ConfigUtil; no password is restored here.
        edtxt_username.setText(ConfigUtil.getInstance().getAccount());
    }

    /**
     * Checks run in order and stop at the first failure, marking that field and focusing it. For
     * example, a 5-character password fails the length check and no request is sent.
     */
    private void submit() {
        final String username = edtxt_username.getText().toString();
        if (TextUtils.isEmpty(username)) {
            edtxt_username.setError("请输入登录账号");
            edtxt_username.requestFocus();
            return;
        }

        final String password = edtxt_password.getText().toString();
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            edtxt_password.setError("请输入6位及以上密码");
            edtxt_password.requestFocus();
            return;
        }

        // Hiding the label marks a login as in flight; onClick will not call submit again until
        // the callback makes the label visible.
        txt_login.setVisibility(View.GONE);
        pb_login.setVisibility(View.VISIBLE);
        Api.login(username, password, null, new Api.Callback() {

            @Override
            public void onCallback(int code, String msg) {
                txt_login.setVisibility(View.VISIBLE);
                pb_login.setVisibility(View.GONE);
                // A code of 0 means success. Any other code shows msg as a toast and leaves the
                // user here to try again.
                if (code == 0) {
                    //登录成功
                    Intent intent = new Intent(MobileLoginActivity.this, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Finishing keeps back navigation from MainActivity from returning to the
                    // login screen.
                    finish();
                } else {
                    Toast.makeText(MobileLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Puts the label and progress bar back in their idle state on destroy, even if a request
        // was still pending.
        txt_login.setVisibility(View.VISIBLE);
        pb_login.setVisibility(View.GONE);
    }


    /**
     * Activity.onTouchEvent only sees touches that no view consumed. While a view has focus, such
     * a touch just closes the keyboard, and the result of hideSoftInputFromWindow is returned in
     * place of the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 判断是否有软键盘弹出，如果有就隐藏
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Routes clicks by view id. The submit case runs only while the login label is visible, so
     * repeat taps during a pending request are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_reg:
                startActivity(new Intent(this, MobileRegisterActivity.class));
                break;
            case R.id.txt_forgetpwd:
                startActivity(new Intent(this, MobileForgetPwdActivity.class));
                break;
            case R.id.layout_submit:
                if (txt_login.getVisibility() == View.VISIBLE) {
                    submit();
                }
                break;
            case R.id.img_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
