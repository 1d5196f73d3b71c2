/*
 * Holds application-wide state for the meeting SDK, reached through a static instance that
 * onCreate points at the running application. That state is the current Meeting, the members map,
 * a video count and the authorisation and camera/audio flags, all public fields that other screens
 * read and write. On devices with isFishBox set, dongle connect and disconnect broadcasts become
 * sticky EshareEvents. getUser finds a member by router id, id or an 11-digit number.
 */
package com.cylenor.meetingsdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.event.EshareEvent;
import com.cylenor.util.L;
import com.cylenor.videomodule.VideoApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SDKApplication extends VideoApplication {
	private static SDKApplication instance;

	protected SDKApplication() {
	}

	/**
	 * Returns the instance set in onCreate and creates one only if none has been set yet.
	 */
	public static SDKApplication getInstance() {
		if (instance == null) {
			instance = new SDKApplication();
		}
		return instance;
	}

	public volatile Meeting room;
	public volatile HashMap<String, Users> userMap = new HashMap<>();
	public volatile int videoCount = 0;
	public Object LOCK_USER = new Object();

	public volatile boolean isVideoAuthorize = false;
	public volatile boolean isDeskAuthorize = false;

	public volatile boolean camera_sendBG = false;//发送背景图片
	public volatile boolean camera_Off = false;//关闭摄像头
	public volatile boolean audio_Off = false;//关闭音频

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so the getInstance calls below act on this running
		// application.
		instance = this;

		if(getInstance().isFishBox){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.ecloud.eairplay.action.DONGLE_CONNECTED");
			intentFilter.addAction("com.ecloud.eairplay.action.DONGLE_DISCONNECTED");
			// Sticky posts let a subscriber that registers later, such as ScreenSharingActivity,
			// still receive the last dongle state.
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					L.e("LoginActivity->onReceive->intent:"+intent);
					if("com.ecloud.eairplay.action.DONGLE_CONNECTED".equals(intent.getAction())){
						EventBus.getDefault().postSticky(new EshareEvent(EshareEvent.DONGLE_CONNECTED));
					}else if("com.ecloud.eairplay.action.DONGLE_DISCONNECTED".equals(intent.getAction())){
						EventBus.getDefault().postSticky(new EshareEvent(EshareEvent.DONGLE_DISCONNECT));
					}
				}
			}, intentFilter);
		}

		int pid = android.os.Process.myPid();
		final String processName = getProcessName(this,pid);
				L.i("SDKApplication->onCreate:"+getInstance().getPackageName()+" processName:"+processName
						+"\n"+Log.getStackTraceString(new Throwable()));
	}

	/**
	 * Scans members in map order and returns the first one matching a supplied key. routerId is
	 * tested first, then id, then number against the id zero-padded to 11 digits, so id 7 matches
	 * "00000000007". Null keys are skipped, and no match returns null.
	 */
	public synchronized Users getUser(Integer routerId,Integer id,String number) {
		Iterator<Map.Entry<String, Users>> iter = getInstance().userMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Users> entry = iter.next();
			Users users = entry.getValue();
			L.i("getUser--->id:" + users.id + " routerId:" + users.routerId+" name:"+users.name+" line_state:"+users.line_state+
					" desk_state:"+users.desk_state+" hashCode:"+users.hashCode());
			if(routerId != null && users.routerId == routerId){
				return users;
			}else if(id != null && users.id == id){
				return users;
			}else{
				L.i("getUser--->number:<"+number+"><"+String.format("%011d", users.id)+">");
				if(number != null && number.equals(String.format("%011d", users.id))){
					return users;
				}
			}
		}
		return null;
	}

	@Override
	public void onTerminate() {
		L.w("SDKApplication---onTerminate---------");
		super.onTerminate();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * Looks up the name of the process with this pid among running app processes. Returns null
	 * when that list is unavailable or holds no such pid.
	 */
	public static String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}
}
