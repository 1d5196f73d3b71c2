/*
 * Lets the user join a meeting with an 8-digit meeting number and a display name, which can be
 * typed or picked from a dropdown of earlier meetings; submit() hands both to Api.inRoom. The name
 * is prefilled from the signed-in user, and the open-camera checkbox reads and writes ConfigUtil.
 * The history is reloaded from Meeting.getList() in every onStart and shown through the inner
 * ListAdapter. showHistory opens or closes its panel, using the toggle view's tag as the open flag
 * and rotating the arrow icon. While a join request is pending, the button label is swapped for a
 * progress bar, which also blocks repeated submits.
 */
package com.cylenor.meeting.mobile;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.cylenor.meeting.MyApplication;
import com.cylenor.meeting.R;
import com.cylenor.meeting.api.Api;
import com.cylenor.meeting.entity.User;
import com.cylenor.meeting.util.ClearEditText;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.ConfigUtil;

import java.util.List;

public class MobileJoinActivity extends BaseActivity {

    private ListView listView;
    private ListAdapter adapter;

    private View layout_his;
    private View layout_his_btn;
    private ImageView img_his_btn;

    private ClearEditText edtxt_code;
    private ClearEditText edtxt_name;
    private AppCompatCheckBox cbx_opencamera;

    private TextView txt_button;
    private ProgressBar pb_login;

    private RelativeLayout layout_submit;

    /**
     * Shared by the adapter, item clicks and history clearing. It is replaced on each onStart and
     * is checked for null before counting.
     */
    private List<Meeting> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_join);

        layout_his = findViewById(R.id.layout_his);
        layout_his_btn = findViewById(R.id.layout_his_btn);
        img_his_btn = findViewById(R.id.img_his_btn);

        cbx_opencamera = findViewById(R.id.cbx_opencamera);
        // The listener is registered before setChecked, so restoring a stored value that differs
        // from the layout default calls it and writes the same value back.
        cbx_opencamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigUtil.getInstance().setOpenCamera(isChecked);
            }
        });
        cbx_opencamera.setChecked(ConfigUtil.getInstance().isOpenCamera());

        edtxt_code = findViewById(R.id.edtxt_code);
        edtxt_name = findViewById(R.id.edtxt_name);
        // With no signed-in user, or one without a name, the name field stays empty.
        User user = MyApplication.getInstance().getSignedInUser();
        if(user != null){
            if(!TextUtils.isEmpty(user.name)){
                edtxt_name.setText(user.name);
            }
        }
        pb_login = findViewById(R.id.pb_login);
        txt_button = findViewById(R.id.txt_button);

        layout_submit = findViewById(R.id.layout_submit);

        // Switches the submit area's background once both fields hold text; submit() still
        // performs its own checks.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if( (!TextUtils.isEmpty(edtxt_code.getText()))
                        && (!TextUtils.isEmpty(edtxt_name.getText()))
                        ){
                    layout_submit.setBackgroundResource(R.drawable.shape_0563f7_2);
                }else{
                    layout_submit.setBackgroundResource(R.drawable.shape_dae8fe_2);
                }
            }
        };

        edtxt_code.setTextChangedListener(textWatcher);
        edtxt_name.setTextChangedListener(textWatcher);

        listView = findViewById(R.id.listView);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        // Fills the form from the tapped history entry, taking characters 3 to 10 of meetingCode
        // as the 8 digits shown to the user; for example "00012345678" gives "12345678". A shorter
        // code makes substring throw, and the exception is caught, so neither field changes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Meeting meeting = list.get(position);
                    edtxt_code.setText(meeting.meetingCode.substring(3, 11));
                    edtxt_name.setText(meeting.uname);

                    // Closes the panel after a pick.
                    showHistory(true);
                }catch(Exception e){}
            }
        });
    }

    /**
     * Passing true always closes the panel. Passing false toggles it, reading the tag of
     * layout_his_btn as the state: null means closed and 1 means open. Opening also hides the
     * keyboard.
     */
    private void showHistory(boolean state){
        if(state){
            layout_his_btn.setTag(null);
            layout_his.setVisibility(View.GONE);
            startAnimation(false, img_his_btn);
        }else{
            if(layout_his_btn.getTag() == null) {
                layout_his_btn.setTag(1);
                layout_his.setVisibility(View.VISIBLE);
                startAnimation(true, img_his_btn);
                BaseUtil.hintKeyBoard(MobileJoinActivity.this);
            }else{
                layout_his_btn.setTag(null);
                layout_his.setVisibility(View.GONE);
                startAnimation(false, img_his_btn);
            }
        }
    }

    int count = 0;
    @Override
    protected void onStart() {
        super.onStart();

        list = Meeting.getList();
        if((list != null) && (list.size() > 0)){
            layout_his_btn.setVisibility(View.VISIBLE);
        }else{
            layout_his_btn.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    private void submit(){

        String code = edtxt_code.getText().toString();

        // Codes shorter than 8 characters are rejected; longer ones are kept as typed before the
        // prefix is added.
        if(TextUtils.isEmpty(code) || code.length() < 8 ){
            edtxt_code.setError("请输入8位会议号码");
            edtxt_code.requestFocus();
            return;
        }

        // full meeting codes carry a three-digit "000" prefix
        code = "000" + code;

        String name = edtxt_name.getText().toString();
        if(TextUtils.isEmpty(name)){
            edtxt_name.setError("请输入姓名或昵称");
            edtxt_name.requestFocus();
            return;
        }

        // Swapping the label for the progress bar also gates onClick, which only submits while the
        // label is visible, so a second tap during the request does nothing.
        txt_button.setVisibility(View.GONE);
        pb_login.setVisibility(View.VISIBLE);
        BaseUtil.hintKeyBoard(this);
        // Inside the callback, code is the result code parameter, not the meeting number.
        Api.inRoom(this, code, false, false, name, new Api.Callback() {
            @Override
            public void onCallback(int code, String msg) {
                // Restores the button whatever the outcome.
                txt_button.setVisibility(View.VISIBLE);
                pb_login.setVisibility(View.GONE);

                if(!TextUtils.isEmpty(msg)){
                    Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
                }

                // Only 200 closes the screen; other results leave the form open for another try.
                if(code == 200){
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Puts the button back in its idle state when the activity is destroyed.
        if(txt_button != null){
            txt_button.setVisibility(View.VISIBLE);
        }
        if(pb_login != null){
            pb_login.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity first closes the history panel, then hides the
        // keyboard if a view has focus.
        showHistory(true);
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Rotates the arrow about its centre over 60 ms, from 0 to 180 degrees when opening and from
     * 180 to 0 when closing. clearAnimation stops any rotation still running, setFillAfter keeps
     * the end angle, and a null view is ignored.
     */
    protected void startAnimation(boolean state, View down){
        if(null != down){
            down.clearAnimation();
            RotateAnimation animation = null;
            if(state) {
                animation = new RotateAnimation(0,180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }else{
                animation = new RotateAnimation(180,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            animation.setDuration(60);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(true);
            down.startAnimation(animation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen goes to the background.
        BaseUtil.hintKeyBoard(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_cancel:
            case R.id.btn_cancel:
                onBackPressed();
                break;
            case R.id.layout_his_btn:
                showHistory(false);
                break;
            case R.id.txt_clean:
                // Empties both the in-memory list and the stored history, then refreshes the
                // adapter.
                list.clear();
                Meeting.cleanHistory();
                adapter.notifyDataSetChanged();
                break;
            case R.id.layout_submit:
                // Ignored while the progress bar is shown.
                if(txt_button.getVisibility() == View.VISIBLE){
                    submit();
                }
                break;
        }
    }

    /**
     * Reads the activity's list field directly, so notifyDataSetChanged must follow any change to
     * it. getItemId returns 0 for every row.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycles rows: a new row is inflated only when none is offered, and its TextViews
            // are cached in a ViewHolder stored as the row's tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_meeting_history, null);
                holder = new ViewHolder();
                holder.txt_title = convertView.findViewById(R.id.txt_title);
                holder.txt_code = convertView.findViewById(R.id.txt_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Meeting meeting = list.get(position);
            holder.txt_title.setText("" + meeting.title);
            // Shows the same 8-character slice of meetingCode that an item click puts into the
            // form.
            holder.txt_code.setText("" + meeting.meetingCode.substring(3, 11));
            return convertView;
        }

        private class ViewHolder {
            TextView txt_code;
            TextView txt_title;
        }
    }
}
