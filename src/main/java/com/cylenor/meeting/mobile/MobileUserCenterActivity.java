/*
 * Shows the signed-in user's "我的" page. onCreate reads the user from the application singleton; if
 * none is signed in, it shows a toast, opens the login screen and finishes. Otherwise it fills the
 * username once, and refresh, run on each onStart, redraws name and avatar from the held user
 * object.
 */
package com.cylenor.meeting.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.SettingActivity;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.util.ImageUtil;

public class MobileUserCenterActivity extends BaseActivity {
	TitleView titleView;
	private User user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_user_center);

		titleView = findViewById(R.id.titleView);
		titleView.setTitle("我的");
		
		user = MyApplication.getInstance().getSignedInUser();
		if(user==null){
			Toast.makeText(getApplication(), "读取用户信息失败", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, MobileLoginActivity.class));
			finish();
			return;
		}
		TextView txt_username = findViewById(R.id.txt_username);
		txt_username.setText(user.username + "");
	}

	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

	/**
	 * Reads the user captured in onCreate without a null check; this works because onCreate
	 * finishes the activity, before onStart, whenever no user is signed in.
	 */
	public void refresh() {
		//姓名
		TextView txt_name = findViewById(R.id.txt_name);
		txt_name.setText(user.name + "");
		//头像
		try {
			String head = user.header;
			if(!TextUtils.isEmpty(head)){
				ImageView img_head = findViewById(R.id.img_head);
				img_head.setImageBitmap(ImageUtil.getInstance().getOvalBitmap(head));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes taps by view id: tabbar1 closes this page and returns to the screen below it, while
	 * the other ids open the setting, account and about screens on top.
	 */
	public void onClick(View view) {
		Intent intent;
		switch(view.getId()){
		case R.id.tabbar1: finish(); break;
		case R.id.layout_meetsetting:
			intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_userinfo:
			intent = new Intent(this, MobileAccountSettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_about:
			intent = new Intent(this, MobileAboutActivity.class);
			startActivity(intent);
			break;
		}
	}
}
