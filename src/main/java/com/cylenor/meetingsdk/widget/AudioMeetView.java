/*
 * Audio-only meeting panel that shows the host name and topic, up to four current speakers with
 * avatars, and resize and hide animations. adjustSpeakerChange turns speaker ids into users
 * through SDKApplication and fills the child layouts tagged user_0 to user_3. Vertical drags
 * change the size in steps of 0.1 through zoomVideo, but only while not fullscreen. setFullscreen
 * animates between full size and 0.2 around the bottom-right corner, and its end listener commits
 * the scale. zoomVideo, setFullscreen and that listener all share the scale field.
 */
package com.cylenor.meetingsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.util.ImageUtil;
import com.cylenor.videomodule.util.L;

import java.util.Arrays;

/**
 * 语音会议画面控件
 */
public class AudioMeetView extends LinearLayout {

    private Context context;

    /**
     * name and title are read only once, in init. Only the three-argument constructor sets them
     * before that call, and later changes to them are not shown.
     */
    private String name;
    private String title;
    private TextView txt_name;
    private TextView txt_title;
    /**
     * Speaker container. It stays hidden until adjustSpeakerChange receives a non-empty id array.
     */
    private LinearLayout layout_speak;
    private LinearLayout layout_translate;
    private TextView txt_original;
    private TextView txt_translate;

    public AudioMeetView(Context context) {
        super(context, null);
        this.context = context;
        init();
    }

    public AudioMeetView(Context context, String name, String title) {
        super(context, null);
        this.context = context;
        this.name = name;
        this.title = title;
        init();
    }

    public AudioMeetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Inflates the layout, hides the speaker and translate sections, and writes the host and topic
     * labels from name and title as they stand now.
     */
    private void init() {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_audio_meeting, this, true);
        setFocusable(true);
        setEnabled(true);
        txt_name = findViewById(R.id.txt_name);
        txt_title = findViewById(R.id.txt_title);

        layout_speak = findViewById(R.id.layout_speak);
        layout_translate = findViewById(R.id.layout_translate);
        txt_original = findViewById(R.id.txt_original);
        txt_translate = findViewById(R.id.txt_translate);

        layout_speak.setVisibility(View.GONE);
        layout_translate.setVisibility(View.GONE);
        txt_name.setText("\u4e3b\u6301\u4eba:" + name);
        txt_title.setText("\u4f1a\u8bae\u4e3b\u9898:" + title);
    }

    public void initData(String name, String title) {
    }

    /**
     * Refreshes the four speaker slots. Slot i shows the name and avatar of the i-th id's user,
     * and slots past the end of the array, or whose user is not found, are hidden. Example: ids
     * {7, 9} show slots 0 and 1 and hide slots 2 and 3, and any ids beyond the fourth are ignored.
     * A null or empty array hides the whole speaker area instead.
     */
    public void adjustSpeakerChange(int[] curSpeakerIds) {
        L.i("AudioMeetView->adjustSpeakerChange->curSpeakerIds:" + Arrays.asList(curSpeakerIds));
        if (curSpeakerIds != null && curSpeakerIds.length != 0) {
            layout_speak.setVisibility(View.VISIBLE);
            for (int i = 0; i < 4; i++) {
                // Slots are found by tag, so the layout must tag them user_0 to user_3. A slot
                // whose tag is missing is skipped and keeps its previous state.
                final LinearLayout layout = findViewWithTag("user_" + i);
                L.i("AudioMeetView->adjustSpeakerChange->findViewWithTag:"+ i + " layout is null=" + (layout == null));
                if (layout != null) {
                    if (i < curSpeakerIds.length) {
                        final Users users = SDKApplication.getInstance().getUser(curSpeakerIds[i], null, null);
                        L.i("AudioMeetView->adjustSpeakerChange->findUser:"+ curSpeakerIds[i] + " user is null=" + (users == null));
                        if (users != null) {
                            L.i("AudioMeetView->adjustSpeakerChange->i:" + i + " head.length=" + (users.headPicData == null ? 0 : users.headPicData.length));
                            // Each slot layout must hold its ImageView at child 0 and its TextView
                            // at child 1, or these casts throw.
                            ImageView img = (ImageView)layout.getChildAt(0);
                            TextView txt = (TextView)layout.getChildAt(1);
                            txt.setText(users.name + "");
							try {
                                // An empty picture, a failed decode or an exception during
                                // decoding all fall back to ic_head.
                                if (users.headPicData == null || users.headPicData.length < 1) {
                                    img.setImageBitmap(null);
                                    img.setImageResource(R.drawable.ic_head);
                                } else {
                                    Bitmap bitmap = ImageUtil.getInstance().getBitmapByI420(context, users.headPicData, 40, 40);
                                    if (bitmap != null) {
                                        img.setImageResource(0);
                                        img.setImageBitmap(bitmap);
                                    } else {
                                        img.setImageBitmap(null);
                                        img.setImageResource(R.drawable.ic_head);
                                    }
                                }
                            } catch (Exception e) {
                                img.setImageBitmap(null);
                                img.setImageResource(R.drawable.ic_head);
                            }
                            layout.setVisibility(View.VISIBLE);
                        } else {
                            layout.setVisibility(View.GONE);
                        }
                    } else {
                        L.i("AudioMeetView->adjustSpeakerChange->i:" + i + " length:" + curSpeakerIds.length);
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            layout_speak.setVisibility(View.GONE);
        }
    }

    public void setIndex(int x, int y) {
    }

    /**
     * Touch-down position that moves are measured against. It is not reset after a zoom, so a drag
     * that stays past 100 px zooms again on every move event.
     */
    private float x = 0;
    private float y = 0;
    /**
     * Current scale. zoomVideo keeps it between 0.2 and 1, and setFullscreen sets it to 1 or 0.2.
     */
    private float scale = 1.0f;
    /**
     * Starts true, so dragging does nothing until setFullscreen(false) is called.
     */
    private volatile boolean isFullscreen = true;

    /**
     * Consumes every touch by returning true. Example: a touch down at y=300 that moves to y=420
     * gives +120 > 100 and zooms out by 0.1; a move to y=180 gives -120 and zooms in.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                y = event.getY();
                x = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isFullscreen) {
                    if (event.getY() - y > 100) {
                        zoomVideo(false);
                    } else if (event.getY() - y < -100) {
                        zoomVideo(true);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Steps scale by 0.1 and clamps it. Zooming in from 0.95 gives 1.05, clamped to 1; zooming out
     * from 0.25 gives 0.15, clamped to 0.2. The result is applied around the view's current pivot.
     */
    public void zoomVideo(boolean zoomin) {
        if (zoomin) {
            //大
            scale += 0.1f;
            if (scale > 1) scale = 1;
        } else {
            //小
            scale -= 0.1f;
            if (scale < 0.2f) scale = 0.2f;
        }
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * Animates a scale toward or away from the bottom-right corner, since both pivots are 1
     * relative to self. fillAfter keeps the end state drawn, while the layout bounds of the view
     * stay unchanged.
     */
    public void hide(boolean isHide) {
        try {
            clearAnimation();
        } catch (Exception e) {
        }
        Animation animation = null;
        if (isHide) {
            animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(1000);
        } else {
            animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(800);
        }
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public boolean getFullscreen() {
        return isFullscreen;
    }

    public void setFullscreen(boolean isFullscreen) {
        L.i("setFullscreen-----> isFullscreen:" + isFullscreen);
        // Drops any running animation before starting a new one.
        if (getAnimation() != null) {
            clearAnimation();
        }
        // Puts the pivot at the bottom-right corner so that property scaling shrinks toward the
        // same corner the animation uses.
        setPivotX(getWidth());
        setPivotY(getHeight());
        this.isFullscreen = isFullscreen;
        Animation animation = null;
        // Going fullscreen sets the properties to 1 at once and animates from the old scale, for
        // example from 0.5 to 1. Going small animates from 1 to 0.2, and the 0.2 reaches the
        // properties only when the animation ends.
        if (isFullscreen) {
            float oldScale = scale;
            scale = 1.0f;
            setScaleX(scale);
            setScaleY(scale);
            animation = new ScaleAnimation(oldScale, 1, oldScale, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(800);
        } else {
            scale = 0.2f;
            animation = new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(1000);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Commits the final scale to the view properties and removes the finished
                // animation, so the size stays after the animation's filled state is cleared.
                try {
                    setScaleX(scale);
                    setScaleY(scale);
                    if (getAnimation() != null) {
                        clearAnimation();
                    }
                } catch (Exception ex) {
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setFillAfter(true);
        startAnimation(animation);
    }
}
