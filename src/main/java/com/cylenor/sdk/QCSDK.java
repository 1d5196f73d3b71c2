/*
 * Loads the native media and protocol libraries when the class is first used, and exposes the
 * session as a singleton backed by a native handle. createInstance stores the video size, image
 * format, server address and parse URL in static fields, and then the private constructor hands
 * them, together with this object, to createHandle and starts the native service. Messages come
 * back through message_callback, which either queues them under listMutex or flushes the queue and
 * passes each message to dispatch_message. There the bytes are decoded as GBK and posted through
 * EventUtil, while the public methods mostly format their arguments and forward them to native
 * calls.
 */
package com.cylenor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Log;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.sdk.event.EventUtil;
import com.cylenor.util.L;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class QCSDK{
    private static final String TAG = "jmsg-QCSDK";
 /**
  * Loads a separate set of libraries; avutil-54 and avcodec-56 are also loaded by the static
  * block, and System.loadLibrary ignores a library already loaded by the same class loader.
  */
 public static void loadQcNativeLib(){
     System.loadLibrary("Voice");
     System.loadLibrary("avutil-54");
     System.loadLibrary("avcodec-56");
     Log.d(TAG,"qc_capture_pre");
     System.loadLibrary("live_native_phone");
 }


    static {
        {
            {
								// Keep this order, because libraries later in the block can depend
								// on the ones above them. The C++ runtime also differs by API
								// level: c++_android7 is loaded from Android 7.0 up, and
								// stlport_shared and gnustl_shared below it.
								if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N )
								{
										System.loadLibrary("c++_android7");  	
								}

								System.loadLibrary("opensles_capture");  
								System.loadLibrary("opensles_player_stereo");    								

								if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
								{
										System.loadLibrary("stlport_shared");  	
								}
								
								System.loadLibrary("avutil-54");
								System.loadLibrary("avcodec-56");
								
								if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
								{
										System.loadLibrary("gnustl_shared");  	
								}
								
								System.loadLibrary("deskx264_dec");
								
								// The native_codec16 to native_codec19 libraries are loaded only
								// on API levels 16 to 19; any other level loads none of them.
								switch(Build.VERSION.SDK_INT)
								{
									case Build.VERSION_CODES.JELLY_BEAN:
											System.loadLibrary("native_codec16");
											break;
									case Build.VERSION_CODES.JELLY_BEAN_MR1:
											System.loadLibrary("native_codec17");
											break;
									case Build.VERSION_CODES.JELLY_BEAN_MR2:
											System.loadLibrary("native_codec18");
											break;
									case Build.VERSION_CODES.KITKAT:
											System.loadLibrary("native_codec19");
											break;
									
									default:break;
								}
								
         					System.loadLibrary("native_x264mediacodec");
								System.loadLibrary("native_x264mediacodec_video");
								 System.loadLibrary("opencv_core");           
							 	System.loadLibrary("opencv_imgproc");          
							 	System.loadLibrary("bpgdec");
								System.loadLibrary("tvpProtocol_pro");
								
								System.loadLibrary("qc_libyuv");
								System.loadLibrary("tvpService_pro");
            }
         }
     }

    private static QCSDK instance = null;
    public  Context context;
    /**********关于音视频相关************/
    private static int width = 320;
    /**
     * createInstance overwrites width, height and imageF before it calls the constructor, so these
     * defaults are not what createHandle receives.
     */
    private static int height = 240;
    private static int imageF = ImageFormat.NV21;
    /**********end*****************/
    private static String serverIp = null;
    private static String parseUrl = null;

    private static int serverPort = 12307;

    /**
     * When this is true, message_callback queues incoming messages in msgList instead of
     * dispatching them; once it is false, the next message flushes the queue first.
     */
    private boolean isNeedSaveRecvedMsg = false; 
    private List<RecvMsg> msgList = null; 
    /**
     * Guards msgList and the flag check, so queuing and flushing cannot interleave.
     */
    private Object listMutex = new Object();
    /**
     * Holds one queued message: its type code and raw bytes, kept as received.
     */
    class RecvMsg{
    	private int type;
    	private byte[] msgData;
    	public RecvMsg(int type, byte[] msgData) {
    		super();
    		this.type = type;
    		this.msgData = msgData;
    	}
    	int getType(){
    		return this.type;
    	}
    	byte[] getMsgData(){
    		return this.msgData;
    	}
    	
    }
    
    private QCSDK() {
        msgList = new ArrayList<RecvMsg>();
        createHandle(QCSDK.this,QCAudioModule.sampleRate,width,height,imageF,serverIp,serverPort,parseUrl, false);
        runService();
    }

    private static void dispatch_message(QCSDK service, int type, byte[] msgData) {
        if(service != null) {
            String msg = "";
            if(type != NetCmdUtil.emMsgType_MicEnergy)
                Log.i(TAG,"[sdk-msg] dispatch: ---------"+type);
            if(msgData != null) {
                try{
                    // Decodes the bytes as GBK. If decoding fails, msg stays empty and the raw
                    // bytes are still sent; null data yields an empty string with null bytes.
                    msg = new String(msgData,"GBK");
                }catch(Exception e) {
                    Log.i(TAG,"[sdk-msg] dispatch: exception");
                }
            }
            // The event goes out before the context check, so a null context only produces a log
            // line.
            EventUtil.getInstance().sendEvent(type, msg, msgData);
            if(service.context == null) {
                Log.e(TAG,"service.context is null ..........");
                return;
            }
        } else {
            Log.i(TAG,"[sdk-msg] dispatch: service is null");
        }
    }

    private static void message_callback(int type,byte[] msgData,QCSDK service) {
        if(service != null) {
            if(type != NetCmdUtil.emMsgType_MicEnergy && type != NetCmdUtil.emMsgType_SendSpeed) {
                Log.e(TAG,"[sdk-msg]recv: type="+type); 
            }
		
		//需要暂存时先缓存消息，否则先派发已缓存的消息
            synchronized(service.listMutex) {
                if(service.isNeedSaveRecvedMsg)
                {
                    service.msgList.add(service.new RecvMsg(type,msgData)); //保存数据
                    return ;
                }
                else
                {
                    // Flushing under the lock sends queued messages in arrival order and ahead of
                    // the current one; the current message is dispatched after the lock is
                    // released.
                    while(service.msgList.size() > 0 ) {
                        QCSDK.RecvMsg tempMsg = service.msgList.remove(0);
                        dispatch_message(service, tempMsg.getType(),tempMsg.getMsgData());
                    }
                }
            }
            dispatch_message(service, type, msgData);
        }
    }

    /**
     * The static fields change on every call, but only the first call, or the first call after
     * destroy, builds the native handle and sets context; later calls leave an existing instance
     * unchanged.
     */
    public static void createInstance(Context context, int videoWidth,int videoHeight,int imageFormat, String ip, int port,String parsingAddress) {
    	L.i("qk: enter createInstance.isFBox=");
        width = videoWidth;
        height = videoHeight;
        imageF = imageFormat;        
        serverIp = ip;
        serverPort = port;
        parseUrl = parsingAddress;
        if(QCSDK.instance == null) {
            instance = new QCSDK();
            instance.context =context;
        }
    }

    public static QCSDK getInstance(Context activity) {
        // Returns null before createInstance and after destroy.
        if(QCSDK.instance == null) {
            return null;
        }
        return QCSDK.instance;
    }

    /** SDK方法*************************************/
    //登录
    public void login(String number,String pwd,byte[] headpic,boolean isFBox,String deviceId,byte[] lineStatusInfo) {
        // The strings are encoded with the platform default charset, so number and pwd must be
        // non-null; the command sent is -1 and no check bytes are sent.
        applyLoginAccount(-1, number.getBytes(), pwd.getBytes(), headpic,null,isFBox, deviceId,lineStatusInfo);
    }

    //主动呼叫
    public boolean call(String number) {
        Log.e("qcs:","拨打:_call:"+number);
        startupCall(NetCmdUtil.CMD_StartupCall,number.getBytes());
        // Returns true whatever the native call does.
        return true;
    }
    //挂断
    public void hangup(String number) {
        hangup(NetCmdUtil.CMD_HangUp,number.getBytes());
    }

    //销毁
    public void destroy() {
        // The singleton and context are cleared before the native handle is released, so
        // getInstance returns null from here on.
        instance = null;
        context = null;
        destoryHandle(0);
    }

    public void liveShowLeaveLive(String roomNum, String teaNum) {

        liveShowNative(NetCmdUtil.emMsgType_Live_LeaveLive,roomNum.trim().getBytes(),teaNum.trim().getBytes(),(byte)0);

    }

    public void kickOffUser(int user) {

        try{
            // User ids are zero-padded to 11 characters, so 123 becomes "00000000123"; formatting
            // or native errors are only logged.
            _kickOffUser(String.format( "%011d", user));
        }catch (Exception e){
            L.e("_kickOffUser uid:"+user+" e:"+e.toString());
        }
    }

    public void liveShowApplyLive(String teaNum,String roomNum, boolean isApply) {
        L.i("liveShowApplyLive num:"+teaNum+" roomId:"+roomNum+" state:"+isApply);

        // Both branches send the raise-hands type and differ only in the last byte: 1 when isApply
        // is true and 0 otherwise.
        if (isApply){
            liveShowNative(NetCmdUtil.emMsgType_MemberRaiseHands, roomNum.trim().getBytes(), teaNum.trim().getBytes(),(byte)1);
        }else{
            liveShowNative(NetCmdUtil.emMsgType_MemberRaiseHands, roomNum.trim().getBytes(), teaNum.trim().getBytes(),(byte)0);

        }
    }
    
    public void liveShowApplyAudio(int user,boolean state) {
        L.i("liveShowApplyAudio num:"+user+" roomId:"+SDKApplication.getInstance().room.meetingCode+" state:"+state);
		
        // This needs a current room in SDKApplication. state true sends 4 and false sends 5, while
        // liveShowApplyDesk below uses 3 and 2.
        liveShowNative(NetCmdUtil.emMsgType_MemberRaiseHands, SDKApplication.getInstance().room.meetingCode.trim().getBytes(), (String.format( "%011d", user)).trim().getBytes(),state?(byte)4:(byte)5);
    }
    public void liveShowApplyDesk(int user,boolean state) {

        L.i("liveShowApplyDesk num:"+user+" roomId:"+SDKApplication.getInstance().room.meetingCode+" state:"+state);
        liveShowNative(NetCmdUtil.emMsgType_MemberRaiseHands, SDKApplication.getInstance().room.meetingCode.trim().getBytes(), (String.format( "%011d", user)).trim().getBytes(),state?(byte)3:(byte)2);
    }


    public void sendPrivateMsg(String teaNum, String msg) {

        // The two strings are joined with no separator, then trimmed as a whole and encoded as
        // GBK.
        String input = teaNum+msg;
        try {
            _sendPrivateMsg(input.trim().getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void setIsSpeaking(boolean isSpeaking) {

        _setIsSpeaking(isSpeaking);
    }
    public void authorizeVideo(int user,boolean isAuthorized) {

        try {
            // This passes 0 as the desk byte with the given flag, while authorizeDesk passes 1 and
            // always true; exceptions are logged, not thrown.
            _authorize(String.format( "%011d", user),(byte)0,isAuthorized);
        }catch (Exception e){

            e.printStackTrace();

            L.w("QCSDK->authorizeVideo-->e:"+e.toString());

        }
    }

    //指定一个人上桌面
    public void authorizeDesk(int user) {

        try {
            _authorize(String.format( "%011d", user),(byte)1,true);
        }catch (Exception e){

            e.printStackTrace();

            L.w("QCSDK->authorizeDesk-->e:"+e.toString());

        }
    }

    public void sendCameraFrame(byte[] dataX264,boolean isIframe) {
        // Camera frames are dropped when there is no room or the meeting is audio-only; the desk
        // frames in sendDeskFrame are not filtered.
        if(SDKApplication.getInstance().room==null || SDKApplication.getInstance().room.mediaType==Meeting.MEDIATYPE_AUDIO)return;
        _sendX264Frame(dataX264,isIframe,false);
    }

    public void sendDeskFrame(byte[] dataX264,boolean isIframe) {
        _sendX264Frame(dataX264,isIframe,true);
    }

    /** native方法**************************************/
    private native int createHandle(QCSDK qcsdk, int audioSamp,int imageWidth,int imageHeight,int imageFormat, String ip, int port,String parUrl, boolean isNeedSaveRecvedMsg);
    private native void destoryHandle(int handle);
    private native void applyLoginAccount(int cmd,byte[] number,byte[] password,byte[] headPic,
                                          byte[] checkBytes,boolean isFBox,String deviceId,byte[] lineStatusInfo);
    private native void hangup(int cmd,byte[] number);
    private native void liveShowNative(int cmd,byte[] roomNum,byte[] teaNum,byte isApplyLive);
    private native void startupCall(int cmd,byte[] number);
    private native void runService();
    private native void _sendPrivateMsg(byte[] msg);
    private native void _kickOffUser(String user);
    private native void _setIsSpeaking(boolean isSpeaking);
    private native void _authorize(String user,byte desk,boolean isAuthorize);



    public  native void _updateCameraPreview(byte[] data,int w,int h,int demoRot);
    public  native void _setDeskMapStatus(boolean isConnectedToLib);
    public  native void _setPreviewStatus(boolean isPreview);
    public  native void _setIsEnableAudioOutput(boolean isEnable);
    public  native void _sendX264Frame(byte[] dataX264,boolean isIframe,boolean isDesk);
    public  native void _sendDeskAudio(byte[] data);
    //设置水印
    public  native byte[] _setWMFrame(byte[] data, int width, int height);

    //控制放大
    public  native void _ZoomUserVideoSize(String name,int videoWidth,int videoHeight,byte userType);

}
