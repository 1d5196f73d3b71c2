/*
 * Builds each row of the user list seen by a non-host participant from the inherited list,
 * inflating item_userlist_s and caching its child views in a ViewHolder tag. Rows label the host
 * and the local user and show mic and screen-share indicators, but offer no control over other
 * users. The only action is a 发言 button on the local user's own speaking row, which asks QCSDK to
 * leave the live session.
 */
package com.cylenor.meetingsdk.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.QCSDK;
import com.cylenor.util.ImageUtil;

public class WatchUserListAdapter extends UserListAdapter {
    /**
     * Used to inflate rows, reach QCSDK and decode avatars.
     */
    private Context context;

    public WatchUserListAdapter(Context context, Meeting room) {
        super(room);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_userlist_s, null);
            holder = new ViewHolder();
            holder.txt_title = convertView.findViewById(R.id.txt_title);
            holder.img_pic = convertView.findViewById(R.id.img_pic);
            holder.img_mic = convertView.findViewById(R.id.img_mic);
            holder.img_desk = convertView.findViewById(R.id.img_desk);
            holder.txt_apply = convertView.findViewById(R.id.txt_apply);
            holder.txt_fayan = convertView.findViewById(R.id.txt_fayan);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Users user = list.get(position);
        String name = (user.name == null) ? "未填写" : user.name;
        // Teacher rows are red and get "(主持人，我)" when they are the local user, otherwise "(主持人)".
        // Other rows get "(我)" only for the local user.
        if (user.role == Users.ROLE_TEACHER) {
            holder.txt_title.setTextColor(0xFFC15454);
            if (user.id == room.uid)
                name += " (主持人，我)";
            else
                name += " (主持人)";
            holder.txt_title.setText(name);
        } else {
            if (user.id == room.uid)
                name += " (我)";
            holder.txt_title.setText(name);
            holder.txt_title.setTextColor(0xFF454545);
        }

        // Speaking rows (line_state 2) hide the apply tag and show a blue speaker icon, filled
        // when mic_state is 2.
        if (user.line_state == 2) {
            holder.txt_apply.setVisibility(View.GONE);
            holder.img_mic.setVisibility(View.VISIBLE);
            if (user.mic_state == 2) {
                // 麦克风开启
                holder.img_mic.setImageResource(R.drawable.ic_speaker_blue);
            } else {
                holder.img_mic.setImageResource(R.drawable.ic_speaker_blue_);
            }

            // The share icon is visible only when desk_state is 2.
            if (user.desk_state == 2) {
                holder.img_desk.setVisibility(View.VISIBLE);
            } else {
                holder.img_desk.setVisibility(View.GONE);
            }

            // Only the local user's speaking row shows the button. Its click passes the meeting
            // code as text and room.uid zero-padded to 11 digits, so uid 12345 becomes
            // "00000012345".
            if (user.id == room.uid) {
                holder.txt_fayan.setVisibility(View.VISIBLE);
                holder.txt_fayan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QCSDK.getInstance(context).liveShowLeaveLive(room.meetingCode + "",
                                String.format("%011d", room.uid));
                    }
                });
            } else
                holder.txt_fayan.setVisibility(View.GONE);
        } else {
            // Non-speaking rows hide the mic, desk and 发言 widgets. Only line_state 1 shows the 申请中
            // tag.
            holder.img_mic.setVisibility(View.GONE);
            holder.img_desk.setVisibility(View.GONE);
            holder.txt_fayan.setVisibility(View.GONE);
            if (user.line_state == 1) {
                holder.txt_apply.setVisibility(View.VISIBLE);
            } else {
                holder.txt_apply.setVisibility(View.GONE);
            }
        }
        // Applied after both branches, so a non-speaking row with desk_state 2 still shows the
        // share icon that the branch above hid.
        if (user.desk_state == 2) {
            holder.img_desk.setVisibility(View.VISIBLE);
        }

        // The avatar is a 40×40 bitmap decoded from I420 data, with ic_head when there is no data
        // or the decode returns null.
        if (user.headPicData != null) {
            holder.img_pic.setVisibility(View.VISIBLE);
            Bitmap bm = ImageUtil.getInstance().getBitmapByI420(context,
                    user.headPicData, 40, 40);
            if (bm != null) {
                holder.img_pic.setImageBitmap(bm);
            } else {
                holder.img_pic.setImageResource(R.drawable.ic_head);
            }
        } else {
            holder.img_pic.setImageResource(R.drawable.ic_head);
        }

        return convertView;
    }

    /**
     * Holds the views looked up once per inflated row, reused through the view's tag.
     */
    private class ViewHolder {
        ImageView img_pic;
        TextView txt_title;
        TextView txt_apply;// 申请中
        TextView txt_fayan;// 发言
        ImageView img_mic;// 麦克风
        ImageView img_desk;// 屏幕
    }
}
