/*
 * Lets the user create a meeting, or rejoin one still open, from a title typed on this screen.
 * Tapping submit runs submit(), which checks the title and swaps the button label for a spinner.
 * If the signed-in user has a push address or the privacy permission, submit() first asks
 * LiveSettingActivity for push and record choices; otherwise it calls addRoom() directly.
 * addRoom() first runs queryMeeting(), and only when that calls back with 0 does it post
 * "meeting/add" and enter the new room through Api.inRoom. The title field carries the text from
 * submit() into addRoom(), and resetButton() brings back the label after failures.
 */
package com.cylenor.meeting.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylenor.meeting.LiveSettingActivity;
import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.api.Api;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.ClearEditText;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.util.ConfigUtil;
import com.cylenor.util.L;

import java.util.List;

import org.json.JSONObject;

public class MobileCreateActivity extends BaseActivity {

    private ClearEditText edtxt_name;
    private RelativeLayout layout_submit;
    /**
     * Set by submit() and read later, inside addRoom()'s callback, as the "title" of the new
     * meeting, so submit() must run before addRoom().
     */
    private String title;
    private TextView txt_button;
    private ProgressBar pb_login;
    /**
     * Read once from the launching intent and used to choose between Meeting.MEDIATYPE_VIDEO and
     * Meeting.MEDIATYPE_AUDIO.
     */
    private boolean isVideo;

    /**
     * Request code for LiveSettingActivity, matched again in onActivityResult.
     */
    public final int LIVE_SETTING = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_create);
        // A missing extra counts as a video meeting.
        isVideo = getIntent().getBooleanExtra("isVideo", true);
        if(isVideo) {
            AppCompatCheckBox cbx_opencamera = findViewById(R.id.cbx_opencamera);
            cbx_opencamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ConfigUtil.getInstance().setOpenCamera(isChecked);
                }
            });
            // The listener is attached first, so if the saved value differs from the layout's
            // initial state, the change fires it and writes the same value back to ConfigUtil.
            cbx_opencamera.setChecked(ConfigUtil.getInstance().isOpenCamera());
        }else{
            findViewById(R.id.layout_camera).setVisibility(View.GONE);
            // Audio meetings hide the camera row and force the stored camera preference off.
            ConfigUtil.getInstance().setOpenCamera(false);
        }

        pb_login = findViewById(R.id.pb_login);
        txt_button = findViewById(R.id.txt_button);
        layout_submit = findViewById(R.id.layout_submit);
        edtxt_name = findViewById(R.id.edtxt_name);
        User user = MyApplication.getInstance().getSignedInUser();
        if(user != null && !TextUtils.isEmpty(user.name)){
            // setText runs before the watcher is attached on the last line of onCreate, so the
            // watcher does not fire here and the active background has to be set by hand. For a
            // user named "A" the field reads "A的会议".
            edtxt_name.setText(user.name+"的会议");
            layout_submit.setBackgroundResource(R.drawable.shape_0563f7_2);
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the background colour depends on emptiness; an empty title is still
                // rejected separately in submit().
                if (!TextUtils.isEmpty(edtxt_name.getText())) {
                    layout_submit.setBackgroundResource(R.drawable.shape_0563f7_2);
                } else {
                    layout_submit.setBackgroundResource(R.drawable.shape_dae8fe_2);
                }
            }
        };
        edtxt_name.setTextChangedListener(textWatcher);
    }


    private void submit() {
        // Stored in the field because addRoom() reads it later, from an asynchronous callback.
        title = edtxt_name.getText().toString();
        if (TextUtils.isEmpty(title)) {
            edtxt_name.setError("请输入会议名称");
            edtxt_name.requestFocus();
            return;
        }

        // Hiding the label also blocks repeat taps, because onClick only calls submit() while
        // txt_button is visible; resetButton() makes it visible again.
        txt_button.setVisibility(View.GONE);
        pb_login.setVisibility(View.VISIBLE);

        // getSignedInUser() must not be null here: it is read without a check, unlike in onCreate.
        boolean isPush = !TextUtils.isEmpty(MyApplication.getInstance().getSignedInUser().pushAddress);
        boolean isRecord = MyApplication.getInstance().getSignedInUser().privacyPerm;
        // For example, an empty pushAddress and privacyPerm false skip the settings screen and
        // create the meeting with push and record both false.
        if(isPush || isRecord){
            startActivityForResult(new Intent(this,LiveSettingActivity.class)
                    .putExtra("mediaType",isVideo ? Meeting.MEDIATYPE_VIDEO : Meeting.MEDIATYPE_AUDIO)
                    .putExtra("isPush",isPush)
                    .putExtra("isRecord",isRecord), LIVE_SETTING);
        }else{
            addRoom(isVideo ? Meeting.MEDIATYPE_VIDEO : Meeting.MEDIATYPE_AUDIO, false, false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Push, record and media type come back from LiveSettingActivity; a missing mediaType
        // extra reads as 0.
        if(requestCode == LIVE_SETTING && resultCode == RESULT_OK){
            boolean isPush = data.getBooleanExtra("isPush", false);
            boolean isRecord = data.getBooleanExtra("isRecord", false);
            int mediaType = data.getIntExtra("mediaType",0);
            addRoom(mediaType, isPush, isRecord);
        } else if (requestCode == LIVE_SETTING) {
            // A cancelled or failed settings screen restores the button so the user can submit
            // again.
            resetButton();
        }
    }

    /**
     * Asks the server which meetings this token still has open. If there is one, a dialog offers
     * to enter the first one, to create anew (callback with 0), or to cancel (restores the
     * button, as dismissing it does). If the list is empty, the callback runs with 0. If the code
     * is not 200, parsing fails or the server can't be reached, a toast is shown, the button is
     * restored and the callback never runs.
     */
    protected void queryMeeting(Api.Callback callback) {
        // The request body is only the common header built by HttpUtils.ntspheader().
        JSONObject json = HttpUtils.ntspheader();

        HttpUtils.getInstance().postJson("meeting/bytoken", json.toString(), new HttpUtils.HttpCallback() {
            private Gson gson = new Gson();

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    JSONObject ntspheader = json.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    if (code == 200) {
                        List<Meeting> templist = gson.fromJson(json.getString("list"), new TypeToken<List<Meeting>>() {
                        }.getType());
                        if (templist != null && templist.size() > 0) {
                            // 弹出对话框
                            final Meeting meeting = templist.get(0);
                            new AlertDialog.Builder(MobileCreateActivity.this)
                                    .setTitle("提示")
                                    .setMessage("您还有会议未结束")
                                    .setPositiveButton("进入会议", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Rejoins with the open meeting's own pushFlow, traces
                                            // and uname. Code 200 or 304 closes this screen;
                                            // otherwise only the server's message is shown.
                                            Api.inRoom(MobileCreateActivity.this, meeting.meetingCode, meeting.pushFlow, meeting.traces, meeting.uname, new Api.Callback() {
                                                @Override
                                                public void onCallback(int code, String msg) {
                                                    L.i("LoginActivity----------onCallback->code:" + code + " msg:" + msg);
                                                    if (code == 200 || code == 304) {
                                                        finish();
                                                    } else {
                                                        if (!TextUtils.isEmpty(msg)) {
                                                            Toast.makeText(MobileCreateActivity.this, msg, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("重新创建", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (callback != null) {
                                                // Code 0 is the value addRoom() waits for before it
                                                // creates a new meeting.
                                                callback.onCallback(0, "");
                                            }
                                        }
                                    })
                                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Does the same as resetButton(), but without its null
                                            // checks.
                                            txt_button.setVisibility(View.VISIBLE);
                                            pb_login.setVisibility(View.GONE);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            resetButton();
                                        }
                                    })
                                    .show();
                            L.e("onSuccess----------->templist:" + templist);
                        } else {
                            // A null or empty list means nothing is open, so creation goes ahead
                            // at once.
                            if (callback != null) {
                                callback.onCallback(0, "");
                            }
                        }
                        L.e("onSuccess----------->templist:" + templist);
                    } else {
                        resetButton();
                        Toast.makeText(MobileCreateActivity.this, ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Also catches a missing "ntspheader", "code" or "list" key and a malformed
                    // list.
                    e.printStackTrace();
                    resetButton();
                    Toast.makeText(MobileCreateActivity.this, "读取数据失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String msg) {
                super.onError(msg);
                resetButton();
                Toast.makeText(getApplication(), "连接服务器失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes the media type and the push/record flags, chosen either in submit() or on the settings
     * screen, and goes on only after queryMeeting() has ruled out an open meeting or the user has
     * chosen to create anew.
     */
    private void addRoom(final int mediaType, final boolean isPush, final boolean isRecord){
        queryMeeting(new Api.Callback() {
            @Override
            public void onCallback(int call_code, String msg) {
                // queryMeeting() only ever calls back with 0, and it makes no call at all on
                // cancel or error, so this branch is the only one that does anything.
                if (call_code == 0) {
                    com.cylenor.meeting.util.L.e("------------------------addRoom------------------------------");

                    JSONObject json = HttpUtils.ntspheader();
                    try {
                        // The meeting object sends LoginManner 0, the media type and the title
                        // saved by submit().
                        JSONObject meeting = new JSONObject();
                        meeting.put("LoginManner", 0);
                        meeting.put("mediaType", mediaType);
                        meeting.put("title", title);

                        json.put("meeting", meeting);
                    } catch (Exception e) {
                    }
                    HttpUtils.getInstance().postJson("meeting/add", json.toString(), new HttpUtils.HttpCallback() {
                        private Gson gson = new Gson();
                        // Kept in a field so that the dialog's own button can dismiss it and clear
                        // the reference.
                        private com.cylenor.util.AlertDialog lineoff;

                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject json = new JSONObject(data);
                                JSONObject ntspheader = json.getJSONObject("ntspheader");
                                int code = ntspheader.getInt("code");
                                // Code 111 leaves the user on this screen with a dialog they
                                // cannot cancel; its OK button closes the activity.
                                if (code == 111) {
                                    //账号异地登录
                                    resetButton();
                                    lineoff = new com.cylenor.util.AlertDialog(MobileCreateActivity.this);
                                    lineoff.setTitle("异地登录提示");
                                    lineoff.setMessage("检测到此账号异地登录，请稍后再试");
                                    lineoff.setCancelable(false);
                                    lineoff.setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            lineoff.dismiss();
                                            lineoff = null;
                                            finish();
                                        }
                                    });
                                } else if (code == 200) {
                                    // The new meeting's code is read from "data" and used to enter
                                    // the room with the chosen flags and the signed-in user's
                                    // name.
                                    String meetingCode = json.getJSONObject("data").getString("meetingCode");
                                    Api.inRoom(MobileCreateActivity.this, meetingCode, isPush, isRecord, MyApplication.getInstance().getSignedInUser().name, new Api.Callback() {
                                        @Override
                                        public void onCallback(int code, String msg) {
                                            // 200 and 304 both count as a successful entry, the
                                            // same as in queryMeeting().
                                            if (code == 200 || code == 304) {
                                                finish();
                                            } else {
                                                resetButton();
                                                if (!TextUtils.isEmpty(msg)) {
                                                    Toast.makeText(MobileCreateActivity.this, msg, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    resetButton();
                                    if (!TextUtils.isEmpty(ntspheader.getString("msg"))) {
                                        Toast.makeText(MyApplication.getInstance(), ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } catch (Exception e) {
                                Toast.makeText(MyApplication.getInstance(), "读取数据失败", Toast.LENGTH_SHORT).show();
                            } finally {
                                // Runs on every path through onSuccess, including the 200 path
                                // right after the Api.inRoom call is made.
                                resetButton();
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            super.onError(msg);
                            resetButton();
                            Toast.makeText(getApplication(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The null checks let this run even when onCreate has not bound the views.
     */
    private void resetButton() {
        if (txt_button != null) {
            txt_button.setVisibility(View.VISIBLE);
        }
        if (pb_login != null) {
            pb_login.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Handles the cancel controls and the submit area.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
            case R.id.layout_cancel:
                onBackPressed();
                break;

            case R.id.layout_submit:
                // Ignores taps while a request is in progress, that is while the spinner is shown
                // in place of the label.
                if (txt_button.getVisibility() == View.VISIBLE) {
                    submit();
                }
                break;
        }
    }
}
