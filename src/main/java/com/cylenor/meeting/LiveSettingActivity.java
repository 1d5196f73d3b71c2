/*
 * Dialog-style screen that offers two toggles, browser viewing and cloud recording, and returns
 * the user's choices to the caller. The caller's isPush and isRecord extras decide whether each
 * toggle can be used at all; a toggle without permission is greyed out and relabelled. Each
 * toggle's on/off state is kept as the tag on its row view, and submit reads those tags back into
 * the result, passing mediaType through unchanged.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LiveSettingActivity extends Activity {
    private boolean isPush = false;
    private boolean isRecord = false;

    private LinearLayout layout_check_1;
    private LinearLayout layout_check_2;
    private ImageView img_check_1;
    private ImageView img_check_2;
    private TextView txt_check_1;
    private TextView txt_check_2;
    /**
     * Copied from the starting intent, defaulting to 0, and returned as-is by submit.
     */
    private int mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_setting);
        layout_check_1 = findViewById(R.id.layout_check_1);
        layout_check_2 = findViewById(R.id.layout_check_2);
        img_check_1 = findViewById(R.id.img_check_1);
        img_check_2 = findViewById(R.id.img_check_2);
        txt_check_1 = findViewById(R.id.txt_check_1);
        txt_check_2 = findViewById(R.id.txt_check_2);
        isPush = getIntent().getBooleanExtra("isPush", false);
        isRecord = getIntent().getBooleanExtra("isRecord", false);
        mediaType = getIntent().getIntExtra("mediaType", 0);

        TextView txt_title = findViewById(R.id.txt_title);
        txt_title.setText(getResources().getString(R.string.app_name) + "提示");

        findViewById(R.id.layout_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A permitted row starts unchecked; each click flips its tag between 1 and null and shows
        // or clears the check image.
        if (isPush) {
            layout_check_1.setEnabled(true);
            layout_check_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        v.setTag(1);
                        img_check_1.setImageResource(R.drawable.ic_check_true);
                    } else {
                        v.setTag(null);
                        img_check_1.setImageResource(0);
                    }
                }
            });
        } else {
            // Without permission the row gets no click listener, so its tag stays null and submit
            // reports false.
            layout_check_1.setEnabled(false);
            img_check_1.setBackgroundResource(R.drawable.selector_live_setting_btn_no);
            txt_check_1.setText("无浏览器观看权限");
            txt_check_1.setTextColor(0xFF858585);
        }

        // Same toggle scheme as the first row, driven by the isRecord extra.
        if (isRecord) {
            layout_check_2.setEnabled(true);
            layout_check_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        v.setTag(1);
                        img_check_2.setImageResource(R.drawable.ic_check_true);
                    } else {
                        v.setTag(null);
                        img_check_2.setImageResource(0);
                    }
                }
            });
        } else {
            layout_check_2.setEnabled(false);
            img_check_2.setBackgroundResource(R.drawable.selector_live_setting_btn_no);
            txt_check_2.setText("无云端录像权限");
            txt_check_2.setTextColor(0xFF858585);
        }

        findViewById(R.id.txt_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * A non-null tag means checked, so a disabled row, or one clicked an even number of times,
     * yields false. The result is RESULT_OK; closing through layout_x finishes without setting any
     * result.
     */
    public void submit() {
        Intent intent = new Intent();
        intent.putExtra("isPush", layout_check_1.getTag() != null);
        intent.putExtra("isRecord", layout_check_2.getTag() != null);
        intent.putExtra("mediaType", mediaType);
        setResult(RESULT_OK, intent);
        finish();
    }
}
