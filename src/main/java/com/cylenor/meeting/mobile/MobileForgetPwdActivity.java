/*
 * Lets a user reset a password with an SMS verification code. The phone number and the screen
 * title can arrive as intent extras, and one TextWatcher shared by the four input fields recolours
 * the submit button once all of them hold text. getVcode checks the number, starts a Timer that
 * counts the code button down from 60 on the UI thread, and asks Api.getVcode to send the SMS.
 * submit checks every field and posts the new password to tvmuser/updatePassword, closing the
 * screen on success. onClick routes taps by view id, and onDestroy cancels any running countdown.
 */
package com.cylenor.meeting.mobile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meeting.R;
import com.cylenor.meeting.api.Api;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.L;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MobileForgetPwdActivity extends BaseActivity {

    private EditText edtxt_username;
    private EditText edtxt_vcode;
    private EditText edtxt_password;
    private EditText edtxt_password1;
    private Button btn_vcode;
    private Button btn_submit;
    private TextView txt_title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_forget_pwd);

        edtxt_username = findViewById(R.id.edtxt_username);
        edtxt_vcode = findViewById(R.id.edtxt_vcode);
        edtxt_password = findViewById(R.id.edtxt_password);
        edtxt_password1 = findViewById(R.id.edtxt_password1);
        btn_vcode = findViewById(R.id.btn_vcode);
        btn_submit = findViewById(R.id.btn_submit);
        txt_title = findViewById(R.id.txt_title);

        // Prefills the phone field when the caller passed a non-empty "username" extra; otherwise
        // the field stays as laid out.
        String username = getIntent().getStringExtra("username");
        if(! TextUtils.isEmpty(username)){
            edtxt_username.setText(username);
        }

        // Hides the keyboard on any touch in the scroll container. Returning false leaves the
        // event unconsumed, so scrolling and child views still receive it.
        findViewById(R.id.layout_sv).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BaseUtil.hintKeyBoard(MobileForgetPwdActivity.this);
                return false;
            }
        });

        // An empty or absent "title" extra falls back to the built-in default title text.
        String title = getIntent().getStringExtra("title");
        if(! TextUtils.isEmpty(title)){
            txt_title.setText(title);
        }else{
            txt_title.setText("忘记密码");
        }

        // Only changes the button background. The button stays clickable either way, and submit()
        // repeats its own, stricter checks.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if( (!TextUtils.isEmpty(edtxt_username.getText()))
                    && (!TextUtils.isEmpty(edtxt_vcode.getText()))
                        && (!TextUtils.isEmpty(edtxt_password.getText()))
                        && (!TextUtils.isEmpty(edtxt_password1.getText()))
                ){
                    btn_submit.setBackgroundResource(R.drawable.shape_0563f7_2);
                }else{
                    btn_submit.setBackgroundResource(R.drawable.shape_dae8fe_2);
                }
            }
        };

        edtxt_username.addTextChangedListener(textWatcher);
        edtxt_vcode.addTextChangedListener(textWatcher);
        edtxt_password.addTextChangedListener(textWatcher);
        edtxt_password1.addTextChangedListener(textWatcher);
    }

    /**
     * Seconds left before another code may be requested. It is decremented on the timer thread,
     * then read and reset to 60 inside the UI runnable.
     */
    int countdown = 60;
    private Timer timer;

    private void getVcode(){
        BaseUtil.hintKeyBoard(MobileForgetPwdActivity.this);

        String username = edtxt_username.getText().toString();
        // A number shorter than 11 characters is rejected here, before BaseUtil.isMobileNO is
        // consulted.
        if(TextUtils.isEmpty(username) || username.length() < 11){
            edtxt_username.setError("请输入11位手机号码");
            return;
        }

        if(!BaseUtil.isMobileNO(username)){
            edtxt_username.setError("请输入正确的手机号码");
            return;
        }

        // The button stays disabled until the countdown reaches zero, so it cannot be tapped again
        // during that time.
        btn_vcode.setEnabled(false);
        btn_vcode.setTextColor(Color.GRAY);


        // Cancels any earlier timer so that only one task decrements countdown.
        if(timer != null){
            timer.cancel();
        }
        timer = new Timer();

        // Delay 0 and period 1000 ms mean the first tick fires at once and turns 60 into 59. The
        // label then shows 59 down to 1, and the tick at about 59 s reaches 0 and restores the
        // button.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdown--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(countdown > 0) {
                            btn_vcode.setText(countdown + "秒 后可重新获取");
                        }else{
                            btn_vcode.setText("获取验证码");
                            // Runs on the UI thread once countdown is 0. It ends the timer,
                            // restores the label and colour, and re-arms countdown for the next
                            // request.
                            timer.cancel();
                            timer = null;
                            countdown = 60;
                            btn_vcode.setEnabled(true);
                            btn_vcode.setTextColor(Color.rgb(0x18, 0x90, 0xff));
                        }
                    }
                });
            }
        },0, 1000);

        // The SMS request is sent as the countdown starts, and the countdown runs whatever the
        // result; a callback code of 0 is treated as sent.
        Api.getVcode(username, 3,  new Api.Callback() {
            @Override
            public void onCallback(int code, String msg) {
                if(code == 0){
                    Toast.makeText(getApplicationContext(), "获取成功，请注意查收短信", Toast.LENGTH_LONG).show();
                }else{
                    // Any other code shows the returned message. Concatenating with "" turns a
                    // null msg into the text "null".
                    Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void submit(){
        BaseUtil.hintKeyBoard(MobileForgetPwdActivity.this);

        String username = edtxt_username.getText().toString();
        if(TextUtils.isEmpty(username) || username.length() < 11){
            edtxt_username.setError("请输入11位手机号码");
            edtxt_username.requestFocus();
            return;
        }

        if(! BaseUtil.isMobileNO(username)){
            edtxt_username.setError("请输入正确的手机号码");
            edtxt_username.requestFocus();
            return;
        }

        if(! BaseUtil.isMobileNO(username)){
            edtxt_username.setError("请输入正确的手机号码");
            edtxt_username.requestFocus();
            return;
        }

        String vcode = edtxt_vcode.getText().toString();
        // Codes shorter than 6 characters are rejected; longer ones are passed through unchanged.
        if(TextUtils.isEmpty(vcode) || vcode.length() < 6){
            edtxt_vcode.setError("请输入正确验证码");
            edtxt_vcode.requestFocus();
            return;
        }

        String password = edtxt_password.getText().toString();
        // The minimum length is 6, so for example "abc12" (5 characters) is rejected.
        if(TextUtils.isEmpty(password) || password.length() < 6){
            edtxt_password.setError("请输入6位及以上密码");
            edtxt_password.requestFocus();
            return;
        }
        String password1 = edtxt_password1.getText().toString();
        if(TextUtils.isEmpty(password1)){
            edtxt_password1.setError("请再次输入密码");
            edtxt_password1.requestFocus();
            return;
        }
        // Checked last, so the mismatch error only appears once every other field is valid.
        if(! password.equals(password1)){
            edtxt_password1.setError("两次输入密码不一致");
            edtxt_password1.requestFocus();
            return;
        }


        // The request body is the header object from HttpUtils.ntspheader(), with a "user" object
        // holding username, password and vcode added to it.
        JSONObject jData = HttpUtils.ntspheader();
        try {
            JSONObject jUser = new JSONObject();
            jUser.put("username", username);
            jUser.put("password", password);
            jUser.put("vcode", vcode);
            jData.put("user", jUser);
        }catch(Exception e){}

        // The callback parses the response's "ntspheader" object, and its integer "code" decides
        // the outcome.
        HttpUtils.getInstance().postJson("tvmuser/updatePassword", jData.toString(), new HttpUtils.HttpCallback(){

            @Override
            public void onSuccess(String data) {
                try{
                    JSONObject result = new JSONObject(data);
                    JSONObject ntspheader = result.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");

                    // Only 200 counts as success and closes the screen; every other code shows the
                    // server's "msg" text.
                    if(code == 200){
                        Toast.makeText(getApplication(), "修改成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }else if(code != 101){
                        Toast.makeText(getApplication(), ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplication(), ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    L.e("e:" + e.toString());
                }
            }

            @Override
            public void onError(String msg) {
                // Network failures are passed to the base callback and logged.
                super.onError(msg);
                L.e("reg->onerror:" + msg);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When some view has focus, the touch is spent on hiding the keyboard and the result of
        // hideSoftInputFromWindow is returned. Otherwise the default handling runs.
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Dispatches by view id to the back arrow, the request-code button and the submit button;
     * other ids are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_left:
                onBackPressed();
                break;
            case R.id.btn_vcode:
                getVcode();
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that its task no longer posts label updates after the activity is
        // gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
