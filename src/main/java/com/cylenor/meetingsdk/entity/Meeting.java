package com.cylenor.meetingsdk.entity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.util.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地会议房间
 */
public class Meeting implements Serializable {
    public String host;
    public int port;
    public int loginManner;  //登录方式 1.uid 方式(旧流程登录) 2.code 方式(新流程登录)
    public String meetingCode; //会议code  会议code、 vip会议
    public int mediaType = MEDIATYPE_VIDEO; //媒体类型 0.音频  1.视频  2.桌面


    public int routerId; //路由id
    public long startTime;

    public int uid;//用户id
    public String uname="";
    public String upic="";//头像 全路径

    public int compereId;//主持人id
    public String title="";//会议标题
    public String pushAddress = "";    //推流地址
    public String frame;//硬件信息
    public String image; // url地址
    public int vipMeeting=0;//vip会议号 0为不需要提示， 非0需要提示
    public boolean pushFlow; //是否会议推流  true.是 false.否
    public boolean traces;  //是否追踪定位 true.是 false.否
    public boolean autoConnection; //是否自动连接 true.是 false.否
    public boolean autoCamera; //是否开启摄像机 true.是 false.否
    public boolean lockBoard; //是否锁定板书 true.是 false.否
    public boolean isWatch; //是否围观模式 true.是 false.否 默认false
    public String parsingAddress;    //解析地址

    /**
     * History is Gson JSON under key "list" in prefs "history". Returns null, never an empty list,
     * when nothing is stored or parsing fails.
     */
    public static List<Meeting> getList() {
        SharedPreferences tempHistory = SDKApplication.getInstance().getSharedPreferences("history", Activity.MODE_PRIVATE);
        Gson gson = new Gson();
        String str = tempHistory.getString("list", "");
        if (!TextUtils.isEmpty(str)) {
            try {
                return gson.fromJson(str, new TypeToken<List<Meeting>>() {
                }.getType());
            } catch (Exception e) {
                L.e("getList->e:" + e.toString());
            }
        }
        return null;
    }

    /**
     * Clears every key in the "history" prefs file, not only "list".
     */
    public static void cleanHistory() {
        SharedPreferences pref = SDKApplication.getInstance().getSharedPreferences("history", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * With 5 or more stored entries, the list is sorted by startTime, newest first, and index 4 is
     * dropped. For example, 5 entries lose the oldest before the new one is considered.
     */
    public static void addHistory(Meeting meeting) {
        if (meeting == null) {
            L.e("addHistory->meeting is null");
            return;
        }
        try {
            List<Meeting> history = getList();
            if (history == null) {
                history = new ArrayList<>();
            } else if (history.size() > 4) {
                // Descending order: a larger startTime sorts first.
                Collections.sort(history, new Comparator<Meeting>() {
                    @Override
                    public int compare(Meeting u1, Meeting u2) {
                        if (u1.startTime == u2.startTime)
                            return 0;
                        if (u2.startTime > u1.startTime)
                            return 1;
                        return -1;
                    }
                });
                history.remove(4);
            }

            // A matching meetingCode returns without writing, so the stored entry keeps its fields
            // and position.
            for (Meeting mt : history) {
                if(TextUtils.equals(mt.meetingCode, meeting.meetingCode)) {
                    L.e("addHistory->has:" + meeting.meetingCode);
                    return;
                }
            }
            // The new entry goes to the front. commit writes synchronously.
            history.add(0, meeting);
            SharedPreferences tempHistory = SDKApplication.getInstance().getSharedPreferences("history", Activity.MODE_PRIVATE);

            SharedPreferences.Editor editor = tempHistory.edit();
            String str = new Gson().toJson(history);
            editor.putString("list", str);
            editor.commit();
        } catch (Exception e) {
            L.e("addHistory->e:" + e.toString());
        }
    }

    public static final int MEDIATYPE_AUDIO = 0;
    public static final int MEDIATYPE_VIDEO = 1;
    public static final int MEDIATYPE_DESK = 2;
}
