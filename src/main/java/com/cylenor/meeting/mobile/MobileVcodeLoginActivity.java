/*
 * Logs a user in with a phone number and an SMS verification code. getVcode validates the number,
 * locks the request button behind a 60-step countdown on a Timer and asks the server for a code.
 * submit validates the number and code, shows a blocking LoadDialog and calls Api.login, moving to
 * MainActivity on success. The shared loadDialog and timer fields are replaced on each use and
 * released in onDestroy.
 */
package com.cylenor.meeting.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cylenor.meeting.R;
import com.cylenor.meeting.api.Api;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.LoadDialog;

import java.util.Timer;
import java.util.TimerTask;

public class MobileVcodeLoginActivity extends BaseActivity {
	private Timer timer;
	private Button btn_vcode;
	private EditText edtxt_username,edtxt_vcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_vcode_login);
		
		edtxt_username = findViewById(R.id.edtxt_username);
		edtxt_vcode = findViewById(R.id.edtxt_vcode);
		btn_vcode = findViewById(R.id.btn_vcode);
	}
	
	private void submit(){
		final String username = edtxt_username.getText().toString();
		// The length check runs first, so short input gets the 11-digit message;
		// BaseUtil.isMobileNO then rejects longer strings whose pattern it does not accept.
		if(TextUtils.isEmpty(username) || username.length()<11){
			edtxt_username.setError("请输入11位手机号码");
			edtxt_username.requestFocus();
			return;
		}
		if(!BaseUtil.isMobileNO(username)){
			edtxt_username.setError("请输入正确的手机号码");
			edtxt_username.requestFocus();
			return;
		}
		if(!BaseUtil.isMobileNO(username)){
			edtxt_username.setError("请输入正确的手机号码");
			edtxt_username.requestFocus();
			return;
		}
		final String vcode = edtxt_vcode.getText().toString();
		// Only requires at least six characters; whether the code is right is decided by the
		// server's reply.
		if(TextUtils.isEmpty(vcode) || vcode.length()<6){
			edtxt_vcode.setError("请输入正确验证码");
			edtxt_vcode.requestFocus();
			return;
		}
		if(loadDialog != null){
			loadDialog.dismiss();
		}
		// Not cancelable, so the user cannot act again until the login callback dismisses it.
		loadDialog = new LoadDialog(this).setTitle("正在登录").setCancelable(false);
		// The password argument is null, so the verification code is the only credential sent.
		Api.login(username, null, vcode, new Api.Callback(){
			@Override
			public void onCallback(int code, String msg) {
				if(loadDialog != null){
					loadDialog.dismiss();
				}
				if (code == 0) {
					Toast.makeText(getApplication(), "登录成功", Toast.LENGTH_SHORT).show();
					// CLEAR_TOP drops any screens above an existing MainActivity, and finishing
					// here keeps Back from returning to this login screen.
					Intent intent = new Intent(MobileVcodeLoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(intent);
					finish();
				}else if(code==103||code==105){
					Toast.makeText(getApplication(), "验证码错误", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplication(), ""+msg, Toast.LENGTH_SHORT).show();
				}
			}					
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loadDialog != null){
			loadDialog.dismiss();
		}
		// Cancelling stops timer ticks that would otherwise keep updating the button after the
		// activity is gone.
		if(timer != null){
			timer.cancel();
		}
	}
	LoadDialog loadDialog;
	//获取验证码
	private void getVcode(){
		final String username = edtxt_username.getText().toString();
		if(TextUtils.isEmpty(username)||username.length()<11){
			edtxt_username.setError("请输入11位手机号码");
			return;
		}
		if(!BaseUtil.isMobileNO(username)){
			edtxt_username.setError("请输入正确的手机号码");
			return;
		}
		
		// The button is locked and the countdown starts before the server replies, so it stays
		// locked for the whole countdown even if the request fails.
		btn_vcode.setEnabled(false);
		btn_vcode.setTextColor(Color.GRAY);
		// Cancelling any earlier timer keeps two tasks from decrementing countdown at the same
		// time.
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		// Runs at once and then every 1000 ms on the Timer's thread; only the decrement happens
		// there, and view changes go through runOnUiThread. Trace: the first tick shows 59, and
		// the 60th tick, about 59 s later, reaches 0. At that point the UI branch restores the
		// button, cancels the timer and resets countdown to 60 for the next request.
		timer.schedule(new TimerTask() {
		@Override
		public void run() {
			countdown--;
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(countdown>0){
					btn_vcode.setText(countdown+"秒 后可重新获取");
				}else{
					btn_vcode.setText("获取验证码");
					timer.cancel();
					timer = null;
					countdown = 60;
					btn_vcode.setEnabled(true);
					btn_vcode.setTextColor(0xFF1890FF);
				}	
			}
		});
			}
		}, 0, 1000);
		Api.getVcode(username,1,new Api.Callback() {
			@Override
			public void onCallback(int code, String msg) {
				if(code==0){
					Toast.makeText(getApplicationContext(), "获取成功，请注意查收短信", Toast.LENGTH_LONG).show();
				}else if(code==103){
					new AlertDialog.Builder(MobileVcodeLoginActivity.this)
					.setTitle("提示")
					.setMessage("账号尚未注册")
					.setPositiveButton("去注册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(MobileVcodeLoginActivity.this, MobileRegisterActivity.class);
							intent.putExtra("username", username);
							startActivity(intent);
							finish();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
				}else{
					Toast.makeText(getApplicationContext(), ""+msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	/**
	 * Seconds left, shown on btn_vcode; it is decremented on the timer thread and reset to 60 on
	 * the UI thread once it reaches 0.
	 */
	int countdown = 60;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		// The register and password-login screens replace this one through finish(), while the
		// more screen opens on top.
		case R.id.txt_title_reg: 
			Intent intent = new Intent(this, MobileRegisterActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_vcode: getVcode(); break; //获取验证码
		case R.id.btn_submit: submit(); break; //登录
		case R.id.txt_login: 
			intent = new Intent(this, MobileLoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.layout_more: startActivity(new Intent(this, MobileMoreActivity.class)); break;
		}
	}
}
