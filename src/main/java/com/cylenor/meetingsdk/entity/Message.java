/*
 * Chat message model whose constructor fills the sender from the room held by SDKApplication. When
 * no room is set, it uses uid 1 and a random name and picture from Temp. The transient fields stay
 * out of Java serialization.
 */
package com.cylenor.meetingsdk.entity;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.util.Temp;

import java.io.Serializable;

public class Message implements Serializable {
    public class MessageConstant {
        public static final int TYPE_GIFT=0;
        public static final int TYPE_MESSAGE=1;
        public static final int TYPE_IMAGE=2;

        public static final int COLOR_MY=-4268598;
        public static final int COLOR_PUBLIC=-1646111;
        public static final int COLOR_PRIVATE=-5507659;
    }
    /**
     * Color and aboutMe are transient, so a deserialized copy gets the defaults 0 and false, not
     * these initializers.
     */
    public transient int color= MessageConstant.COLOR_PUBLIC;
    public transient boolean aboutMe = false;//是否与我相关
    public int cid=0;
    //9、教师屏广上课信息 10、更改会议昵称 2.卡片消息 3.聊天信息
    public int cmd= 3;

    public String from_name;
    public int from_uid;
    public String from_img;

    public int item_tp;
    public String msg_content;
    public int to_uid;

    public int gift_id;
    public int gift_number;

    public transient byte[] headPicData;

    /**
     * Both branches mark the item as a text message and copy the recipient and content; only the
     * sender fields differ.
     */
    public Message(int to_uid,String msg_content){
        Meeting room= SDKApplication.getInstance().room;
        if(room!=null){
            from_name=room.uname;
            from_uid=room.uid;
            from_img=room.upic;
            item_tp=MessageConstant.TYPE_MESSAGE;
            this.msg_content=msg_content;
            this.to_uid=to_uid;
        }else{
            from_name= Temp.randomName();
            from_uid=1;
            from_img= Temp.getPic();
            item_tp=MessageConstant.TYPE_MESSAGE;
            this.msg_content=msg_content;
            this.to_uid=to_uid;
        }
    }

}
