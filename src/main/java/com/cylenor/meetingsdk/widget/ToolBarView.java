/*
 * A meeting toolbar view that shows the microphone, camera and screen-share buttons in states
 * taken from the shared SDKApplication singleton, and turns clicks into QCSDK requests or EventBus
 * events. Outside code drives the display through switchAuthorize, switchMic, switchDesktop and
 * switchCamera. switchAuthorize fans out to the other three, and switchDesktop calls
 * showMicInputButton, which queues a delayed Handler message that re-checks the dongle and
 * authorization flags. onClick finds the current user in userMap by the room's routerId, then
 * picks an action from that user's line_state and desk_state and the deskState last stored here.
 * The switch methods and onClick are synchronized on this view, and the request counter reads
 * userMap under the application's LOCK_USER.
 */
package com.cylenor.meetingsdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.HeadsetPlugReceiver;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.DesktopEvent;
import com.cylenor.sdk.event.UserListEvent;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.L;

import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ToolBarView extends LinearLayout{

    /**
     * Kept for the inflater, for toasts and for starting the invite activities in onClick.
     */
    private Context context;
    protected TextView txt_user_size;
    private RelativeLayout layout_mic,layout_camera,layout_desktop;
    private ImageView img_mic,img_desk,img_camera,img_desk_state,img_mic_state;

    private TextView txt_mic,txt_desk;
    CameraSwitchCallback cameraSwitchCallback;

    private volatile boolean videoOff = false;
    private volatile boolean audioOff = false;

    public ToolBarView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ToolBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Inflates widget_tool_bar straight into this view (attachToRoot true), so findViewById on
     * this view reaches the child buttons.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_tool_bar, this, true);

        txt_user_size = findViewById(R.id.txt_user_size);

        layout_mic = findViewById(R.id.layout_mic);
        layout_camera = findViewById(R.id.layout_camera);
        layout_desktop = findViewById(R.id.layout_desktop);

        img_mic = findViewById(R.id.img_mic);
        img_desk = findViewById(R.id.img_desk);
        img_camera = findViewById(R.id.img_camera);

        img_desk_state = findViewById(R.id.img_desk_state);
        img_mic_state = findViewById(R.id.img_mic_state);

        txt_mic = findViewById(R.id.txt_mic);
        txt_desk = findViewById(R.id.txt_desk);

        // Camera and desktop buttons start disabled until switchCamera or switchDesktop enables
        // them; the mic button keeps whatever enabled state the layout gives it.
        layout_camera.setEnabled(false);
        layout_desktop.setEnabled(false);
    }


    /**更新申请发言人数的小红点*/
    public synchronized void updateToolBarDot() {
        // Counts users whose line_state is 1, the state onClick treats as a pending request to
        // speak. For example, two such users out of five give the badge text "2", while zero hides
        // the badge and clears its text.
        int number = 0;
        // Both the iteration and the badge update run inside the application's LOCK_USER, so other
        // code holding the same lock cannot change the map mid-iteration.
        synchronized (SDKApplication.getInstance().LOCK_USER){
            Iterator<Map.Entry<String, Users>> iter = SDKApplication.getInstance().userMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Users> entry = iter.next();
                Users users = entry.getValue();
                if (users.line_state == 1)
                    number++;
            }
            if (number > 0) {
                txt_user_size.setVisibility(VISIBLE);
                txt_user_size.setText(""+number);
            } else {
                txt_user_size.setVisibility(GONE);
                txt_user_size.setText("");
            }
        }

    }

    /**主持人授权/取消授权发言*/
    public synchronized void switchAuthorize(boolean isOn) {
        // Granting puts the camera off for audio-only or desktop-only rooms and otherwise follows
        // autoCamera. The desktop button goes to state 3 if desktop sharing is already authorized,
        // or to state 1 so the user can apply. Revoking turns the camera off, sets the mic back to
        // state 1 and hides the desktop button.
        L.e("switchAuthorize:" + isOn+" autoCamera:"+ SDKApplication.getInstance().room.autoCamera);
        if (isOn) {

            if(SDKApplication.getInstance().room.mediaType == Meeting.MEDIATYPE_AUDIO || SDKApplication.getInstance().room.mediaType == Meeting.MEDIATYPE_DESK){
                switchCamera(false);
            }else if (SDKApplication.getInstance().room.autoCamera) {
                switchCamera(true);
            } else {
                switchCamera(false);
                Toast.makeText(SDKApplication.getInstance(), "在设置中关闭了自动打开摄像头", Toast.LENGTH_SHORT).show();
            }

            if (SDKApplication.getInstance().isDeskAuthorize) {//已授权共享屏幕
                switchDesktop(3);
            } else {
                switchDesktop(1);//未授权共享屏幕
            }

        } else {
            switchCamera(false);
            switchMic(1);//取消授权发言
            switchDesktop(0);

        }
    }
    /**
     * Last state passed to switchMic.
     */
    int micState = 0;
    /**显示麦克风按钮状态
     * @param micState 1（未授权、未上麦）2（未授权、已上麦）3（发言模式、已授权）4（发言模式、启用麦克风）,0不显示
     * */
    public synchronized void switchMic(int micState) {
        L.e("switchMic:micState:"+micState+" isClick:");
        this.micState = micState;
        // A value outside 0 to 4 is still stored in micState but changes no view.
        switch (micState) {
            case 1://状态1（未授权、未上麦）：向主持人申请发言 可点击
                layout_mic.setEnabled(true);
                img_mic.setImageResource(R.drawable.ic_mic_);
                img_mic_state.setImageResource(R.drawable.badge_add);
                txt_mic.setText("申请发言");
                img_mic_state.setVisibility(VISIBLE);
                break;
            case 2:// 状态2（未授权、已上麦）：取消申请 可点击
                Toast.makeText(context,"已向主持人申请发言",Toast.LENGTH_LONG).show();
                layout_mic.setEnabled(true);
                img_mic.setImageResource(R.drawable.ic_mic_);
                img_mic_state.setImageResource(R.drawable.badge_minus);
                txt_mic.setText("取消申请");
                img_mic_state.setVisibility(VISIBLE);
                break;
            case 3://状态3（发言模式、已授权）:启用/关闭麦克风 可点击
                layout_mic.setEnabled(true);
                img_mic.setImageResource(R.drawable.ic_mic_);
                txt_mic.setText("麦克风");
                img_mic_state.setVisibility(GONE);
                // States 3 and 4 also write the shared audio_Off flag and switch headset audio on
                // or off; onClick later sends this flag when a speaking user taps the mic.
                SDKApplication.getInstance().audio_Off = false;
                HeadsetPlugReceiver.switchAudio(true);
                break;
            case 4://状态4：麦克风已关闭 可点击
                layout_mic.setEnabled(true);
                img_mic.setImageResource(R.drawable.ic_mic);
                txt_mic.setText("麦克风");
                img_mic_state.setVisibility(GONE);
                SDKApplication.getInstance().audio_Off = true;
                HeadsetPlugReceiver.switchAudio(false);
                break;
            case 0://隐藏麦克风按钮|不可点击
                layout_mic.setEnabled(false);
                img_mic.setImageResource(R.drawable.ic_mic_no);
                txt_mic.setText("麦克风");
                img_mic_state.setVisibility(GONE);
                break;
        }
    }

    /**
     * Last state passed to switchDesktop. onClick reads it to choose between starting and stopping
     * the share once desk_state is 2.
     */
    int deskState = 0;
    /**显示共享屏幕按钮状态
     * @param deskState 1（未授权）2（已申请、未授权投屏）3（已授权、未投屏）4（已授权、投屏中）,0不显示
     * */
    public synchronized void switchDesktop(int deskState) {
        L.e("switchDesktop:deskState:"+deskState);
        this.deskState = deskState;
        // Only states 3 and 4, where sharing is authorized, ask showMicInputButton to show the
        // desktop setting menu; every other state asks it to hide the menu.
        switch (deskState) {
            case 1://状态1（未授权）：申请投屏共享 可点击
                layout_desktop.setEnabled(true);
                img_desk.setImageResource(R.drawable.ic_share_);
                img_desk_state.setImageResource(R.drawable.badge_add);
                img_desk_state.setVisibility(VISIBLE);
                txt_desk.setText("申请投屏共享");
                showMicInputButton(false);
                break;
            case 2:// 状态2（已申请、未授权投屏）：取消申请 可点击
                Toast.makeText(context,"已向主持人申请共享屏幕",Toast.LENGTH_LONG).show();
                layout_desktop.setEnabled(true);
                img_desk.setImageResource(R.drawable.ic_share_);
                img_desk_state.setImageResource(R.drawable.badge_minus);
                img_desk_state.setVisibility(VISIBLE);
                txt_desk.setText("取消申请");
                showMicInputButton(false);
                break;
            case 3://状态3（已授权、未投屏):投屏按钮 可点击
                layout_desktop.setEnabled(true);
                img_desk.setImageResource(R.drawable.ic_share_);
                img_desk_state.setVisibility(GONE);
                txt_desk.setText("投屏共享");
                showMicInputButton(true);
                break;
            case 4://状态4（已授权、投屏中）：投屏设置按钮  可点击。
                layout_desktop.setEnabled(true);
                img_desk.setImageResource(R.drawable.ic_share);
                img_desk_state.setVisibility(GONE);
                txt_desk.setText("投屏共享");
                showMicInputButton(true);
                break;
            case 0://隐藏共享屏幕按钮 不可点击
                layout_desktop.setEnabled(false);
                img_desk.setImageResource(R.drawable.ic_share_no);
                img_desk_state.setVisibility(GONE);
                txt_desk.setText("投屏共享");
                showMicInputButton(false);
                break;
        }
    }

    /**显示摄像头按钮状态
     * @param isOn true:打开摄像头，false:关闭摄像头 */
    public synchronized void switchCamera(boolean isOn) {
        // With mediaType 0 or 2 this returns before the callback, so cameraSwitchCallback is not
        // told and camera_Off is unchanged.
        L.e("switchCamera:" + isOn+" camera_Off:"+ SDKApplication.getInstance().camera_Off+" img_camera:"+img_camera);
        if(SDKApplication.getInstance().room.mediaType == Meeting.MEDIATYPE_AUDIO  || SDKApplication.getInstance().room.mediaType == Meeting.MEDIATYPE_DESK){
            layout_camera.setEnabled(false);
            img_camera.setImageResource(R.drawable.ic_camera_no);
            return;
        }

        // The callback runs before any image update and gets the requested value, even if the
        // button below ends up disabled because video is not authorized.
        if(cameraSwitchCallback != null){
            cameraSwitchCallback.switchCamera(isOn);
        }
        if(img_camera == null)
            return;
        // Turning on clears camera_Off; turning off sets it only when video is authorized, so
        // without authorization the flag keeps its earlier value.
        if (isOn) {
            SDKApplication.getInstance().camera_Off = false;
            layout_camera.setEnabled(true);
            img_camera.setImageResource(R.drawable.ic_camera_);
        } else {
            layout_camera.setEnabled(true);
            // Repeats the media-type test from the top of the method against the room's current
            // mediaType.
            boolean canOpen = SDKApplication.getInstance().room.mediaType != Meeting.MEDIATYPE_AUDIO  && SDKApplication.getInstance().room.mediaType != Meeting.MEDIATYPE_DESK;
            L.e("switchCamera:" + isOn+" camera_Off:"+ SDKApplication.getInstance().camera_Off+" isVideoAuthorize:"+SDKApplication.getInstance().isVideoAuthorize+" canOpen:"+canOpen);
            // With video authorized, the button stays enabled and shows the off icon. Because
            // camera_Off is now true, the next camera click passes true and turns the camera back
            // on.
            if (SDKApplication.getInstance().isVideoAuthorize && canOpen) {
                SDKApplication.getInstance().camera_Off = true;
                img_camera.setImageResource(R.drawable.ic_camera);
            } else {
                layout_camera.setEnabled(false);
                img_camera.setImageResource(R.drawable.ic_camera_no);
            }
        }
    }

    public void showMicInputButton(boolean show) {
        // Only the exact property value "true" counts as connected; any other value, or none,
        // counts as not connected.
        boolean dongle_connected = "true".equals(BaseUtil.getProp("dongle_connected"));
        L.e("showMicInputButton:" + show+ " dongle_connected:"+dongle_connected+" isVideoAuthorize:"+SDKApplication.getInstance().isVideoAuthorize+" isDeskAuthorize:"+SDKApplication.getInstance().isDeskAuthorize);


        // The check is queued before the authorization test, so a re-check is scheduled even when
        // this call returns early. Removing what=0 first keeps at most one such message pending;
        // arg1 carries show as 1 or 0.
        handler.removeMessages(0);
        handler.sendMessageDelayed(handler.obtainMessage(0, show ? 1 : 0, 0), 10000);

        if(!SDKApplication.getInstance().isVideoAuthorize || !SDKApplication.getInstance().isDeskAuthorize)
            return;

        // Reached only when both video and desktop are authorized; the menu then also needs the
        // dongle to be connected.
        if (show && dongle_connected) {
            findViewById(R.id.layout_menu_desktop_setting).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.layout_menu_desktop_setting).setVisibility(GONE);
        }
    }

    public void setListButtonBG(boolean on){
        RelativeLayout btn_list = findViewById(R.id.btn_list);
        // Light blue (ARGB 0xFFE4F3FF) marks the list button as active, and opaque white marks it
        // as inactive.
        btn_list.setBackgroundColor(on ? 0xFFE4F3FF : 0xFFFFFFFF);
    }
    synchronized public void onClick(View view) {
        // The list button is handled before the user lookup, so it still works when the current
        // user is not in userMap.
        int id = view.getId();
        if(id == R.id.btn_list){
            EventBus.getDefault().postSticky(new UserListEvent(4));
            return;
        }
        // userMap is keyed by routerId as a string, so the current user is found by the room's
        // routerId.
        Users my = SDKApplication.getInstance().userMap.get("" + SDKApplication.getInstance().room.routerId);
        if (my == null) {
            L.e("layout_mic click user==null");
            return;
        }
        if (id == R.id.layout_mic) {//申请发言/启用麦克风
            L.e("layout_mic click line_state:" + my.line_state);
            /** 状态1（未授权、未上麦）：向主持人申请发言 */
            if (my.line_state == 0) {
                // Watch rooms apply through liveShowApplyLive with the uid zero-padded to 11
                // digits, so uid 42 becomes "00000000042". Other rooms call authorizeVideo with
                // the user's own id.
                if (SDKApplication.getInstance().room.isWatch) {
                    QCSDK.getInstance(context).liveShowApplyLive(String.format("%011d", SDKApplication.getInstance().room.uid), "" + SDKApplication.getInstance().room.meetingCode, true);
                } else {
                    QCSDK.getInstance(SDKApplication.getInstance()).authorizeVideo(my.id, true);
                }
                return;
            }
            /** 状态2（未授权、已上麦）：取消申请*/
            if (my.line_state == 1) {
                // Cancels the pending request by sending the same call with false; no view changes
                // here.
                QCSDK.getInstance(context).liveShowApplyLive(String.format("%011d", SDKApplication.getInstance().room.uid), "" + SDKApplication.getInstance().room.meetingCode, false);
                return;
            }
            /** 状态 line_state=2：切换麦克风 */
            if (my.line_state == 2) {
                // Passes the current audio_Off flag to the SDK; this branch leaves the views
                // unchanged.
                QCSDK.getInstance(context).liveShowApplyAudio(SDKApplication.getInstance().room.uid, SDKApplication.getInstance().audio_Off);
                return;
            }
        }

        if (id == R.id.layout_camera) {
            // camera_Off true means the camera is off, so passing it as isOn toggles it: off
            // becomes on and on becomes off.
            switchCamera(SDKApplication.getInstance().camera_Off);
            return;
        }
        if (id == R.id.layout_invite) {//邀请按钮
            // Sends the user to the home screen first, then opens the share chooser on top.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);

            // substring(3, 11) shows characters 3 to 10 of meetingCode, so the code must be at
            // least 11 characters long or substring throws StringIndexOutOfBoundsException.
            String data = "邀请您加入闪汇通会议\n会议号：" + SDKApplication.getInstance().room.meetingCode.substring(3, 11)
                    + "\n\n请点击以下链接入会：\n"
                    + "http://meeting.example:8080/tvmUserRAndl/page/invokeClient.html"
                    + "?meetingCode=" + SDKApplication.getInstance().room.meetingCode
                    + "&name=" + SDKApplication.getInstance().room.uname
                    + "\n";
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND); // 设置分享行为
            shareIntent.setType("text/plain"); // 设置分享内容的类型
            shareIntent.putExtra(Intent.EXTRA_TEXT, data); // 添加分享内容
            // Wraps the send intent in a chooser so the user picks the app each time.
            shareIntent = Intent.createChooser(shareIntent, "邀请加入会议"); // 创建分享的Dialog
            context.startActivity(shareIntent);
            return;
        }

        if (id == R.id.img_desk_state || id == R.id.layout_desktop) {//申请共享屏幕
            // Desktop clicks act only for a user whose line_state is 2, the speaking state.
            if (my.line_state != 2) {//未授权时忽略点击
                L.e("img_desk_state click 未授权  忽略点击。。。。");
                return;
            }
            L.e("img_desk_state click desk_state:" + my.desk_state);
            /**  状态1（未授权）：申请投屏共享 */
            if (my.desk_state == 0) {
                // Watch rooms apply with liveShowApplyDesk(uid, true), while other rooms call
                // authorizeDesk with the user's own id.
                if (SDKApplication.getInstance().room.isWatch) {
                    QCSDK.getInstance(context).liveShowApplyDesk(SDKApplication.getInstance().room.uid, true);
                } else {
                    QCSDK.getInstance(SDKApplication.getInstance()).authorizeDesk(my.id);
                }
                return;
            }
            /**  状态2（已申请）：取消申请*/
            if (my.desk_state == 1) {
                Toast.makeText(context, "已取消申请共享屏幕", Toast.LENGTH_LONG).show();
                QCSDK.getInstance(context).liveShowApplyDesk(SDKApplication.getInstance().room.uid, false);
                return;
            }
            /**  已授权：开始/停止共享屏幕 */
            if (my.desk_state == 2) {
                L.e("layout_desktop click deskState:" + deskState);
                // deskState 3 starts sharing and 4 stops it; any other value does nothing. The
                // events are posted sticky, so a subscriber that registers later still gets the
                // last one.
                if (deskState == 3) {//共享屏幕
                    EventBus.getDefault().postSticky(new DesktopEvent(DesktopEvent.DESKTOP_SEND_START));
                } else if (deskState == 4) {//停止共享屏幕
                    EventBus.getDefault().postSticky(new DesktopEvent(DesktopEvent.DESKTOP_SEND_STOP));
                }
            }
        }
    }

    /**
     * Holds a single callback: setting a new one replaces the old, and null stops switchCamera
     * from notifying anyone.
     */
    public void setCameraSwitchCallback(CameraSwitchCallback cameraSwitchCallback){
        this.cameraSwitchCallback = cameraSwitchCallback;
    }

    public interface CameraSwitchCallback{
        public void switchCamera(boolean isOn);
    }

    /**
     * Posted by showMicInputButton, replacing any check still pending. It hides the menu when a
     * condition fails; otherwise it calls showMicInputButton with the show value of the call that
     * posted it, which queues the next check. The check therefore repeats every 10 seconds until
     * a condition fails.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler was built with the no-argument constructor, so it runs on the looper of
            // the thread that created the view, and the findViewById calls happen there.
            boolean dongle_connected = "true".equals(BaseUtil.getProp("dongle_connected"));
            if(!dongle_connected || !SDKApplication.getInstance().isVideoAuthorize || !SDKApplication.getInstance().isDeskAuthorize){
                findViewById(R.id.layout_menu_desktop_setting).setVisibility(GONE);

            }else {
                showMicInputButton(msg.arg1 == 1);
            }
        }
    };
}
