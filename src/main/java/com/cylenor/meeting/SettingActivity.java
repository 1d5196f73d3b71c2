/*
 * Meeting settings screen: each control is filled from the stored ConfigUtil value, and every
 * change the user makes is written straight back, with no separate save step.
 */
package com.cylenor.meeting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.cylenor.meeting.mobile.BaseActivity;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.sdk.event.MicEvent;
import com.cylenor.util.ConfigUtil;

/**
 * Meeting settings: whiteboard lock, automatic connection as host and as participant, whether
 * the meeting toolbar stays shown, and which sound a shared screen sends.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TitleView titleView = findViewById(R.id.titleView);
        titleView.setTitle("会议设置");
        // The back arrow only finishes the screen, since each setting is already saved as it
        // changes.
        titleView.setTitleLeftImg(R.drawable.ic_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ConfigUtil config = ConfigUtil.getInstance();
        bind(R.id.cbx_lockboard, config.isLockBoard(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setLockBoard(isChecked);
            }
        });
        bind(R.id.cbx_auto_host, config.isAutoConnection_host(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setAutoConnection_host(isChecked);
            }
        });
        bind(R.id.cbx_auto_watch, config.isAutoConnection_watch(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setAutoConnection_watch(isChecked);
            }
        });
        bind(R.id.cbx_close_toolbar, config.isCloseToolbar(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setCloseToolbar(isChecked);
            }
        });

        RadioGroup group = findViewById(R.id.group_micinput);
        // Any stored value other than INPUT_MIC shows the second button checked.
        group.check(config.getMicinput() == MicEvent.INPUT_MIC ? R.id.rb_mic : R.id.rb_both);
        // Attached after check, so setting the initial state does not write it back; any button
        // other than rb_mic stores INPUT_BOTH.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                config.setMicinput(checkedId == R.id.rb_mic ? MicEvent.INPUT_MIC : MicEvent.INPUT_BOTH);
            }
        });
    }

    /**
     * Sets the stored state before attaching the listener, so filling in the box fires no write;
     * each listener then saves one flag in ConfigUtil.
     */
    private void bind(int id, boolean value, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = findViewById(id);
        box.setChecked(value);
        box.setOnCheckedChangeListener(listener);
    }
}
