/*
 * Collects the integer codes shared between the Java side and the native layer: client platform
 * types, call-control commands, register/login/call requests and in-meeting message types, plus a
 * small holder that pairs one command code with an optional JSON payload. QCSDK uses several of
 * these directly: it passes CMD_StartupCall, CMD_HangUp, emMsgType_Live_LeaveLive and
 * emMsgType_MemberRaiseHands into native calls, and it compares incoming message types against
 * emMsgType_MicEnergy and emMsgType_SendSpeed to skip logging.
 */
package com.cylenor.sdk;

public class NetCmdUtil {
	public static final int CType_PC_WINDOWS = 0x0;
	public static final int CType_PC_MAC = 0x1;
	public static final int CType_WEB = 0x2;//3 ios 4 安卓
	public static final int CType_PHONE_APPLE = 0x3;
	public static final int CType_PHONE_ANDROID = 0x4;
	public static final int CType_PC_WINDOWS_AUDIO_MODE = 0x5;
	
	public static final String BROADCAST = "com.qc.tvphone";
	public static final String TYPE = "type";
	public static final String BODY = "body";
	public static final int CMD_LogonSuccess = 4;
	public static final int CMD_LogonFail = 5;
	public static final int CMD_NetDisconnect = 6;
	public static final int CMD_StartupCall = 7;
	public static final int CMD_HangUp = 9;
	public static final int REQ_REGISTER = 100;
	public static final int REQ_LOGIN = 101;
	public static final int REQ_CALL = 102;

	public static final int CMD_CalledNotOnline = 11;
	public static final int CMD_CalledBusy = 12;
	public static final int CMD_CallTimeOut = 13;
	public static final int CMD_CalledAnswer = 15;
	public static final int CMD_PeerDisconnect = 16;
	
	public static final int CMD_ForceLineOff = 29;		//强制下线（用户在其他终端活动）
	public static final int HEADPIC_LEN = 2400;
	  
	/**
	 * QCSDK compares the emMsgType values against the type it receives in message_callback and
	 * forwards that type unchanged to EventUtil, so changing a value breaks that matching.
	 */
	public static final int emMsgType_MemberOnLine = 38;  //有参会人上线
	public static final int emMsgType_MemberOffline = 39;  //用户打算离开，变成offline
	public static final int emMsgType_MemberAuthorize = 40; //用户有被授权，可以上麦
	public static final int emMsgType_MemberDeauthorize = 41;  //用户被取消授权了
	
	public static final int emMsgType_MemberRaiseHands = 42;  // 有人举手了
	public static final int emMsgType_MemberRoomStatus = 43;  //规定时间，发送会议室相关状态，比如参会人列表，现在在看什么画面，现在的状态等

	public static final int emMsgType_Live_PrivateMsg = 44; 
	public static final int emMsgType_Live_LeaveLive = 45;  
	public static final int emMsgType_ReLogin = 46; //断线了，要从客户端再次登录
	public static final int emMsgType_Result = 47;
	public static final int emMsgType_TeacherLeave = 48;  
	
	public static final int emMsgType_OnLineUserCnt = 49;  
	public static final int emMsgType_DeskQualityAdjust = 50; 
	public static final int emMsgType_DeskEncCtrl = 51; 
	public static final int emMsgType_DeskEncQp = 52; 
	public static final int emMsgType_MicEnergy = 53; 
	
	public static final int emMsgType_DataTransError = 54; 
	public static final int emMsgType_NetIsBad = 55; 
	public static final int emMsgType_RecoverDataTrans = 56; 
	
	/**
	 * The values here are not in numeric order (62 comes before 60, and 67 before 66) and have
	 * gaps, so check the whole list before adding a code so that no value is reused.
	 */
	public static final int emMsgType_RecvVideoTimeout = 62; 
	
	public static final int emMsgType_SendSpeed = 60; 
	
	public static final int emMsgType_SetLineStatus = 64; 
	public static final int emMsgType_SetVideoSize= 67; 
	
	public static final int emMsgType_ReloginSyncInfoEnd = 66; 
	public static final int emMsgType_CurSpeakerIdInfo = 68; 
	
	public static final int emMsgType_KickOffUser= 69; 
	
	/**
	 * json stays null when the single-argument constructor is used, so code that reads it must
	 * handle a missing payload.
	 */
	public String json;
	public int cmd;
	public NetCmdUtil(int cmd){
		this.cmd=cmd;
	}
	public NetCmdUtil(int cmd, String json){
		this.cmd=cmd;
		this.json=json;
	}

}
