/*
 * Turns native network messages, each a type code, a member number string and a raw byte payload,
 * into EventBus events, most of them sticky, and keeps the shared member map in SDKApplication in
 * step with them. sendEvent is the single dispatcher. Member-online payloads go to onLine, which
 * parses each listed member that fits the payload, stores it under its routerId and then calls
 * check. Messages about a member not yet in the map wait in messageReissueQueue, and check replays
 * them after new members arrive, so a grant or offline message that comes before the matching
 * online message still takes effect. A relogin empties the queue and the map, keeping only the own
 * entry.
 */
package com.cylenor.sdk.event;

import com.google.gson.Gson;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Message;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.NetCmdUtil;
import com.cylenor.sdk.QCUIUtil;
import com.cylenor.sdk.jni.VideoPlay_Jni;
import com.cylenor.util.L;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

public class EventUtil {
    /**
     * Shared Gson instance, used to parse chat message JSON and to print events into the log.
     */
    public Gson gson = new Gson();
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile EventUtil instance = null; //单例
    /**
     * Holds messages whose member was not in userMap when they arrived. check drains and replays
     * them, and a relogin clears them.
     */
    public LinkedBlockingQueue<MessageReissue> messageReissueQueue = new LinkedBlockingQueue();//事件补发

    private EventUtil() {
    }

    //获取单例
    public static EventUtil getInstance() {
        // The first test skips the lock once the instance exists. The second test, inside the
        // lock, stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (EventUtil.class) {
                if (instance == null) {
                    instance = new EventUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Dispatches one native message by type. Two cases fall through on purpose: ReLogin into the
     * plain SystemEvent group, and SetVideoSize into the SystemEvent-with-data group. Cases that
     * need a known member look it up in SDKApplication and, if it is absent, queue the arguments
     * for check to replay. Unknown types are ignored.
     */
    public void sendEvent(int type, String number, byte[] data) {
        switch (type) {
            case NetCmdUtil.CMD_LogonSuccess:
            case NetCmdUtil.CMD_LogonFail:
            case NetCmdUtil.CMD_CalledNotOnline:
            case NetCmdUtil.CMD_CallTimeOut:
            case NetCmdUtil.CMD_CalledAnswer:
                // Sticky posting lets a login screen that subscribes after the result arrived
                // still receive it.
                EventBus.getDefault().postSticky(new LoginEvent(type));
                break;
            case NetCmdUtil.emMsgType_ReLogin:
                L.w("EventUtil--------------------emMsgType_ReLogin--------------------------del user");
                // A relogin drops pending replays and all users but the own entry, which the
                // SystemEvent's subscriber reads, before falling through to post the SystemEvent.
                // Users are rebuilt from the next online messages.
                messageReissueQueue.clear();

                //移除所有用户->重新获取
                synchronized (SDKApplication.getInstance().LOCK_USER) {
                    // Map keys are routerId strings, so keeping only the key built from
                    // room.routerId leaves just the own entry. This step locks LOCK_USER, not this
                    // object.
                    SDKApplication.getInstance().userMap.keySet().retainAll(java.util.Collections.singleton("" + SDKApplication.getInstance().room.routerId));
                }
                //继续发送系统事件
            case NetCmdUtil.CMD_NetDisconnect:
            case NetCmdUtil.CMD_PeerDisconnect:
            case NetCmdUtil.CMD_ForceLineOff:
            case NetCmdUtil.emMsgType_DataTransError:
            case NetCmdUtil.emMsgType_NetIsBad:
            case NetCmdUtil.emMsgType_RecvVideoTimeout:
            case NetCmdUtil.emMsgType_ReloginSyncInfoEnd:
                EventBus.getDefault().postSticky(new SystemEvent(type));
                break;
            case NetCmdUtil.emMsgType_SetVideoSize:
                L.e("EventUtil--------->adjustCodecSize type:" + type);
                //继续发送带数据的系统事件
            case NetCmdUtil.emMsgType_DeskQualityAdjust:
            case NetCmdUtil.emMsgType_SendSpeed:
            case NetCmdUtil.emMsgType_KickOffUser:
                // The payload is passed on undecoded, and subscribers interpret it per type.
                EventBus.getDefault().postSticky(new SystemEvent(type, data));
                break;
            case NetCmdUtil.emMsgType_MemberOnLine: {
                //上线，授权等信息
                onLine(type, number, data);
            }
            break;
            case NetCmdUtil.emMsgType_MemberAuthorize: {//成员权限
                L.e("\n\nEventUtil emMsgType_MemberAuthorize:--------视频/桌面  授予权限-------------" + new String(data) + "-------------------------");
                int id;
                try {
                    // The member id is the first 11 bytes of number parsed as an integer. A
                    // shorter or non-numeric number lands in the catch and drops the message.
                    id = Integer.valueOf(new String(number.getBytes(), 0, 11));
                } catch (Exception e) {
                    L.e("EventUtil->emMsgType_MemberAuthorize->" + e.toString());
                    break;
                }
                // An id of 0 is never looked up, and the message is dropped.
                if (id == 0) {
                    L.e("EventUtil->emMsgType_MemberAuthorize->uid==0 break;");
                    break;
                }

                int offset = 0;
                String str = "授权信息:\n";
                str += id + "--";
                offset += 11;
                // Payload layout: 11 bytes skipped, then the authorization type at index 11 (0
                // video, 1 desktop) and the status at index 12, so at least 13 bytes are needed.
                if (data == null || data.length < offset + 2) {
                    L.e("EventUtil->emMsgType_MemberAuthorize->data length invalid");
                    break;
                }
                byte authorType = data[offset++];//0=视频,1=桌面
                byte authorStatus = data[offset];//授权状态：0=不授权,1=授权
                int lineState = 0;
                synchronized (this) {
                    // For an unknown member the message is queued unchanged and handled again when
                    // check runs after the next online message.
                    Users users = SDKApplication.getInstance().getUser(null, id, number);
                    if (users == null) {
                        try {
                            L.e("emMsgType_Result->number:" + number + " uid:" + id + " authType:" + (authorType == 0 ? "视频" : "桌面") + " authStatus:" + (authorStatus == 0 ? "回收权限" : "授予权限") + "------需要补发---------");

                            messageReissueQueue.put(new MessageReissue(type, number, data));//压入队列
                        } catch (Exception e) {
                        }
                        break;
                    }
                    //自己无视频权限时忽略桌面授权
                    if (users.id == SDKApplication.getInstance().room.uid) {
                        if (users.line_state != 2) {
                            if (authorType == 1) {
                                L.e("EventUtil->emMsgType_MemberAuthorize-> uid:" + users.id + " myid:" + SDKApplication.getInstance().room.uid + " user routerId:" + users.routerId + " 收到桌面授权，但无视频权限 忽略此条");
                                break;
                            }
                        }
                    }
                    str += " authType:" + (authorType == 0 ? "视频" : "桌面") + " authStatus:" + (authorStatus == 0 ? "回收权限" : "授予权限");
                    L.i(str);
                    // lineState stays 0 for any status other than 1. For example, type 0 with
                    // status 1 sets line_state to 2, and status 0 sets it to 0.
                    if (authorStatus == 1) {
                        lineState = 2;
                    }
                }
                //同步用户的视频/桌面权限状态，桌面授权时重置其他已授权用户的桌面状态
                synchronized (this) {
                    if (SDKApplication.getInstance().room != null) {
                        // Updates every map entry with this id. A desktop grant also resets
                        // desk_state 2 to 0 on all other members, so earlier desktop holders lose
                        // it.
                        Iterator<Map.Entry<String, Users>> entries = SDKApplication.getInstance().userMap.entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry<String, Users> entry = entries.next();
                            Users u = entry.getValue();
                            if (u.id == id) {
                                if (authorType == 0) {//视频权限
                                    u.line_state = lineState;
                                } else if (authorType == 1) {//桌面权限
                                    u.desk_state = lineState;
                                }
                            } else {
                                if (authorType == 1) {//桌面共享
                                    if (u.desk_state == 2 && lineState == 2) {
                                        u.desk_state = 0;//初始
                                    }
                                }
                            }
                        }
                    }
                }
                // Only statuses 0 and 1 go on to produce an event.
                if (authorStatus != 0 && authorStatus != 1) {
                    L.e("EventUtil->emMsgType_MemberAuthorize-> not find authStatus:" + authorStatus);
                    break;
                }
                boolean isAuthorize = authorStatus == 1;

                L.e("EventUtil->emMsgType_MemberAuthorize-> " + "1" + " isAuthorize:" + isAuthorize);

                // Video and desktop changes go out as separate sticky event types, each carrying
                // the member id and the new grant flag.
                if (authorType == 0) {//视频权限授权或取消
                    VideoAuthorizeEvent event = new VideoAuthorizeEvent();
                    L.e("EventUtil->emMsgType_MemberAuthorize->VideoAuthorizeEvent 2");
                    event.id = id;
                    event.isAuthorize = isAuthorize;
                    L.e("EventUtil->emMsgType_MemberAuthorize->VideoAuthorizeEvent 3");
                    EventBus.getDefault().postSticky(event);
                    L.e("EventUtil->emMsgType_MemberAuthorize->VideoAuthorizeEvent 4 end " + gson.toJson(event));
                } else if (authorType == 1) {//桌面权限授权或取消
                    DesktopAuthorizeEvent event = new DesktopAuthorizeEvent();
                    L.e("EventUtil->emMsgType_MemberAuthorize->DesktopAuthorizeEvent 2");

                    event.id = id;
                    event.isAuthorize = isAuthorize;

                    L.e("EventUtil->emMsgType_MemberAuthorize->DesktopAuthorizeEvent 3");
                    EventBus.getDefault().postSticky(event);
                    L.e("EventUtil->emMsgType_MemberAuthorize->DesktopAuthorizeEvent 4 end " + gson.toJson(event));
                } else {
                    L.e("EventUtil->emMsgType_MemberAuthorize-> not find type:" + authorType);
                }
            }
            break;
            case NetCmdUtil.emMsgType_MemberDeauthorize: {//取消视频授权
                Users users = null;
                synchronized (this) {
                    // Here the member is found by number alone, without parsing an id from it.
                    users = SDKApplication.getInstance().getUser(null, null, number);
                    if ((users) == null) {//需要补发
                        try {
                            L.e("emMsgType_Result:-------取消视频授权------需要补发---------number:" + number);
                            messageReissueQueue.put(new MessageReissue(type, number, data));
                        } catch (Exception e) {
                        }
                        return;
                    }
                }

                synchronized (this) {
                    if (SDKApplication.getInstance().room != null) {
                        VideoAuthorizeEvent event = new VideoAuthorizeEvent();
                        event.number = number;
                        event.isAuthorize = false;
                        // line_state is reset on the looked-up member directly, and the event
                        // names the member by number rather than by id.
                        users.line_state = 0;
                        EventBus.getDefault().postSticky(event);
                    }
                }
            }
            break;
            case NetCmdUtil.emMsgType_MemberRaiseHands: {//举手
                synchronized (this) {
                    // The member number is the 11 bytes starting at the second byte of number.
                    // Eleven zeros address every member.
                    String num = new String(number.getBytes(), 1, 11);
                    // The state byte sits at index 12, so at least 13 bytes are needed.
                    if (data == null || data.length <= 12) {
                        L.e("emMsgType_Result:------emMsgType_MemberRaiseHands------data length invalid");
                        break;
                    }
                    byte state = data[12];
                    if ("00000000000".equals(num)) {//全员
                        L.e("emMsgType_Result:------emMsgType_MemberRaiseHands------全员--------- state:" + state);
                        // The all-member case posts only when this client holds video
                        // authorization. State 4 means all microphones on and any other state
                        // means all off, and the event carries a Users built from the own uid.
                        if (SDKApplication.getInstance().isVideoAuthorize) {
                            int applyType = ApplyEvent.ALL_MIC_OFF;
                            if (state == 4) {
                                applyType = ApplyEvent.ALL_MIC_ON;
                            } else {
                                applyType = ApplyEvent.ALL_MIC_OFF;
                            }
                            EventBus.getDefault().postSticky(new ApplyEvent(applyType, new Users(SDKApplication.getInstance().room.uid)));
                        }
                        break;
                    }
                    // An unknown member is queued for replay, as in the other lookups.
                    Users users = SDKApplication.getInstance().getUser(null, null, num);
                    if (users == null) {
                        try {
                            L.e("emMsgType_Result:------emMsgType_MemberRaiseHands------需要补发---------num:" + num + " state:" + state);
                            messageReissueQueue.put(new MessageReissue(type, number, data));
                        } catch (Exception e) {
                        }
                        return;
                    }
                    if (SDKApplication.getInstance().room != null) {
                        ApplyEvent event = new ApplyEvent(ApplyEvent.APPLY_VIDEO_ON, users);

                        // States 0 to 5 map to video off/on, desktop off/on and microphone
                        // grant/revoke. The matching line_state, desk_state or mic_state is set
                        // before the event is posted.
                        switch (state) {
                            case 0://下视频麦
                                users.line_state = 0;
                                event.type = ApplyEvent.APPLY_VIDEO_OFF;
                                break;
                            case 1://上视频麦
                                users.line_state = 1;
                                event.type = ApplyEvent.APPLY_VIDEO_ON;
                                break;
                            case 2://下桌面演讲
                                users.desk_state = 0;//初始
                                event.type = ApplyEvent.APPLY_DESK_OFF;
                                break;
                            case 3://上桌面演讲
                                users.desk_state = 1;
                                event.type = ApplyEvent.APPLY_DESK_ON;
                                break;
                            case 4://麦上授予权限
                                users.mic_state = 2;
                                event.type = ApplyEvent.APPLY_MIC_ON;
                                break;
                            case 5://麦上收回权限
                                users.mic_state = 1;
                                event.type = ApplyEvent.APPLY_MIC_OFF;
                                break;
                            default:
                                L.e("emMsgType_MemberRaiseHands:state not find-------------------------------------num=" + num + "  state:" + state);
                                break;
                        }
                        L.e("EventUtil->emMsgType_MemberRaiseHands-> " + "4" + " end " + gson.toJson(event));
                        EventBus.getDefault().postSticky(event);
                    }
                    break;
                }
            }
            case NetCmdUtil.emMsgType_Result://授权请求的返回结果
            {
                // Payload: operation at index 0 (1 means authorize), node id in bytes 1 and 2, ack
                // code at index 3. Fewer than 4 bytes drops the message.
                if (data == null || data.length < 4) {
                    L.e("emMsgType_Result:-------授权视频结果-----data length invalid");
                    break;
                }
                byte operation = data[0];
                int nodeId = QCUIUtil.byteToshort(data, 1);//0xFFFF=全员
                // Node 0 and 0xFFFF, the all-member value, have no single member to update and are
                // ignored.
                if (nodeId == 0 || nodeId == 0xFFFF) {
                    L.e("emMsgType_Result:-------授权视频结果-----nodeId==" + nodeId + " 忽略");
                    break;
                }
                byte result = data[3];
                L.e("emMsgType_Result:-------授权视频结果---------------operation:" + (operation == 1 ? "Authorize" : "unAuthorize") + "------------------------nodeId:" + nodeId + " operation：" + (operation == 1 ? "授权" : "取消授权") + " ackCode:" + result);
                Users users = null;
                synchronized (this) {
                    // The node id is a routerId, so the lookup goes by routerId. An unknown one is
                    // queued for replay.
                    users = SDKApplication.getInstance().getUser(nodeId, null, null);
                    if ((users) == null) {//需要补发
                        try {
                            L.e("emMsgType_Result:-------授权视频结果------需要补发（VideoAuthorizeEvent）---------nodeId:" + nodeId + " operation：" + (operation == 1 ? "授权" : "取消授权"));
                            messageReissueQueue.put(new MessageReissue(type, number, data));
                        } catch (Exception e) {
                        }
                        return;
                    }
                }

                synchronized (this) {
                    if (SDKApplication.getInstance().room != null) {//回转结果
                        VideoAuthorizeEvent event = new VideoAuthorizeEvent();
                        event.routerId = nodeId;
                        event.isAuthorize = operation == 1;
                        if (users != null) {
                            // The ack code is only logged. The operation alone sets line_state: 2
                            // for authorize, 0 otherwise.
                            users.line_state = (operation == 1) ? 2 : 0;
                            EventBus.getDefault().postSticky(event);//需要 广播给多个界面
                        }
                    }
                }
            }
            break;
            case NetCmdUtil.emMsgType_CurSpeakerIdInfo: {//当前发言人
                // Byte 0 is the speaker count, and each speaker takes 2 bytes after it, so a count
                // of 3 needs at least 7 bytes. A count above 127 reads as a negative signed byte
                // and is rejected.
                if (data == null || data.length < 1 || data[0] < 0 || data.length < 1 + data[0] * 2) {
                    L.e("EventUtil->curSpeaker->data length invalid");
                    break;
                }
                int speakerCnt = data[0];
                int[] curSpeakerIds = new int[speakerCnt];
                for (int i = 0; i < speakerCnt; i++) {
                    curSpeakerIds[i] = QCUIUtil.byteToshort(data, i * 2 + 1);
                }
                // The ids go to the native player first, and then the raw payload is posted as a
                // SystemEvent.
                VideoPlay_Jni.getInstance().setCurSpeakerIds(curSpeakerIds);
                EventBus.getDefault().postSticky(new SystemEvent(type, data));
            }
            break;

            case NetCmdUtil.emMsgType_MemberOffline:
            case NetCmdUtil.emMsgType_TeacherLeave: {//用户下线
                // Only the first 11 bytes of number identify the member. The queued copy stores
                // this shortened number, so a replay cuts it again to the same value.
                String userNumber = new String(number.getBytes(), 0, 11);
                L.i("emMsgType_MemberOffline:--------------emMsgType_MemberOffline-----------------------number=" + userNumber);
                Users users = null;
                synchronized (this) {
                    users = SDKApplication.getInstance().getUser(null, null, userNumber);
                    if ((users) == null) {//需要补发
                        try {
                            L.e("emMsgType_Result:------emMsgType_MemberOffline------需要补发---------");
                            messageReissueQueue.put(new MessageReissue(type, userNumber, data));
                        } catch (Exception e) {
                        }
                        return;
                    }
                }

                UserEvent event = new UserEvent(UserEvent.TYPE_OFFLINE, users);

                synchronized (this) {
                    if (users != null) {//广播更新用户列表
                        L.w("UserListView->" + "TYPE_OFFLINE" + "--start->删除用户->users.routerId:" + users.routerId + " map:" + SDKApplication.getInstance().userMap.keySet());
                        // The entry is removed by its routerId key before the offline event is
                        // posted, so subscribers see a map that no longer holds the member.
                        SDKApplication.getInstance().userMap.remove("" + users.routerId);
                        L.i("UserListView->" + "TYPE_OFFLINE" + "--end->删除用户->users.routerId:" + users.routerId + " map:" + SDKApplication.getInstance().userMap.keySet());
                    } else {
                        L.w("emMsgType_MemberOffline->删除用户->not find user by number=" + userNumber);
                    }
                }
                EventBus.getDefault().postSticky(event);
            }
            break;

            case NetCmdUtil.emMsgType_Live_PrivateMsg: {
                L.e("emMsgType_Live_PrivateMsg" + number + "<>" + data);
                //消息序列化
                try {
                    // The payload is UTF-8 JSON mapped onto Message. Any exception while decoding
                    // or classifying drops the message without an event.
                    String utf8 = new String(data, "UTF-8");
                    L.e("utf8:" + utf8);
                    Message message = gson.fromJson(utf8, Message.class);
                    L.e("message:" + gson.toJson(message));
                    if (SDKApplication.getInstance().room != null) {
                        // Colour is chosen by sender first, so an own message sent to oneself
                        // counts as own. Only messages from others that are not addressed to
                        // oneself get the sender's head picture.
                        if (message.from_uid == SDKApplication.getInstance().room.uid) {//来自自己的消息
                            message.color = Message.MessageConstant.COLOR_MY;
                        } else if (message.to_uid == SDKApplication.getInstance().room.uid) {//私聊自己
                            message.color = Message.MessageConstant.COLOR_PRIVATE;
                            message.aboutMe = true;
                        } else {//来自其他人的消息
                            message.color = Message.MessageConstant.COLOR_PUBLIC;

                            Users users = SDKApplication.getInstance().getUser(null, message.from_uid, null);
                            if (users != null) {//带上发送者头像
                                message.headPicData = users.headPicData;
                            }
                        }
                    }
                    // Posted with post rather than postSticky, so a chat subscriber registered
                    // later does not receive it.
                    EventBus.getDefault().post(new MessageEvent(message));
                } catch (Exception e) {

                }
                break;
            }

            default:
                break;
        }
    }

    //成员上线
    public void onLine(int type, String number, byte[] data) {
        // Parses a member-online payload. Byte 0 is the member count. Each record holds an 11-byte
        // number, a 16-byte GBK name, a 2-byte routerId, one device byte and one role byte,
        // optionally followed by a 2-byte picture length and 2400 picture bytes. Each member is
        // stored and announced in turn, and queued messages are replayed at the end.
        long now = System.currentTimeMillis();
        L.i("\n \n \n");
        L.i("EventUtil emMsgType_MemberOnLine:-----------------------------------------------start:" + now);
        String name = null;
        // The count comes from a signed byte, so a value above 127 reads as negative and the loop
        // does not run.
        int userCount = data.length > 0 ? data[0] : 0;
        int offset = 1;
        L.i("EventUtil emMsgType_MemberOnLine:msg-length=" + data.length);
        for (int i = 0; i < userCount; i++) {
            // 31 is 11 number bytes, 16 name bytes, 2 routerId bytes, 1 device byte and 1 role
            // byte. A shorter remainder ends parsing, and the rest of the count is skipped.
            if (data.length - offset < 31) {
                L.e("EventUtil emMsgType_MemberOnLine->i=" + i + " data length invalid, offset:" + offset);
                break;
            }
            String num = new String(data, offset, 11).trim();
            offset += 11;
            // The role is read ahead of the name: from the name's start it skips 16 name bytes, 2
            // routerId bytes and 1 device byte.
            byte role = data[offset + 16 + 2 + 1];//角色，位于设备类型之后
            try {
                name = new String(data, offset, 16, "GBK").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            offset += 16;
            L.i("EventUtil emMsgType_MemberOnLine->i=" + i + " num: <" + num + ">" + "role=" + role + " name:" + name);
            int routerId = QCUIUtil.byteToshort(data, offset);
            offset += 2;
            byte device = data[offset];
            // Moves past both the device byte and the role byte.
            offset += 2;//设备类型和角色

            Users users = new Users();
            // The picture block is read only when at least 2402 bytes remain, 2 length bytes plus
            // 2400 picture bytes. Otherwise the record is treated as having no picture and no
            // bytes are consumed.
            if (data.length - offset >= 2402) {
                //头像长度 2 字节 + 头像数据
                try {
                    // The length is read as low byte plus high byte times 256. Only exactly 2400
                    // stores a picture, but 2400 bytes are skipped either way.
                    int iphotolen = data[offset++] + data[offset++] * 256;
                    byte[] fileData = new byte[2400];
                    if (iphotolen == 2400) {//该用户有头像数据
                        System.arraycopy(data, offset, fileData, 0, 2400);
                        users.headPicData = fileData;
                    } else {
                        L.i(i + "--maybe the user num=" + num + " hasn't head picture" + ", len=" + iphotolen);
                    }
                    offset += 2400;
                } catch (Exception e) {
                    L.e("EventUtil->emMsgType_MemberOnLine->i:" + i + " e:" + e.toString());
                    // Rewinds over the 2 length bytes already read.
                    offset -= 2;
                }
            } else {
                L.i("->->->->->->->->->->->->->-------------offset:maybe the user num=" + num + " hasn't head picture");
            }

            try {
                // A non-numeric number is only logged, and the member is still stored below.
                users.id = Integer.valueOf(num.trim());
                L.w("EventUtil emMsgType_MemberOnLine->uid:" + users.id + " room.uid:" + SDKApplication.getInstance().room.uid + " routerId:" + routerId);
                // When the parsed id equals the own uid, the routerId is written to room, which
                // the relogin case uses to keep the own map entry.
                if (users.id == SDKApplication.getInstance().room.uid) {//自己上线，记录routerId
                    L.w("EventUtil emMsgType_MemberOnLine----------------->" + "my online");
                    SDKApplication.getInstance().room.routerId = routerId;
                }
            } catch (Exception e) {
                L.e("EventUtil emMsgType_MemberOnLine->valueOf(" + num.trim() + ")->" + e.toString());
            }
            users.name = name;
            users.role = role;
            users.device = device;
            users.routerId = routerId;
            L.e("EventUtil->emMsgType_MemberOnLine->i:" + i + " id:" + num + " role:" + role + " routerId:" + routerId + "  name:" + users.name);
            synchronized (this) {//按routerId保存用户
                // Keyed by routerId, so a later record with the same routerId replaces the earlier
                // member.
                SDKApplication.getInstance().userMap.put("" + users.routerId, users);
            }
            UserEvent event = new UserEvent(UserEvent.TYPE_ONLINE, users);
            event.routerId = routerId;
            EventBus.getDefault().postSticky(event);//需要 广播给多个界面
        }
        L.i("EventUtil emMsgType_MemberOnLine:-----------------------------------------------end:" + now);
        L.i("\n \n \n \n");
        // Replay runs after all members are stored, so queued messages can find them.
        check();
    }

    //补发队列中的事件
    public void check() {
        // Takes only as many entries as were present at the start. Messages whose member is still
        // unknown are put back by sendEvent and wait for the next online message instead of
        // looping here. For example, with 3 queued and one member still unknown: 3 takes, 1 entry
        // left.
        if (messageReissueQueue.size() > 0) {
            for (int i = 0, queued = messageReissueQueue.size(); i < queued; i++) {
                try {
                    MessageReissue messageReissue = messageReissueQueue.take();
                    if (messageReissue != null) {
                        L.i("EventUtil ->check:--------------补发->" + i + " " + new Gson().toJson(messageReissue));
                        sendEvent(messageReissue.type, messageReissue.number, messageReissue.data);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    //消息补发
    class MessageReissue {
        /**
         * Holds the arguments of a deferred sendEvent call unchanged, except that offline messages
         * store the 11-byte number.
         */
        public int type;
        public String number;
        public byte[] data;

        public MessageReissue(int type, String number, byte[] data) {
            this.type = type;
            this.number = number;
            this.data = data;
        }
    }
}
