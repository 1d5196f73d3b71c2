/*
 * Shows a toast for the result of a create request made through HttpUtils. It parses the reply as
 * JSON and reads the ntspheader status, then reports either the server's message or success.
 */
package com.cylenor.meeting.mobile;

import android.widget.Toast;

import com.google.gson.Gson;
import com.cylenor.meeting.util.HttpUtils;

import org.json.JSONObject;

class CreateCallback extends HttpUtils.HttpCallback {
    private Gson gson = new Gson();

    final MainActivity activity;

    CreateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String data) {
        JSONObject resp = null;
        try {
            resp = new JSONObject(data);
            JSONObject ntspheader = resp.getJSONObject("ntspheader");
            int code = ntspheader.getInt("code");
            // Any code other than 200 shows the server's msg text. A reply without ntspheader or
            // code falls to the catch and shows the read-failure toast.
            if (code != 200) {
                Toast.makeText(activity, ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(activity, "创建成功", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(activity, "读取数据失败", Toast.LENGTH_SHORT).show();
        }
    }
}
