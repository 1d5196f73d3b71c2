/*
 * Builds each row of the host's participant list from the inherited list, which the base class's
 * notifyDataSetChanged(HashMap) fills and orders; this class only reads it by position. Rows
 * inflate item_userlist_t once and cache their child views in a ViewHolder stored as the view's
 * tag, so recycled rows are re-bound rather than re-inflated. What a row shows depends on role,
 * line_state, mic_state and desk_state. Its click listeners call QCSDK to toggle audio, grant or
 * revoke video, or move screen sharing, and the more button opens UserListMoreActivity. The
 * context must be an Activity, because a click on the more button casts it to one.
 */
package com.cylenor.meetingsdk.widget.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.UserListMoreActivity;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.QCSDK;
import com.cylenor.util.ImageUtil;
import com.cylenor.util.L;

/**
 * 用户列表
 *
 */

public class HostUserListAdapter extends UserListAdapter {
    /**
     * Used to inflate rows, get the QCSDK instance, decode avatars and start UserListMoreActivity.
     */
    private Context context;

    public HostUserListAdapter(Context context, Meeting room) {
        super(room);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled convertView already carries its ViewHolder as its tag. Every widget state set
        // below must therefore be set on each bind, or a row keeps what the previous user left.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_userlist_t, null);
            holder = new ViewHolder();
            holder.img_pic = convertView.findViewById(R.id.img_pic);
            holder.txt_title = convertView
                    .findViewById(R.id.txt_title);
            holder.txt_apply = convertView
                    .findViewById(R.id.txt_apply);
            holder.layout_mic = convertView.findViewById(R.id.layout_mic);
            holder.layout_desk = convertView.findViewById(R.id.layout_desk);
            holder.img_mic = convertView.findViewById(R.id.img_mic);
            holder.img_desk = convertView.findViewById(R.id.img_desk);
            holder.txt_fayan = convertView.findViewById(R.id.txt_fayan);
            holder.layout_more_info = convertView.findViewById(R.id.layout_more_info);
            holder.txt_more_info_msg = convertView.findViewById(R.id.txt_more_info_msg);
            holder.layout_more = convertView.findViewById(R.id.layout_more);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the listeners created below capture this row's user. Listeners are replaced on
        // every bind, so a recycled row never acts on its old user.
        final Users user = list.get(position);
        String name = (user.name == null) ? "未填写" : user.name;
        // Any teacher-role row gets the red "(主持人，我)" label and no more button. Other rows get the
        // default colour and a more button.
        if (user.role == Users.ROLE_TEACHER) {
            holder.txt_title.setTextColor(0xFFC15454);
            name += " (主持人，我)";
            holder.txt_title.setText(name);
            holder.layout_more.setVisibility(View.GONE);
        } else {
            holder.txt_title.setText(name);
            holder.txt_title.setTextColor(0xFF454545);
            holder.layout_more.setVisibility(View.VISIBLE);
            holder.layout_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the user as the "user" extra. The (Activity) cast is needed for
                    // overridePendingTransition(0, 0), which turns off the switch animation.
                    context.startActivity(new Intent(context, UserListMoreActivity.class).putExtra("user", user));
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            });
        }

        // Both are reset first so a recycled row does not keep an apply tag or screen-share
        // banner. Only the desk_state 1 case below turns the banner back on.
        holder.txt_apply.setVisibility(View.GONE);
        holder.layout_more_info.setVisibility(View.GONE);
        // line_state 2 is the speaking state, the same value the base class counts into
        // videoCount. Only these rows get mic and desk controls.
        if (user.line_state == 2) {
            holder.layout_mic.setVisibility(View.VISIBLE);
            holder.layout_desk.setVisibility(View.VISIBLE);
            if (user.mic_state == 2) {
                // 麦克风开启
                holder.img_mic.setImageResource(R.drawable.ic_ul_mic);
            } else {
                holder.img_mic.setImageResource(R.drawable.ic_ul_mic_);
            }
            // The toggle reads mic_state when clicked: 2 sends false to turn audio off, and any
            // other value sends true.
            holder.img_mic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user.mic_state == 2)
                        QCSDK.getInstance(context).liveShowApplyAudio(user.id, false);
                    else
                        QCSDK.getInstance(context).liveShowApplyAudio(user.id, true);
                }
            });

            // Speaking rows show a red 设为旁听 button whose click revokes the user's video with
            // authorizeVideo(id, false).
            holder.txt_fayan.setText("设为旁听");
            holder.txt_fayan.setTextColor(0xFFFF3C3C);
            holder.txt_fayan.setBackgroundResource(R.drawable.selector_fayan_);
            holder.txt_fayan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QCSDK.getInstance(SDKApplication.getInstance()).authorizeVideo(user.id, false);
                }
            });

            // The button's visibility is set here only when isFishBox is true; there the teacher
            // row hides it.
            if (SDKApplication.getInstance().isFishBox) {
                if (user.role == Users.ROLE_TEACHER)
                    holder.txt_fayan.setVisibility(View.GONE);
                else
                    holder.txt_fayan.setVisibility(View.VISIBLE);
            }

            // desk_state 1 is a pending share request: it shows the banner "name 申请共享屏幕" and the
            // inactive icon. State 0 also uses the inactive icon, 2 uses the active icon, and any
            // other value sets no icon.
            if (user.desk_state == 1) {
                holder.layout_more_info.setVisibility(View.VISIBLE);
                holder.txt_more_info_msg.setText(name + " 申请共享屏幕");
                holder.img_desk.setImageResource(R.drawable.ic_ul_desk_);
            } else if (user.desk_state == 0) {
                holder.img_desk.setImageResource(R.drawable.ic_ul_desk_);
            } else if (user.desk_state == 2) {
                holder.img_desk.setImageResource(R.drawable.ic_ul_desk);
            }
            // If the user is already sharing (desk_state 2), a click hands desk authorization back
            // to room.uid. Otherwise it authorizes the clicked user's id.
            holder.layout_desk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user.desk_state == 2) {
                        L.w("authorize off " + user.id + "->to my desk by click");
                        QCSDK.getInstance(SDKApplication.getInstance()).authorizeDesk(room.uid);
                    } else {
                        L.w("authorize on " + user.id + "->from other desk by click");
                        QCSDK.getInstance(SDKApplication.getInstance()).authorizeDesk(user.id);
                    }
                }
            });

        } else {
            // Non-speaking rows hide all mic and desk controls and the banner.
            holder.layout_mic.setVisibility(View.GONE);
            holder.layout_desk.setVisibility(View.GONE);
            holder.layout_more_info.setVisibility(View.GONE);
            // Rows that are not speaking show txt_fayan in the 允许发言 style, and the click grants
            // video.
            holder.txt_fayan.setText("允许发言");
            holder.txt_fayan.setVisibility(View.VISIBLE);
            // line_state 1 marks a pending request, shown with the 申请中 tag.
            if (user.line_state == 1) {
                holder.txt_apply.setVisibility(View.VISIBLE);
            } else {
                holder.txt_apply.setVisibility(View.GONE);
            }

            holder.txt_fayan.setTextColor(0xFF08141E);
            holder.txt_fayan.setBackgroundResource(R.drawable.selector_fayan);
            holder.txt_fayan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QCSDK.getInstance(SDKApplication.getInstance()).authorizeVideo(user.id, true);
                }
            });
        }

        // headPicData is decoded as I420 into a 40×40 bitmap. If it is absent or fails to decode,
        // the default ic_head avatar is used.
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
     * Caches the child views looked up once per inflated row.
     */
    private class ViewHolder {
        ImageView img_pic;
        TextView txt_title;
        TextView txt_apply;// 申请中
        LinearLayout layout_mic;// 麦克风
        ImageView img_mic;// 麦克风
        LinearLayout layout_desk;// 屏幕
        ImageView img_desk;// 屏幕
        TextView txt_fayan;// 发言
        LinearLayout layout_more_info;// 申请共享屏幕
        TextView txt_more_info_msg;
        LinearLayout layout_more;
    }
}
