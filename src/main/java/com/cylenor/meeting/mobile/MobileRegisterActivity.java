/*
 * Drives the phone registration form: a verification-code request with a 60-second resend
 * countdown, client-side checks of every field, and a JSON post to tvmuser/add. getVcode validates
 * the number, starts a Timer whose ticks count down on a background thread and update the button
 * on the UI thread, and asks Api.getVcode to send the code. onClick requires the agreement box
 * before calling submit, which validates and posts the form. A 200 reply stores the returned user
 * and opens MainActivity, while replies 101 and 105 get a dialog or a field error.
 */
package com.cylenor.meeting.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.WebActivity;
import com.cylenor.meeting.api.Api;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.ConfigUtil;
import com.cylenor.util.L;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MobileRegisterActivity extends BaseActivity {
    private Button btn_vcode, btn_submit;
    private EditText edtxt_username, edtxt_vcode, edtxt_password, edtxt_password1, edtxt_nickname;
    private CheckBox cbox_xieyi;
    private TextView txt_xieyi;
    /**
     * Drives the resend countdown. It is null before the first request and after a countdown
     * completes, and is replaced whenever a new code is requested.
     */
    private Timer timer;
    /**
     * Holds the phone number taken from the intent extra or read in getVcode; submit uses its own
     * local copy instead.
     */
    private String username;
    /**
     * Seconds left before another code can be requested. Each timer tick decrements it, and it is
     * reset to 60 when a countdown ends.
     */
    int countdown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_reg);

        btn_vcode = findViewById(R.id.btn_vcode);
        btn_submit = findViewById(R.id.btn_submit);
        edtxt_username = findViewById(R.id.edtxt_username);
        edtxt_vcode = findViewById(R.id.edtxt_vcode);
        edtxt_password = findViewById(R.id.edtxt_password);
        edtxt_password1 = findViewById(R.id.edtxt_password1);
        edtxt_nickname = findViewById(R.id.edtxt_nickname);
        txt_xieyi = findViewById(R.id.txt_xieyi);
        // Offsets 0 to 11 cover the first bracketed title, 11 to 12 the joining character that is
        // coloured black below, and 12 to 17 the privacy link, so these numbers must track the
        // string.
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("《软件许可及服务协议》和《隐私政策》");
        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MobileRegisterActivity.this, WebActivity.class);
                intent.putExtra("title", "软件许可及服务协议");
                intent.putExtra("url", "http://portal.example/tvmUserRAndl/page/serviceAgreement.html");
                startActivity(intent);
            }
        };
        style.setSpan(agreementSpan, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MobileRegisterActivity.this, WebActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://portal.example/tvmUserRAndl/page/privacyAgreement.html");
                startActivity(intent);
            }
        };
        style.setSpan(privacySpan, 12, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_xieyi.setText(style);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#000000"));
        style.setSpan(foregroundColorSpan, 11, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The movement method lets the spans take taps. Setting the text again gives the view the
        // builder with the colour span included.
        txt_xieyi.setMovementMethod(LinkMovementMethod.getInstance());
        txt_xieyi.setText(style);

        cbox_xieyi = findViewById(R.id.cbox_xieyi);
        // Ticking the box only changes the submit button's look and hides the keyboard; whether
        // the box is checked is enforced in onClick before submit runs.
        cbox_xieyi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btn_submit.setBackgroundResource(R.drawable.shape_1890ff_4);
                } else {
                    btn_submit.setBackgroundResource(R.drawable.shape_gray_4);
                }
                BaseUtil.hintKeyBoard(MobileRegisterActivity.this);
            }
        });
        // When a username extra is present, it prefills the phone field.
        username = getIntent().getStringExtra("username");
        if (!TextUtils.isEmpty(username)) {
            edtxt_username.setText(username);
        }
        // Returning false leaves the touch unconsumed, so the scroll container still handles it
        // after the keyboard is hidden.
        findViewById(R.id.layout_sv).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BaseUtil.hintKeyBoard(MobileRegisterActivity.this);
                return false;
            }
        });
    }

    /**
     * Length is checked before format. Fewer than 11 characters, say 10, fails with the length
     * message, and only input that passes this check reaches BaseUtil.isMobileNO.
     */
    private void getVcode() {
        username = edtxt_username.getText().toString();
        if (TextUtils.isEmpty(username) || username.length() < 11) {
            edtxt_username.setError("请输入11位手机号码");
            edtxt_username.requestFocus();
            return;
        }
        if (!BaseUtil.isMobileNO(username)) {
            edtxt_username.setError("请输入正确的手机号码");
            edtxt_username.requestFocus();
            return;
        }
        edtxt_vcode.setError(null);
        // The button is disabled before the request is made and stays disabled for the whole
        // countdown, whatever the request returns.
        btn_vcode.setEnabled(false);
        btn_vcode.setTextColor(Color.GRAY);
        // Cancelling any earlier timer keeps two countdowns from decrementing the shared counter
        // at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // With delay 0 and period 1000, the first tick runs at once and the button shows 59. After
        // 59 more ticks the counter reaches 0 and the else branch restores the button.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The counter changes on the Timer thread, but the button must be updated on the
                // UI thread, so that work is posted with runOnUiThread.
                countdown--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countdown > 0) {
                            btn_vcode.setText(countdown + "秒 后可重新获取");
                        } else {
                            btn_vcode.setText("获取验证码");
                            timer.cancel();
                            timer = null;
                            // Resetting to 60 lets the next getVcode run a full countdown.
                            countdown = 60;
                            btn_vcode.setEnabled(true);
                            btn_vcode.setTextColor(0xFF1890ff);
                        }

                    }
                });
            }
        }, 0, 1000);

        // The result only chooses a toast. Code 0 is success; any other code shows msg, and the
        // empty-string prefix turns a null msg into the text "null".
        Api.getVcode(username, 2, new Api.Callback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    Toast.makeText(getApplicationContext(), "获取成功，请注意查收短信", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_SHORT).show();
                }


            }
        });

    }

    /**
     * Validates in field order and stops at the first failure, marking and focusing that field. It
     * requires a number passing the length and format checks, a code of at least 6 characters, a
     * password of at least 6, a matching confirmation and a non-empty name.
     */
    private void submit() {
        final String username = edtxt_username.getText().toString();
        if (TextUtils.isEmpty(username) || username.length() < 11) {
            edtxt_username.setError("请输入11位手机号码");
            edtxt_username.requestFocus();
            return;
        }

        if (!BaseUtil.isMobileNO(username)) {
            edtxt_username.setError("请输入正确的手机号码");
            edtxt_username.requestFocus();
            return;
        }

        if (!BaseUtil.isMobileNO(username)) {
            edtxt_username.setError("请输入正确的手机号码");
            edtxt_username.requestFocus();
            return;
        }
        String vcode = edtxt_vcode.getText().toString();
        if (TextUtils.isEmpty(vcode) || vcode.length() < 6) {
            edtxt_vcode.setError("请输入正确验证码");
            edtxt_vcode.requestFocus();
            return;
        }
        final String password = edtxt_password.getText().toString();
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            edtxt_password.setError("请输入6位及以上密码");
            edtxt_password.requestFocus();
            return;
        }

        String password1 = edtxt_password1.getText().toString();
        if (TextUtils.isEmpty(password1)) {
            edtxt_password1.setError("请再次输入密码");
            edtxt_password1.requestFocus();
            return;
        }

        if (!password.equals(password1)) {
            edtxt_password1.setError("两次输入密码不一致");
            edtxt_password1.requestFocus();
            return;
        }
        String name = edtxt_nickname.getText().toString();
        if (TextUtils.isEmpty(name)) {
            edtxt_nickname.setError("请输入姓名");
            edtxt_nickname.requestFocus();
            return;
        }
        // The request body is the object from HttpUtils.ntspheader with the four form values
        // added. JSONObject.put only throws for a null key or a non-finite number, and fixed keys
        // with string values never trigger either.
        JSONObject json = HttpUtils.ntspheader();
        try {
            json.put("username", username);
            json.put("password", password);
            json.put("vcode", vcode);
            json.put("name", name);
        } catch (Exception e) {
        }
        // onSuccess branches on ntspheader.code in the reply: 200 registers and logs in, 101
        // offers login or password reset, 105 marks the code field, and any other code shows the
        // server message.
        HttpUtils.getInstance().postJson("tvmuser/add", json.toString(), new HttpUtils.HttpCallback() {
            private Gson gson = new Gson();

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    JSONObject ntspheader = json.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    if (code == 200) {
                        Toast.makeText(getApplication(), "注册成功", Toast.LENGTH_SHORT).show();
                        // The user record arrives as a JSON string under data.user and is decoded
                        // with Gson.
                        JSONObject dataJson = json.getJSONObject("data");
                        User user = gson.fromJson(dataJson.getString("user"), User.class);
                        // If host or port is missing or has the wrong type, the fixed pair below
                        // is used rather than abandoning the login.
                        try {
                            user.host = dataJson.getString("host");
                            user.port = dataJson.getInt("port");
                        } catch (Exception e) {
                            user.host = "192.168.12.112";
                            user.port = 12407;
                        }
                        // The token has no fallback. If it is absent, the JSONException reaches
                        // the outer catch, which only logs, so the screen stays open after the
                        // success toast.
                        user.token = dataJson.getString("token");

                        // Stores the session in MyApplication, and the account, uid, token and
                        // password in ConfigUtil; MobileLoginActivity later reads the account back
                        // from ConfigUtil to prefill its field.
                        MyApplication.getInstance().setUser(user);
                        ConfigUtil.getInstance().setAccount(username);
                        ConfigUtil.getInstance().setUid(user.id);
                        ConfigUtil.getInstance().setToken(user.token);
                        ConfigUtil.getInstance().setPassword(password);
                        // Finishing after the start keeps back navigation from MainActivity from
                        // returning to registration.
                        Intent intent = new Intent(MobileRegisterActivity.this, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else if (code == 101) {
                        L.e("MobileRegisterActivity->reg:" + ntspheader.getString("msg"));
                        // The dialog offers login, or the forgot-password screen given this number
                        // and a title. Either choice finishes registration.
                        new AlertDialog.Builder(MobileRegisterActivity.this)
                                .setTitle("提示").setMessage("该号码已经注册")
                                .setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startActivity(new Intent(MobileRegisterActivity.this, MobileLoginActivity.class));
                                        finish();
                                    }
                                }).setNegativeButton("修改密码", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(MobileRegisterActivity.this, MobileForgetPwdActivity.class);
                                intent.putExtra("username", username);
                                intent.putExtra("title", "忘记密码");
                                startActivity(intent);
                                finish();
                            }
                        }).show();
                    } else if (code == 105) {
                        // Code 105 shows the server message and also flags the code field so the
                        // user can re-enter it.
                        Toast.makeText(getApplication(), ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                        edtxt_vcode.setError("验证码不正确");
                        edtxt_vcode.requestFocus();
                    } else {
                        Toast.makeText(getApplication(), ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Parse failures, including a missing field in a 200 reply, are only logged;
                    // the user sees nothing.
                    e.printStackTrace();
                    L.e("e:" + e.toString());
                }

            }

            @Override
            public void onError(String msg) {
                // Errors run the base handling and are then logged; this method shows no toast of
                // its own.
                super.onError(msg);
                L.e("reg->onerror:" + msg);
            }
        });


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logs each unconsumed touch action, then applies the same keyboard-hiding rule as the
        // other screens.
        L.e("onTouchEvent:->" + event.getAction());
        // 判断是否有软键盘弹出，如果有就隐藏
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * btn_submit is where the agreement box is enforced. layout_more opens the menu without
     * finishing, so back returns here.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_title_login:
                startActivity(new Intent(this, MobileLoginActivity.class));
                finish();
                break;
            case R.id.layout_more:
                startActivity(new Intent(this, MobileMoreActivity.class));
                break;

            case R.id.btn_vcode:
                getVcode();
                break;
            case R.id.btn_submit:
                if (!cbox_xieyi.isChecked()) {
                    Toast.makeText(getApplication(), "请先阅读并同意协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                submit();
                break;
            case R.id.img_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no further ticks post UI updates to the destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
    }
}
