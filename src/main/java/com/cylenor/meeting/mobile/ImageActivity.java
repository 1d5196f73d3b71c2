/*
 * Shows the signed-in user's avatar full-screen in a PhotoView. The "修改" title action starts
 * ImageChoiceActivity for a result. When that flow returns RESULT_OK, the avatar is decoded again
 * from the updated user record. Without a signed-in user, the screen opens MobileLoginActivity and
 * closes.
 */
package com.cylenor.meeting.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.TitleView;
import com.cylenor.util.ImageUtil;

public class ImageActivity extends BaseActivity {
    private PhotoView photo_view;
    private TitleView titleView;
    /**
     * Request code that onActivityResult matches to recognise the return of the avatar-change
     * flow.
     */
    private final int req_head = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        titleView = findViewById(R.id.titleView);
        titleView.setTitleLeftImg(R.drawable.ic_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setTitleRightText("修改", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ImageActivity.this, ImageChoiceActivity.class), req_head);
            }
        });

        photo_view = findViewById(R.id.photo_view);
        showHead();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("qf", "MobileAccountSettingsActivity->requestCode:" + requestCode + " resultCode:" + resultCode);
        // Any other result, such as a cancelled pick or crop, keeps the image already shown.
        if (resultCode == Activity.RESULT_OK && requestCode == req_head) {
            showHead();
        }
    }

    private void showHead() {
        User user = MyApplication.getInstance().getSignedInUser();
        if (user == null) {
            Toast.makeText(getApplication(), "读取用户信息失败", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MobileLoginActivity.class));
            finish();
            return;
        }
        try {
            // An empty header leaves the PhotoView unchanged; decoding goes through
            // ImageUtil.getOvalBitmap, and any exception from it is only printed.
            if (!TextUtils.isEmpty(user.header)) {
                if (photo_view != null) {
                    photo_view.setImageBitmap(ImageUtil.getInstance().getOvalBitmap(user.header));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
