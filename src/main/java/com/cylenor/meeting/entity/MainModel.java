package com.cylenor.meeting.entity;

import com.chad.library.adapter.base.entity.JSectionEntity;

/**
 * A list row for a sectioned adapter. Header rows carry only group. Item rows carry the meeting
 * fields below.
 */
public class MainModel extends JSectionEntity {
    /**
     * 正在进行中、已结束
     */
    public String group;
    public boolean isHeader; //是否是头部
    public MainModel(){}

    /**
     * Builds a section header row. The no-arg constructor leaves isHeader false, which makes an
     * item row.
     */
    public MainModel(String group) {
        this.isHeader = true;
        this.group = group;
    }
    /**
     * The adapter reads this to choose between the header layout and the item layout.
     */
    @Override
    public boolean isHeader() {
        return isHeader;
    }
    /**
     * name : 会议主持人
     * meetType : 1
     * title : 会议主题
     * description : 会议室概述
     * startTime : 开会时间
     * endTime : 结束时间
     * departments : 允许加入的部门
     * image : 二维码
     */

    public String id;
    public String name;
    public String meetType;
    public String title;
    public String description;
    public long startTime;
    public long endTime;
    public String departments;
    public String image;
    /**
     * pushFlow : 推流地址
     * state : created/exist/closed
     * compereId : 计会人id
     * roomId : 房间id
     * traces : 录制痕迹
     * uids : 成员id数组
     * mediaType : 媒体类型 1 ：音视频， 2 ：语音， 3 ： 屏幕
     */

    public String pushFlow;
    public String state;
    public int compereId;
    public String roomId;
    public String traces;
    public String uids;

    /**
     * 媒体类型 1 ：音视频， 2 ：语音， 3 ： 屏幕
     */
    public int mediaType=1;
    /**
     * loginManner : 0
     */

    public int loginManner;
    /**
     * meetingCode : string
     */

    public String meetingCode;

}
