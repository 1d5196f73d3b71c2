/*
 * Shows one meeting participant's name with a remove action, and closes itself when a screen-share
 * or microphone permission event arrives. onCreate takes the user passed as the "user" extra,
 * looks it up again in SDKApplication by id, and closes with an offline toast if either is
 * missing. Tapping the remove row asks QCSDK to kick the user out and closes the screen. Both
 * event handlers are sticky EventBus subscribers on the main thread, so an event posted earlier is
 * delivered as soon as onCreate registers and can close the screen at once.
 */
package com.cylenor.meetingsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.ApplyEvent;
import com.cylenor.sdk.event.DesktopAuthorizeEvent;
import com.cylenor.util.L;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserListMoreActivity extends Activity {
	private TextView txt_title;
	
	private LinearLayout layout_userlist_more_remove;
	private ImageView img_pic;
	
	private Users user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list_more);
		this.txt_title=this.findViewById(R.id.txt_title);
		this.layout_userlist_more_remove=this.findViewById(R.id.layout_userlist_more_remove);
		this.img_pic=this.findViewById(R.id.img_pic);
		
		// The serialized extra is used only for its id; the copy from getUser replaces it, so the
		// name shown is the current one.
		user=(Users)this.getIntent().getSerializableExtra("user");
		
		if(user==null){
			// The toast text says this user is offline.
			Toast.makeText(this.getApplication(), "此用户已下线", Toast.LENGTH_SHORT).show();
			this.finish();
			EventBus.getDefault().register(this);
			return;
		}
		
		user=SDKApplication.getInstance().getUser(null, this.user.id, null);
		
		if(user==null){
			Toast.makeText(this.getApplication(), "此用户已下线", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		
		
		
		this.txt_title.setText(user.name);
		
		layout_userlist_more_remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QCSDK.getInstance(SDKApplication.getInstance()).kickOffUser(user.id);
				UserListMoreActivity.this.finish();
			}
		});
		
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Looks up the user named by the event's routerId, id and number, who need not be the user
	 * shown here, and closes with an "allowed to share screen" toast; an unknown user is ignored.
	 */
	@Subscribe(sticky  = true,threadMode = ThreadMode.MAIN)
	public void onDesktopAuthorizeEventBus(DesktopAuthorizeEvent event){
		if(event!=null){
			Users u=SDKApplication.getInstance().getUser(event.routerId,event.id,event.number);
			if(u==null)
				return;
			Toast.makeText(getApplication(), "已允许 "+u.name +" 共享屏幕", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * Only APPLY_MIC_ON and APPLY_MIC_OFF close the screen, each with a toast naming the event's
	 * user; events without users, or of other types, do nothing.
	 */
	@Subscribe(sticky  = true,threadMode = ThreadMode.MAIN)
	public void onApplyEventBus(ApplyEvent event){
		if(event==null)
			return;
		if(event.users!=null){
			L.i("UserListMoreActivity->onApplyEventBus------->type:"+event.type+" room.uid:"+SDKApplication.getInstance().room.uid+" uid:"+event.users.id+" line_state"+event.users.line_state+" desk_state:"+event.users.desk_state+" mic_state:"+event.users.mic_state);
			switch (event.type) {
				case ApplyEvent.APPLY_MIC_ON:{//允许说话
					Toast.makeText(this.getApplication(), "已允许 "+event.users.name +" 发送语音", Toast.LENGTH_LONG).show();
					this.finish();
					break;
				}
				case ApplyEvent.APPLY_MIC_OFF:{//禁止说话
					Toast.makeText(this.getApplication(), "已禁止 "+event.users.name +" 发送语音", Toast.LENGTH_LONG).show();
					this.finish();
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Passing 0, 0 turns off the closing animation.
	 */
	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters to match the registration in onCreate, so events stop reaching a destroyed
		// activity.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Closes the screen when the view with id img_userlist_more_x is clicked; other views are
	 * ignored.
	 */
	public void onClick(View v){
		if (v.getId() == R.id.img_userlist_more_x) {
			this.finish();
		}
	}
}
