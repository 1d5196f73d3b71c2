/*
 * Shows a dismissible prompt when a participant asks to speak or to share their screen, with one
 * button that grants the request through QCSDK. onApplyEventBus fills the avatar, title and button
 * from an ApplyEvent, remembers the requester in applyUser and shows the view. The matching OFF
 * events hide the prompt only when they name that same user. setVisibility and closeInfoHandler
 * make each showing expire: becoming visible arms a 20 second message that hides the view, and
 * every visibility change cancels any pending one first.
 */
package com.cylenor.meetingsdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.ApplyEvent;
import com.cylenor.util.ImageUtil;
import com.cylenor.util.L;

/**
 * 发言及共享屏幕申请提示控件
 */
public class ApplyView extends RelativeLayout {

    private Context context;

    private ImageView img_pic;
    private TextView txt_title;
    private TextView txt_operate;
    /**
     * Requester of the prompt currently shown. Each ON event replaces it, even with null, and OFF
     * events are matched against its id.
     */
    private Users applyUser;

    public ApplyView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ApplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ApplyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Inflates the layout into this view and wires the close icon. Each constructor stores context
     * before calling this, because the inflater is looked up through it.
     */
    private void init() {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_apply_view, this, true);
        txt_title = findViewById(R.id.txt_title);
        txt_operate = findViewById(R.id.txt_operate);
        img_pic = findViewById(R.id.img_pic);

        // The close icon goes through the overridden setVisibility, so closing early also cancels
        // the pending auto-hide.
        findViewById(R.id.img_x).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each change first drops any queued hide message. Only VISIBLE arms a new one, for 20 * 1000
     * = 20000 ms, so hiding the view by any route stops the timer.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        closeInfoHandler.removeMessages(0);
        if (visibility == View.VISIBLE) {
            closeInfoHandler.sendEmptyMessageDelayed(0, 20*1000);
        }
    }


    /**
     * Hides the view through setVisibility when a delayed message arrives. The no-argument Handler
     * binds to the looper of the thread that creates the view.
     */
    @SuppressLint("HandlerLeak")
    Handler closeInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setVisibility(View.GONE);
        }
    };

    /**
     * Null events and types not listed below do nothing.
     */
    public void onApplyEventBus(final ApplyEvent event) {
        if (event != null) {
            L.i("ApplyView->onApplyEventBus------->type:" + event.type);
            switch (event.type) {
                case ApplyEvent.APPLY_VIDEO_ON: // 申请发言
                    // applyUser is overwritten before the null check, so an event without users
                    // clears the remembered requester and leaves the view as it was.
                    applyUser = event.users;
                    if (applyUser == null) return;
                    try {
                        // The avatar is decoded at 40 x 40 from the user's I420 head picture data.
                        // A null bitmap falls back to ic_head, while an exception leaves the
                        // previous image in place.
                        Bitmap bitmap = ImageUtil.getInstance().getBitmapByI420(context, applyUser.headPicData, 40, 40);
                        if (bitmap != null) {
                            img_pic.setImageBitmap(bitmap);
                        } else {
                            img_pic.setImageResource(R.drawable.ic_head);
                        }
                    } catch (Exception e) {
                    }

                    txt_title.setText(event.users.name + " \u7533\u8bf7\u53d1\u8a00");
                    txt_operate.setText("\u5141\u8bb8\u53d1\u8a00");
                    setVisibility(View.VISIBLE);
                    closeInfoHandler.sendEmptyMessageDelayed(0, 20 * 1000);
                    // Each event sets a new listener that replaces the old one, so the button
                    // grants the user captured from this event. It calls authorizeVideo with true
                    // and then hides the prompt.
                    txt_operate.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QCSDK.getInstance(SDKApplication.getInstance()).authorizeVideo(event.users.id, true);
                            setVisibility(View.GONE);
                        }
                    });
                    break;
                case ApplyEvent.APPLY_VIDEO_OFF:
                case ApplyEvent.APPLY_DESK_OFF:
                    // Hides only when the OFF event carries the same user id as the shown prompt,
                    // so a stop from another user leaves this prompt up. Either OFF type can hide
                    // either kind of prompt.
                    if (applyUser != null && event.users != null && applyUser.id == event.users.id) {
                        setVisibility(View.GONE);
                    }
                    break;
                case ApplyEvent.APPLY_DESK_ON: // 申请共享屏幕
                    // Same flow as the speaking request, but no avatar is decoded, so img_pic
                    // keeps whatever image it last showed.
                    applyUser = event.users;
                    if (applyUser == null) return;
                    txt_title.setText(event.users.name + " \u7533\u8bf7\u5171\u4eab\u5c4f\u5e55");
                    txt_operate.setText("\u5141\u8bb8\u5171\u4eab\u5c4f\u5e55");
                    setVisibility(View.VISIBLE);
                    L.i("onApplyEventBus------->type:" + event.type);
                    closeInfoHandler.sendEmptyMessageDelayed(0, 20 * 1000);
                    txt_operate.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The toast and authorizeDesk both name the captured event's user.
                            Toast.makeText(context, "\u5df2\u5141\u8bb8 " + event.users.name + " \u5171\u4eab\u5c4f\u5e55", Toast.LENGTH_LONG).show();
                            QCSDK.getInstance(SDKApplication.getInstance()).authorizeDesk(event.users.id);
                            setVisibility(View.GONE);
                        }
                    });
                    break;
            }
        }
    }
}
