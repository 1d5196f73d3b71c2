/*
 * Binds MainModel meeting entries into item_main rows of a BaseQuickAdapter list with load-more
 * support. convert fills in the title, the formatted start and end times and a minutes-until-start
 * badge. The child-click listener set in the constructor handles taps on the row and on delete.
 * Delete posts to the server and removes the entry from the adapter only after the server
 * confirms. The Context passed in is kept for toasts.
 */
package com.cylenor.meeting.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.cylenor.meeting.R;
import com.cylenor.meeting.entity.MainModel;
import com.cylenor.meeting.util.HttpUtils;
import com.cylenor.meeting.util.L;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MainMeetingAdapter extends BaseQuickAdapter<MainModel, BaseViewHolder> implements LoadMoreModule {

    Context context;
    public MainMeetingAdapter(Context context) {
        super(R.layout.item_main);
        this.context = context;
        // Only ids registered here send child clicks to the listener below.
        addChildClickViewIds(R.id.main, R.id.txt_title, R.id.txt_meetingcode, R.id.delete);

        setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                L.e("setOnItemChildClickListener main:" + position);
                // The model is read at click time and captured by the callback; remove(model)
                // finds it by object, so the right entry goes even if positions shift while the
                // request is pending.
                MainModel model = (MainModel)adapter.getItem(position);
                switch (view.getId()) {
                    case R.id.main:
                        Toast.makeText(context, "main", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.delete:
                        // The request body is the common ntspheader object from HttpUtils plus a
                        // meeting object carrying meetingCode. A put failure is ignored and the
                        // request is still sent.
                        JSONObject json = HttpUtils.ntspheader();
                        try {
                            JSONObject meeting = new JSONObject();
                            meeting.put("meetingCode", model.meetingCode);
                            json.put("meeting", meeting);
                        } catch (Exception ignore) {}

                        HttpUtils.getInstance().postJson("meeting/delete", json.toString(), new HttpUtils.HttpCallback() {
                            private Gson gson = new Gson();
                            @Override
                            public void onSuccess(String data) {
                                try {
                                    JSONObject response = new JSONObject(data);
                                    JSONObject ntspheader = response.getJSONObject("ntspheader");
                                    int code = ntspheader.getInt("code");
                                    // Success means ntspheader.code is 200 in the response body.
                                    // Any other code shows ntspheader.msg, and unparsable JSON or
                                    // a missing field shows a generic read-failure toast.
                                    if (code == 200) {
                                        MainMeetingAdapter.this.remove(model);
                                    } else {
                                        Toast.makeText(context, ntspheader.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {
                                    Toast.makeText(context, "读取数据失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    @Override
    protected void convert(BaseViewHolder helper, MainModel model) {
        L.e("convert->isHeader:"+model.isHeader);
        ((TextView)helper.getView(R.id.txt_title)).setText(model.title);
        ((TextView)helper.getView(R.id.txt_date)).setText(timestampToString(model.startTime));
        ((TextView)helper.getView(R.id.txt_time)).setText(timestampToString(model.endTime));


        // dif is the milliseconds until start. The badge shows only for meetings starting within
        // the next 600000 ms (10 minutes). Integer division rounds down: dif = 250000 gives
        // 250000/60/1000 = 4, shown as "4分钟后开始", and under a minute shows 0.
        long dif = model.startTime-System.currentTimeMillis();
        TextView txt_countdown = helper.getView(R.id.txt_countdown);
        if(dif>0 && dif<10*60*1000){
            txt_countdown.setText(dif/60/1000+"分钟后开始");
            txt_countdown.setVisibility(View.VISIBLE);
        }else{
            // Hidden explicitly because recycled row views may still show the badge from an
            // earlier item.
            txt_countdown.setVisibility(View.GONE);
        }
        helper.getView(R.id.img_from).setVisibility(View.GONE);
    }


    /**
     * Formats epoch milliseconds as month-day hour:minute in the device's default time zone, with
     * a new SimpleDateFormat on each call.
     */
    public String timestampToString(long timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        return sdf.format(new Date(timestamp));
    }

}
