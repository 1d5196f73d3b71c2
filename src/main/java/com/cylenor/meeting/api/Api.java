/*
 * Wraps the account and meeting HTTP calls: each method builds a JSON body, posts it through
 * HttpUtils, and reads the reply's ntspheader.code to decide what to report through the Callback.
 * Successful login and user-info replies become a User stored on MyApplication. Login also saves
 * account, uid, token and password through com.cylenor.util.ConfigUtil and then binds the push
 * token. inRoom reads that saved token and uid back, builds a Meeting from the reply and opens
 * MeetingSDKActivity.
 */
package com.cylenor.meeting.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.WaitingActivity;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.jpush.PushMessageReceiver;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.meetingsdk.MeetingSDKActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.util.Common;
import com.cylenor.util.L;

import org.json.JSONObject;

public class Api {
    /**
     * One Gson instance is shared by every parse in this class and is used only to map reply JSON
     * into User and Meeting.
     */
    private static Gson gson = new Gson();

    /**
     * The meaning of code differs by method. getVcode, getUserInfo and login report 0 for success
     * and 1 for a generic failure. inRoom passes the server's own code, so its success is 200, and
     * it uses 9527 for local read or network failure.
     */
    public interface Callback {
        void onCallback(int code, String msg);
    }

    /**
     * Requests a verification code for username. eventType 1, 2 or 3 picks the eventName sent
     * (login by code, register, change password), and any other value sends the request with no
     * eventName. callback must be non-null because it is called without a check.
     */
    public static void getVcode(String username, int eventType, Callback callback) {//1登录2注册3修改密码
        JSONObject header = HttpUtils.ntspheader();
        // put throws JSONException only for a null key or a non-finite number, and neither occurs
        // here, so the empty catch does not skip any field.
        try {
            header.put("username", username);
            switch (eventType) {
                case 1:
                    header.put("eventName", "loginByVcode");
                    break;
                case 2:
                    header.put("eventName", "register");
                    break;
                case 3:
                    header.put("eventName", "updatePassword");
                    break;
            }
        } catch (Exception e) {
        }
        HttpUtils.getInstance().postJson("tvmuser/vcode", header.toString(), new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject ntspheader = object.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    // 200 becomes 0 with an empty message. 103 is passed through with the server
                    // message so the caller can tell it apart. Every other code becomes 1.
                    if (code == 200) {
                        callback.onCallback(0, "");
                    } else if (code == 103) {
                        callback.onCallback(103, ntspheader.getString("msg"));
                    } else {
                        callback.onCallback(1, ntspheader.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e("e:" + e.toString());
                    // A reply that is not JSON, or that lacks ntspheader, code or msg, ends up
                    // here and is reported as a generic failure.
                    callback.onCallback(1, "读取数据失败");
                }
            }

            @Override
            public void onError(String error) {
                // Transport errors never reach the JSON parsing and are reported as 1 with a
                // connection-failure message.
                super.onError(error);
                L.e("login->onerror:" + error);
                callback.onCallback(1, "连接服务器失败");
            }
        });
    }

    /**
     * 获取用户信息
     *
     * @param callback
     */
    public static void getUserInfo(Callback callback) {
        // Sends only the common header from HttpUtils.ntspheader(), with no body fields. callback
        // must be non-null here as well.
        JSONObject jsonObject = HttpUtils.ntspheader();
        HttpUtils.getInstance().postJson("tvmuser/userInfo", jsonObject.toString(), new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject ntspheader = object.getJSONObject("ntspheader");
                    if (ntspheader.getInt("code") == 200) {
                        JSONObject dataObj = object.getJSONObject("data");

                        // The user arrives as a JSON string inside data and is parsed by Gson,
                        // while host and port come from sibling fields of data.
                        User user = gson.fromJson(dataObj.getString("user"), User.class);
                        // If host or port is missing, a fixed built-in address and port are used
                        // instead, so the stored User always has both set.
                        try {
                            user.host = dataObj.getString("host");
                            user.port = dataObj.getInt("port");
                        } catch (Exception e) {
                            user.host = "192.168.12.112";
                            user.port = 12407;
                        }
                        // The reply carries no username, so it is taken from the account saved by
                        // an earlier login.
                        user.username = com.cylenor.util.ConfigUtil.getInstance().getAccount();
                        MyApplication.getInstance().setUser(user);

                        L.e("user:" + user.id);
                        // Success is reported only after the User is stored, so the callback can
                        // read it from MyApplication.
                        callback.onCallback(0, "");


                    } else {
                        callback.onCallback(1, ntspheader.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e("e:" + e.toString());
                    callback.onCallback(1, "读取数据失败");
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                L.e("login->onerror:" + error);
                callback.onCallback(1, "连接服务器失败");
            }
        });
    }

    /**
     * 登录
     *
     * @param username     用户名
     * @param password     密码
     * @param vcode        验证码登录
     * @param callback 结果回调
     */
    public static void login(String username, String password, String vcode, Callback callback) {
        // Password takes priority: when both are given, only password is sent. When neither is
        // given, the callback gets 1 with an empty message synchronously and nothing is posted.
        JSONObject jsonObject = HttpUtils.ntspheader();
        try {
            JSONObject user = new JSONObject();
            user.put("username", username);
            if (!TextUtils.isEmpty(password)) {
                user.put("password", password);
            } else if (!TextUtils.isEmpty(vcode)) {
                user.put("vcode", vcode);
            } else {
                if (callback != null)
                    callback.onCallback(1, "");
                return;
            }

            jsonObject.put("user", user);
        } catch (Exception e) {
        }
        HttpUtils.getInstance().postJson("tvmuser/login", jsonObject.toString(), new HttpUtils.HttpCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject ntspheader = object.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    if (code == 200) {
                        JSONObject dataObj = object.getJSONObject("data");

                        User user = gson.fromJson(dataObj.getString("user"), User.class);
                        try {
                            user.host = dataObj.getString("host");
                            user.port = dataObj.getInt("port");
                        } catch (Exception e) {
                            user.host = "192.168.12.112";
                            user.port = 12407;
                        }
                        // Unlike getUserInfo, the token is required here. Without it, the catch
                        // below reports a read failure before anything is stored or saved.
                        user.token = dataObj.getString("token");
                        MyApplication.getInstance().setUser(user);

                        // The saved account, uid and token are what getUserInfo and inRoom read
                        // back later. password is saved as passed, which is empty for a code
                        // login.
                        com.cylenor.util.ConfigUtil.getInstance().setAccount(username);
                        com.cylenor.util.ConfigUtil.getInstance().setUid(user.id);
                        com.cylenor.util.ConfigUtil.getInstance().setToken(user.token);
                        com.cylenor.util.ConfigUtil.getInstance().setPassword(password);

                        L.e("user:" + user.id);
                        // Binds the current push token now that login has succeeded; it does
                        // nothing if no token has arrived yet.
                        updatePushToken();
                        if (callback != null)
                            callback.onCallback(0, "");

                    } else if (code == 100 || code == 103) {

                        // 100 and 103 reach the caller with the server message, while other codes
                        // collapse to 1.
                        if (callback != null)
                            callback.onCallback(code, ntspheader.getString("msg"));
                    } else {
                        if (callback != null)
                            callback.onCallback(1, ntspheader.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e("e:" + e.toString());
                    if (callback != null)
                        callback.onCallback(1, "读取数据失败");
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                L.e("login->onerror:" + error);
                if (callback != null)
                    callback.onCallback(1, "连接服务器失败");
            }
        });
    }

    /**
     * Sends the PushMessageReceiver token and the current time to tvmuser/bindDevice, and returns
     * at once while that token is empty. The reply code is read and discarded, and no onError
     * override is given, so nothing is reported back to callers.
     */
    public static void updatePushToken() {
        L.e("updatePushToken----->token:" + PushMessageReceiver.token);
        if (TextUtils.isEmpty(PushMessageReceiver.token)) {
            return;
        }
        JSONObject jsonObject = HttpUtils.ntspheader();
        try {
            JSONObject device = new JSONObject();
            device.put("identifier", PushMessageReceiver.token);
            device.put("updateTime", Common.getSysDate());
            jsonObject.put("device", device);
        } catch (Exception e) {
        }
        HttpUtils.getInstance().postJson("tvmuser/bindDevice", jsonObject.toString(), new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject ntspheader = object.getJSONObject("ntspheader");
                    ntspheader.getInt("code");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Joins meetingCode. If SDKApplication already holds a room, it only shows a toast and returns
     * without calling callback.
     */
    public static void inRoom(final Activity activity, String meetingCode, final boolean pushFlow, final boolean isRecord, String meetingName, final Callback callback) {
        if (SDKApplication.getInstance().room != null) {
            L.e("inRoom----->重复进入");
            Toast.makeText(activity, "等待进入。。。", Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds its own header rather than using HttpUtils.ntspheader(). The header carries the
        // version, the device, the saved token and uid, and meetingName as name.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("version", HttpUtils.version);
            header.put("device", "android");
            header.put("token", com.cylenor.util.ConfigUtil.getInstance().getToken());
            header.put("uid", com.cylenor.util.ConfigUtil.getInstance().getUid());
            header.put("name", meetingName);
            jsonObject.put("ntspheader", header);

            JSONObject meeting = new JSONObject();
            meeting.put("meetingCode", meetingCode);
            meeting.put("lockBoard", com.cylenor.util.ConfigUtil.getInstance().isLockBoard());
            meeting.put("autoConnection", com.cylenor.util.ConfigUtil.getInstance().isAutoConnection_host());
            // The frame size is always sent as 800*600, whatever the device.
            meeting.put("frame", "800*600");

            jsonObject.put("meeting", meeting);
        } catch (Exception e) {
        }
        HttpUtils.getInstance().postJson("meeting/into", jsonObject.toString(), new HttpUtils.HttpCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject ntspheader = object.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    String msg = null;
                    if (code == 200) {
                        JSONObject dataObj = object.getJSONObject("data");

                        final Meeting meeting = gson.fromJson(dataObj.getJSONObject("meeting").toString(), Meeting.class);
                        JSONObject serverObj = dataObj.getJSONObject("server");

                        // host and port are required, and a missing one sends control to the
                        // read-failure path. parsingAddress is optional and stays unset if absent.
                        meeting.host = serverObj.getString("host");
                        meeting.port = serverObj.getInt("port");
                        try {
                            meeting.parsingAddress = serverObj.getString("parsingAddress");
                        } catch (Exception e) {
                        }


                        JSONObject userObj = dataObj.getJSONObject("user");

                        meeting.uid = userObj.getInt("id");
                        meeting.uname = userObj.getString("name");
                        // upic falls back to an empty string when no user is signed in.
                        meeting.upic = MyApplication.getInstance().getSignedInUser() == null ? "" : MyApplication.getInstance().getSignedInUser().header;
                        // The joining user is a watcher unless their id equals compereId. Only the
                        // compere gets the caller's pushFlow, gets isRecord as traces, and gets
                        // the signed-in user's pushAddress.
                        if (meeting.uid != meeting.compereId) {
                            meeting.isWatch = true;
                        } else {
                            meeting.pushFlow = pushFlow;
                            meeting.pushAddress = MyApplication.getInstance().getSignedInUser().pushAddress;
                            meeting.traces = isRecord;
                        }
                        // autoCamera always follows the local setting. For a watcher whose meeting
                        // has autoConnection on, that flag is then replaced by the local watch
                        // setting. For example, server true with local watch false gives false,
                        // while a server false stays false.
                        meeting.autoCamera = com.cylenor.util.ConfigUtil.getInstance().isOpenCamera();
                        //重新判断自动连接和自动开启摄像头
                        if (meeting.autoConnection && meeting.isWatch) {
                            //播放端判断
                            meeting.autoConnection = com.cylenor.util.ConfigUtil.getInstance().isAutoConnection_watch();
                        }

                        // History is written on a separate thread so the write does not hold up
                        // starting the meeting screen.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Meeting.addHistory(meeting);
                            }
                        }).start();
                        //进入直播，其他逻辑放在SDKActivity
                        L.e("-----------inRoom-------------直播 start------------------------------autoConnection:" + meeting.autoConnection + "__isWatch:" + meeting.isWatch + " autoCamera:" + meeting.autoCamera);
                        // Meeting travels as an Intent extra, so it must be Serializable or
                        // Parcelable.
                        Intent intent = new Intent(activity, MeetingSDKActivity.class);
                        intent.putExtra("meeting", meeting);
                        activity.startActivity(intent);
                        L.e("------------inRoom------------直播 end-----------autoConnection:" + meeting.autoConnection + "-------------------ConfigUtil.isAutoConnection_watch:" + com.cylenor.util.ConfigUtil.getInstance().isAutoConnection_watch());
                    } else if (code == 303) {
                        L.e("------------inRoom------------101------------------------------");
                        // 303 only sets a message for the callback.
                        msg = "会议号码错误";
                    } else if (code == 304) {
                        L.e("------------inRoom------------101------------------------------");
                        // 304 opens WaitingActivity with the meeting code and leaves msg null.
                        activity.startActivity(new Intent(activity, WaitingActivity.class).putExtra("meetingCode", meetingCode));
                    } else {
                        msg = ntspheader.getString("msg");
                    }
                    // Every parsed reply ends here with the raw server code, so success reports
                    // 200 with a null message.
                    if (callback != null) {
                        callback.onCallback(code, msg);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Read failures show a toast on the application context, because the activity
                    // may no longer be usable, and report 9527.
                    Toast.makeText(MyApplication.getInstance(), "读取数据失败", Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onCallback(9527, "读取数据失败");
                    }
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                if (callback != null) {
                    // Network failures report 9527 without a toast.
                    callback.onCallback(9527, "访问网络失败");
                }
            }
        });
    }
}
