/*
 * Brings the user into a meeting. It reads a serialized Meeting from the intent extra "meeting"
 * and publishes it as SDKApplication.room. It then checks the audio, storage, keyguard and camera
 * permissions, logs in to QCSDK on a background thread and calls the meeting code. Progress
 * arrives as sticky LoginEvents handled on the main thread. A logon success places the call, and
 * an answer opens Meeting_BaseActivity with the same Meeting. A failure, a timeout or an offline
 * meeting shows a toast and runs endEntry. The field now only times each step for the logs.
 */
package com.cylenor.meetingsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.sdk.NetCmdUtil;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.LoginEvent;
import com.cylenor.sdk.event.SystemEvent;
import com.cylenor.util.ImageUtil;
import com.cylenor.util.L;
import com.cylenor.util.NewToast;
import com.cylenor.util.SystemAlertDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MeetingSDKActivity extends Activity {
	/**
	 * Sent as the password on every login.
	 */
	static final String passWord = "PASSWORD_PLACEHOLDER";

	private Meeting room = null;
	long now = 0;

	static final String[] PERMISSIONS = new String[]{
			android.Manifest.permission.RECORD_AUDIO,
			android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.DISABLE_KEYGUARD,
			android.Manifest.permission.CAMERA
	};

	/**
	 * Collects only the permissions not yet granted. If none are missing it logs in straight away;
	 * otherwise the request with code 123 ends in onRequestPermissionsResult.
	 */
	private void initPermission() {
		L.i("MeetingSDKActivity initPermission----");
		ArrayList<String> toApplyList = new ArrayList<String>();
		for (String perm : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				// 进入到这里代表没有权限.
				toApplyList.add(perm);
				L.i("-:"+perm);
			}else{
				L.i("+:"+perm);
			}
		}
		String tmpList[] = new String[toApplyList.size()];
		if (!toApplyList.isEmpty()) {
			ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
		} else {
			L.i("MeetingSDKActivity initPermission----login");
			login();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		L.i("MeetingSDKActivity onRequestPermissionsResult----");
		ArrayList<String> toApplyList = new ArrayList<String>();
		for (String perm : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				// 进入到这里代表没有权限.
				toApplyList.add(perm);
				L.i("-:"+perm);
			}else{
				L.i("+:"+perm);
			}
		}
		if (!toApplyList.isEmpty()) {
			Toast.makeText(getApplication(), "请设置摄像头和录音权限", Toast.LENGTH_SHORT).show();
			endEntry();
		}else{
			L.i("MeetingSDKActivity onRequestPermissionsResult----login");
			login();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is fixed before super.onCreate: landscape when isFishBox is set, portrait
		// otherwise.
		if(SDKApplication.getInstance().isFishBox) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		room = (Meeting) getIntent().getSerializableExtra("meeting");
		// Published before the permission check, so other screens such as AtUserListActivity see
		// the current meeting.
		SDKApplication.getInstance().room = room;

		L.e("MeetingSDKActivity onCreate---- room is null="+(SDKApplication.getInstance().room == null));

		if(room != null){
			initPermission();
			L.i("MeetingSDKActivity->onCreate->uid:" + room.uid + " roomid:" + room.meetingCode
					+ "  autoConnection:" + room.autoConnection);
		}else {
			Toast.makeText(getApplication(), "用户ID或会议ID不正确", Toast.LENGTH_SHORT).show();
			finish();
		}
		L.i("MeetingSDKActivity onResume [3]");
		// LoginEvents are posted sticky, so one posted by the login thread before this
		// registration is still delivered when registering.
		EventBus.getDefault().register(this);
	}

	/**
	 * A failed entry leaves neither its meeting nor its native session behind, so that a later
	 * entry starts afresh, with its own server address.
	 */
	private void endEntry() {
		// Clears room first. The SDK is destroyed only when getInstance returns non-null, and then
		// the activity finishes.
		SDKApplication.getInstance().room = null;
		QCSDK sdk = QCSDK.getInstance(SDKApplication.getInstance());
		if (sdk != null) {
			sdk.destroy();
		}
		finish();
	}

	/**
	 * synchronized covers only starting the thread. Each call starts a new login thread.
	 */
	private synchronized void login(){
		L.i("MeetingSDKActivity login----");
		new Thread(){
			@Override
			public void run() {
				super.run();
				SDKApplication.getInstance();
				L.i("MeetingSDKActivity login----" + "run--:: isFBox=");
				L.e("host:" + room.host + " port:" + room.port);
				// Creates the SDK with a 640x480 NV21 frame format and the meeting's host and
				// port. An empty parsingAddress is passed as null.
				QCSDK.createInstance(SDKApplication.getInstance(),640,480,ImageFormat.NV21, room.host,room.port, TextUtils.isEmpty(room.parsingAddress)?null:room.parsingAddress);
				try{

					// Boolean options are sent as 1 or 0, except is_vip_room, which gets
					// vipMeeting unchanged. The maximum video size is 800x600 and room_type is 1.
					JSONObject json = new JSONObject();
					json.put("is_auto_connect", room.autoConnection?1:0);
					json.put("is_live", room.pushFlow?1:0);
					json.put("pushAddress", ""+room.pushAddress);
					json.put("is_record",room.traces?1:0);//是否录制
					json.put("max_video_w", 800);//最大视频帧宽度
					json.put("max_video_h", 600);//最大视频帧高度
					json.put("is_lock_whiteborad",room.lockBoard?1:0);//是否锁定白板
					json.put("room_type",1);//房间类型
					json.put("is_vip_room",room.vipMeeting);

					L.i(" base64:" + room.upic + " uname:" + room.uname.trim().getBytes("GBK").length);
					// upic holds a Base64 head picture that is converted to YUV bytes and passed
					// as the last login argument.
					byte[] head = ImageUtil.getInstance().getYuvByBase64(room.upic);
					L.i(" head:" + head);

					L.e("-----------" + new String(room.uname.trim().getBytes("GBK"),"GBK") + "---------------login->isLive:" + !room.isWatch + " json:" + json.toString() + " head:" + head);

					// The uid is zero-padded to 11 digits, so 42 becomes 00000000042. The trimmed
					// name is sent as GBK bytes, and the fourth argument is true unless the user
					// only watches.
					QCSDK.getInstance(SDKApplication.getInstance()).login(String.format("%011d",room.uid), passWord,room.uname.trim().getBytes("GBK"),!room.isWatch,json.toString(),head);

					now = System.currentTimeMillis();
				}catch(Exception e){
					L.e("Exception:"+e.toString());
					e.printStackTrace();
					EventBus.getDefault().postSticky(new LoginEvent(LoginEvent.CMD_LogonFail));
				}
			}
		}.start();

	}

	@Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
	public void onLoginEventBus(LoginEvent event) {
		if(event != null){
			L.i("onSystemEventBus------->type:" + event.type);
			// Each handled event is removed from the sticky store, so it is not delivered again on
			// a later registration.
			EventBus.getDefault().removeStickyEvent(event);
			switch (event.type){
				case LoginEvent.CMD_LogonSuccess://登录成功
					L.i("onSystemEventBus->登录成功---------->dif:" + (System.currentTimeMillis() - now));
					// Success calls the meeting code and restarts the timer used for the answer
					// log.
					QCSDK.getInstance(SDKApplication.getInstance()).call(room.meetingCode);
					now = System.currentTimeMillis();
					break;
				case LoginEvent.CMD_LogonFail://登录失败
					NewToast.makeText(MeetingSDKActivity.this, "登录互动直播失败", Toast.LENGTH_SHORT).show();
					endEntry();
					break;
				case NetCmdUtil.CMD_CalledNotOnline://互动直播结束
					NewToast.makeText(MeetingSDKActivity.this, "直播已结束", Toast.LENGTH_SHORT).show();
					endEntry();
					break;
				case LoginEvent.CMD_CallTimeOut://进入互动直播超时
					NewToast.makeText(MeetingSDKActivity.this, "进入互动直播超时", Toast.LENGTH_SHORT).show();
					endEntry();
					break;
				case LoginEvent.CMD_CalledAnswer://已连接互动直播
					L.e("MeetingSDKActivity----------onSystemEventBus----------------CMD_CalledAnswer---------dif:"+(System.currentTimeMillis() - now));
					// Hands the same Meeting on to Meeting_BaseActivity, then closes this loading
					// screen without a transition animation.
					Intent intent = new Intent(this, Meeting_BaseActivity.class);
					intent.putExtra("meeting", room);
					startActivity(intent);
					finish();
					overridePendingTransition(0,0);
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leftover sticky SystemEvent and LoginEvent objects are cleared so they do not reach the
		// next subscriber.
		EventBus.getDefault().removeStickyEvent(SystemEvent.class);
		EventBus.getDefault().removeStickyEvent(LoginEvent.class);
		EventBus.getDefault().unregister(this);
		L.e("MeetingSDKActivity--------------------------onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SystemAlertDialog.exit();
	}
}
