/*
 * Shared base activity: it makes the status bar translucent and switches it to the light style
 * before AppCompatActivity.onCreate runs, for each subclass that calls super.onCreate.
 */
package com.cylenor.meeting.mobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenor.meeting.statusBar.StatusBarCompat;
import com.cylenor.meeting.util.TitleView;

public class BaseActivity extends AppCompatActivity {


    private TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarCompat.translucentStatusBar(this, true);//半透明
        StatusBarCompat.changeToLightStatusBar(this);
        super.onCreate(savedInstanceState);
    }

}
