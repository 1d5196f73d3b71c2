/*
 * A participant list panel that shows SDKApplication's userMap through an adapter chosen by
 * whether the room is in watch mode, and reacts to users going online or offline. init builds the
 * views, picks WatchUserListAdapter or HostUserListAdapter, wires the mute-all toggle for
 * non-watch rooms and starts hidden. notifyDataSetChanged pushes the map into the adapter and
 * refreshes the count and the max-size banner. onUserEventBus sends video and desktop
 * authorization when the current router's user comes online without autoConnection, and shows the
 * exit dialog when the compere goes offline. setVisibility refreshes the data whenever the panel
 * is shown and reports every change to an optional callback.
 */
package com.cylenor.meetingsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.meetingsdk.widget.adapter.UserListAdapter;
import com.cylenor.meetingsdk.widget.adapter.WatchUserListAdapter;
import com.cylenor.meetingsdk.widget.adapter.HostUserListAdapter;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.UserEvent;
import com.cylenor.util.L;
import com.cylenor.util.SystemAlertDialog;

/**
 * 与会人员列表页面
 */
public class UserListView extends LinearLayout {
    private Context context;
    protected UserListAdapter adapter;
    private TextView txt_number,txt_mute;
    private View layout_max,fg_mute;
    protected ListView listView;
    protected Meeting room;
    /**
     * A lock owned by this view, separate from SDKApplication's LOCK_USER, so it orders event
     * handling only within this view.
     */
    private Object LOCK_USER = new Object();
    VisibilityCallback visibilityCallback;

    public UserListView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public UserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public UserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_user_list, this, true);

        layout_max = findViewById(R.id.layout_max);

        fg_mute = findViewById(R.id.fg_mute);
        txt_mute = findViewById(R.id.txt_mute);
        txt_number = findViewById(R.id.txt_number);
        txt_number.setText("参与人（" + SDKApplication.getInstance().userMap.size() + "）");
        listView = findViewById(R.id.listView);
        room = SDKApplication.getInstance().room;
        // With no room, no adapter is created or attached; notifyDataSetChanged then skips the
        // adapter and only updates the counter and banner.
        if (room != null) {
            if (room.isWatch) {
                adapter = new WatchUserListAdapter(context,room);
                txt_mute.setVisibility(GONE);
                fg_mute.setVisibility(GONE);
            } else {
                adapter = new HostUserListAdapter(context,room);
                fg_mute.setVisibility(VISIBLE);
                txt_mute.setVisibility(VISIBLE);
                txt_mute.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (txt_mute){

                            // The view tag is the toggle state, with null meaning not muted. The
                            // first click sets tag 1 and calls liveShowApplyAudio(0, false); the
                            // next click clears the tag and sends true.
                            if(v.getTag() == null){
                                v.setTag(1);
                                txt_mute.setText("取消全体静音");
                                QCSDK.getInstance(context).liveShowApplyAudio(0, false);

                            }else {
                                v.setTag(null);
                                txt_mute.setText("全体静音");
                                QCSDK.getInstance(context).liveShowApplyAudio(0, true);
                            }
                        }
                    }
                });
            }
            listView.setAdapter(adapter);

            notifyDataSetChanged();
        }

        findViewById(R.id.img_x).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });

        // The panel starts hidden; visibilityCallback cannot be set yet, so no callback runs for
        // this call.
        setVisibility(GONE);
    }

    public void onUserEventBus(UserEvent event) {
        L.w("UserListView->onUserEventBus--->type:" + event.type
                + " user:" + event.user
                + " number:" + event.number
                + " routerId:" + event.routerId
                + " state:" + event.state
        );

        if (event != null) {
            synchronized (LOCK_USER) {
                if (room != null && event.type == UserEvent.TYPE_ONLINE) {//上线
                    Users users = event.user;

                    L.i("UserListView->onUserEventBus--->TYPE_ONLINE start autoConnection:" + room.autoConnection);
                    if (users != null) {
                        /**不是自动连线 且不是观摩*/
                        if (!room.autoConnection && !room.isWatch && SDKApplication.getInstance().room.routerId == users.routerId) {//主持人上线 且不是自动连线

                            L.i("UserListView->onUserEventBus--->TYPE_ONLINE 主持人上线，不是自动连线，补发自动连线/和桌面");
                            // The flag is set before the requests, so a later online event for the
                            // same user does not send them again.
                            room.autoConnection = true;
                            QCSDK.getInstance(context).authorizeVideo(room.uid, true);

                            // The video and desktop requests are 500 ms apart; the desktop one is
                            // posted so the calling thread is not blocked.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    QCSDK.getInstance(context).authorizeDesk(room.uid);
                                }
                            }, 500);
                        }
                        L.i("UserListView->onUserEventBus---TYPE_ONLINE>" + event.type + "  routerId:" + users.routerId + " state:" + users.line_state);
                    } else {
                        L.i("UserListView->onUserEventBus--->TYPE_ONLINE user isnull");
                    }

                    L.i("UserListView->onUserEventBus--->TYPE_ONLINE end autoConnection:" + room.autoConnection + " --->现在用户->map:" + SDKApplication.getInstance().userMap.keySet());


                } else if (room != null && event.type == UserEvent.TYPE_OFFLINE) {//下线
                    Users users = event.user;
                    // A missing user or the local user only logs. When the compere goes offline
                    // the exit dialog is shown, which needs context to be a Meeting_BaseActivity
                    // or the cast throws ClassCastException.
                    if (users == null || users.id == room.uid) {
                        L.w("UserListView->TYPE_OFFLINE--->删除用户失败。。。。" + event.number);
                    } else if (users.id == room.compereId) {
                        SystemAlertDialog.getInstance((Meeting_BaseActivity) context).showExit();
                    }
                }
            }

            // The list is refreshed after every non-null event, including types not handled above.
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged(SDKApplication.getInstance().userMap);

        if(txt_number != null)
            txt_number.setText("参与人（" + SDKApplication.getInstance().userMap.size() + "）");
        if(layout_max!=null){
            // The banner appears once videoCount reaches 25. For example, 24 hides it with
            // INVISIBLE, which keeps its layout space, and 25 shows it.
            if(SDKApplication.getInstance().videoCount < 25){
                layout_max.setVisibility(INVISIBLE);
            }else {
                layout_max.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Data is refreshed only when the panel becomes visible; hiding it only passes the change
        // on to the callback.
        if (visibility == VISIBLE && adapter != null) {
            notifyDataSetChanged();
        }

        if(visibilityCallback != null){
            visibilityCallback.setVisibility(visibility);
        }
    }

    /**
     * Holds a single callback; setting a new one replaces the old one.
     */
    public void setVisibilityCallback(VisibilityCallback callback){
        visibilityCallback = callback;
    }

    public interface VisibilityCallback{
        public void setVisibility(int visibility);
    }
}
