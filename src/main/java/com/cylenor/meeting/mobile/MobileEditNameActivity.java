/*
 * Lets the signed-in user change their display name. onCreate fills the field with the current
 * name and keeps the keyboard open. onClick sends a non-empty name to submitName, which posts it
 * to "tvmuser/update". Only on code 200 does it update the cached user through
 * MyApplication.setUser, return the name as a RESULT_OK extra and finish; any other code shows the
 * server's message, and parse or network failures are only logged.
 */
package com.cylenor.meeting.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.util.L;

import org.json.JSONObject;

public class MobileEditNameActivity extends BaseActivity {

    private EditText txt_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard visible, since editing is the screen's only purpose.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.activity_mobile_edit_name);

        txt_name = findViewById(R.id.txt_name);
        // getSignedInUser() must not be null when this screen opens.
        txt_name.setText(MyApplication.getInstance().getSignedInUser().name);
        txt_name.requestFocus();
    }

    private void submitName(final String name){
        JSONObject json = HttpUtils.ntspheader();
        try {
            JSONObject user = new JSONObject();
            // The body is the common header plus a "user" object that holds only the new name.
            user.put("name",name);

            json.put("user",user);
        } catch (Exception e) {
        }
        HttpUtils.getInstance().postJson("tvmuser/update", json.toString(), new HttpUtils.HttpCallback() {
            private Gson gson = new Gson();

            @Override
            public void onSuccess(String data) {
                JSONObject json = null;
                try {
                    json = new JSONObject(data);
                    JSONObject ntspheader = json.getJSONObject("ntspheader");
                    int code = ntspheader.getInt("code");
                    if(code == 200){
                        Toast.makeText(getApplication(), "修改成功", Toast.LENGTH_SHORT).show();
                        // The cached user is changed only after the server has accepted the new
                        // name.
                        User user = MyApplication.getInstance().getSignedInUser();
                        user.name = name;
                        MyApplication.getInstance().setUser(user);
                        Intent intent = new Intent();
                        intent.putExtra("name", name);
                        // The caller reads the new name from the "name" extra.
                        setResult(RESULT_OK, intent);
                        finish();
                    }else if(code == 101){
                        Toast.makeText(getApplication(), ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplication(), ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A response that fails to parse gives the user no message, and the screen
                    // stays open.
                    e.printStackTrace();
                    L.e("e:"+e.toString());
                }

            }

            @Override
            public void onError(String msg) {
                super.onError(msg);
                // A network failure is only logged; the user sees nothing.
                L.e("reg->onerror:"+msg);
            }
        });
    }


    public void onClick(View view) {
        switch(view.getId()){
            case R.id.txt_cancel:
                finish();
                break;

            case R.id.txt_submit:
                final String name = txt_name.getText().toString();
                // TextUtils.isEmpty only checks for an empty string, so a name made only of spaces
                // is still sent.
                if(TextUtils.isEmpty(name)){
                    txt_name.setError("请输入昵称");
                    txt_name.requestFocus();
                }else{
                    submitName(name);
                }
                break;
        }
    }
}
