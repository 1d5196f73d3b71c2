/*
 * Holds a waiting screen for the meeting code passed in the intent. It opens a WebSocket to a
 * server URL built from that code, plus the signed-in user's token when there is one, and keeps
 * the socket alive with counter heartbeats. onOpen stores the socket and starts the handler, which
 * sends a number every 5 seconds and reconnects when a send fails. onFailure schedules a retry
 * after 2 seconds unless the server answered 401. The first text message whose header code is 200
 * becomes a Meeting that is passed to MeetingSDKActivity, and then this screen finishes. The
 * listener, the handler and onDestroy all share the webSocket field.
 */
package com.cylenor.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.L;
import com.cylenor.meeting.mobile.BaseActivity;
import com.cylenor.meetingsdk.MeetingSDKActivity;
import com.cylenor.meetingsdk.entity.Meeting;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class WaitingActivity extends BaseActivity {
    String meetingCode;
    String url;
    private final String baseurl = "ws://meeting.example:8080/tvm/websocket?meetingCode=";
    /**
     * One client serves every reconnect of this screen; onDestroy shuts down its dispatcher
     * executor.
     */
    private final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .readTimeout(3000, TimeUnit.SECONDS)//设置读取超时时间
            .writeTimeout(3000, TimeUnit.SECONDS)//设置写的超时时间
            .connectTimeout(3000, TimeUnit.SECONDS)//设置连接超时时间
            .build();
    private TextView txt_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting);
        L.e("WaitingActivity-------onCreate-----------");
        meetingCode = getIntent().getStringExtra("meetingCode");

        txt_info = findViewById(R.id.txt_info);

        // Without a code there is no URL to connect to, so the screen closes before any socket is
        // opened.
        if (TextUtils.isEmpty(meetingCode)) {
            Toast.makeText(getApplication(), "进入会议失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        url = baseurl + meetingCode;
        if (MyApplication.getInstance().getSignedInUser() != null) {
            // Guests connect with the code alone and get their identity from the server's user
            // object in onMessage.
            url = url + "&token=" + MyApplication.getInstance().getSignedInUser().token;
        }
        // The logged address leaves out the token.
        L.e("WebSocket:" + baseurl + meetingCode);
        initWebSocket();

    }

    /**
     * The field stays null after this call until onOpen stores the new socket.
     */
    private void initWebSocket() {
        L.e("initWebSocket------------------");
        if (webSocket != null) {//如果webSocket不==null
            try {
                webSocket.cancel();//断开连接
            } catch (Exception e) {
            }
            webSocket = null;
        }
        Request request = new Request.Builder().url(url).build();
        mOkHttpClient.newWebSocket(request, webSocketListener);
    }

    private WebSocket webSocket;

    private boolean isExit = false;

    /**
     * Drives the heartbeat. Message 0 from onOpen restarts the counter, message 1 is the 5-second
     * repeat, and message -1 is the retry that onFailure posts.
     */
    private Handler handler = new Handler() {
        private int i = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing pending 0 and 1 messages keeps a single heartbeat chain running even if
            // several messages were queued.
            handler.removeMessages(0);
            handler.removeMessages(1);
            if (isFinishing()) {
                return;
            }
            if (msg.what == 0) {
                i = 0;
            }

            // After onOpen, message 0 sets i to 0 and "1" is sent; the next message 1 sends "2",
            // and so on. A -1 retry keeps counting from the old value.
            i++;

            if (webSocket != null) {
                if (webSocket.send("" + i)) {
                    L.i("心跳：" + i + " " + System.currentTimeMillis());
                    //发送成功！
                    //5秒发一次心跳
                    handler.sendEmptyMessageDelayed(1, 5000);
                } else {
                    // A refused send means the socket can no longer carry frames, so a new
                    // connection replaces it instead of another beat being scheduled.
                    L.e("失败 心跳：" + i + " " + System.currentTimeMillis());
                    initWebSocket();
                }
            } else {
                initWebSocket();
            }
        }
    };

    private WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            L.w("WebSocketUtils->onOpen->" + webSocket);
            // Heartbeats can use the socket only from here on, once the handshake has succeeded.
            WaitingActivity.this.webSocket = webSocket;
            //连接成功！
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            try {
                L.w("WebSocketUtils->onMessage->" + text);
                JSONObject jsonObject = new JSONObject(text);
                JSONObject ntspheader = jsonObject.getJSONObject("ntspheader");
                // Messages whose header code is not 200 are ignored, and the screen keeps waiting.
                if (ntspheader.getInt("code") == 200) {
                    //正常
                    JSONObject data = jsonObject.getJSONObject("data");
                    //会议信息
                    Meeting meeting = new Gson().fromJson(data.getJSONObject("meeting").toString(), Meeting.class);

                    // The address that the meeting SDK connects to comes from the server object,
                    // not from the meeting object.
                    JSONObject serverObj = data.getJSONObject("server");
                    meeting.host = serverObj.getString("host");//服务器host地址
                    meeting.port = serverObj.getInt("port");//服务器端口号

                    // A signed-in user's own id, name and picture take precedence over the
                    // server's user object; guests get an empty picture.
                    User user = MyApplication.getInstance().getSignedInUser();
                    if (user == null) {
                        JSONObject userObj = data.getJSONObject("user");//用户信息
                        meeting.uid = userObj.getInt("id");//我在本次会议中的id
                        meeting.uname = userObj.getString("name");
                        meeting.upic = "";//用户头像图片
                    } else {
                        meeting.uid = MyApplication.getInstance().getSignedInUser().id;//我在本次会议中的id
                        meeting.uname = MyApplication.getInstance().getSignedInUser().name;
                        meeting.upic = MyApplication.getInstance().getSignedInUser().header;//用户头像图片
                    }
                    // The user only watches unless their id equals the compere's; for example, uid
                    // 7 with compereId 3 gives isWatch true.
                    meeting.isWatch = meeting.uid != meeting.compereId;

                    Intent intent = new Intent(WaitingActivity.this, MeetingSDKActivity.class);
                    intent.putExtra("meeting", meeting);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                // OkHttp calls the listener off the main thread, so the toast for a malformed or
                // incomplete message is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyApplication.getInstance(), "读取数据失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            L.w("WebSocketUtils->onMessage->" + bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            L.w("WebSocketUtils->onClosing->" + code + " reason:" + reason);
            try {
                // Clearing the field when the server closes means the next heartbeat takes the
                // null branch and reconnects.
                WaitingActivity.this.webSocket.cancel();
                WaitingActivity.this.webSocket = null;
            } catch (Exception e) {
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            L.w("WebSocketUtils->onClosed->" + code + " reason:" + reason);
            try {
                WaitingActivity.this.webSocket.cancel();
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            L.w("WebSocketUtils->onFailure->" + response + "  " + t);
            try {
                WaitingActivity.this.webSocket.cancel();
            } catch (Exception e) {
            }
            // 401 时不再重连
            if (response == null || response.code() != 401) {
                // Retry in 2 seconds for any failure except a 401 answer, including failures that
                // had no response at all.
                handler.sendEmptyMessageDelayed(-1, 2000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isExit = true;
        // Heartbeat messages are dropped here; any later message still stops at the isFinishing
        // check.
        handler.removeMessages(0);
        handler.removeMessages(1);
        if (webSocket != null) {//如果webSocket不==null
            try {
                webSocket.cancel();//断开连接
            } catch (Exception e) {
            }
            webSocket = null;
        }
        if (mOkHttpClient != null) {
            // Shutting down the dispatcher's executor lets calls already running finish but takes
            // no new ones.
            mOkHttpClient.dispatcher().executorService().shutdown();
        }
    }
}
