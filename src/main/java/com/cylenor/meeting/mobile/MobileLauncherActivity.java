/*
 * Start screen whose onClick opens the login, registration or join-meeting screen according to the
 * tapped view's id.
 */
package com.cylenor.meeting.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cylenor.meeting.R;

public class MobileLauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_launcher);
    }

    /**
     * Each tap starts a new activity and leaves this one on the back stack; unknown ids do
     * nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                startActivity(new Intent(this, MobileLoginActivity.class));
                break;
            case R.id.btn_reg:
                startActivity(new Intent(this, MobileRegisterActivity.class));
                break;
            case R.id.btn_join:
                startActivity(new Intent(this, MobileJoinActivity.class));
                break;
        }
    }
}
