/*
 * Wraps a MediaEngine for voice. The constructor registers the context with
 * NativeWebRtcContextRegistry, Init creates and configures the engine and writes a one-byte
 * config, and StartRecoder and StopRecoder start and stop the engine behind the isStart flag.
 * CmdHandle reacts to one-byte commands by raising the voice-call stream volume and later
 * restoring the saved level. Init must run before SendCmd and WritePlayData, because both use
 * mediaEngine without a null check.
 */
package com.cylenor.sdk;

import android.content.Context;
import android.media.AudioManager;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.util.L;

import org.webrtc.webrtcdemo.MediaEngine;
import org.webrtc.webrtcdemo.NativeWebRtcContextRegistry;

public class voiceobj 
{
	private final static String TAG = "java-voiceobj";

	
	private final int CMD_TO_UI_SETMAX_VOLUME = 16;//要setMaxVolume
	
	private NativeWebRtcContextRegistry contextRegistry = null;
	private MediaEngine mediaEngine = null;
	private boolean isStart = false;
	private Context context = null;
	
	/**
	 * Holds the voice-call volume saved by the last set-max command, which is written back on
	 * recover; it is 0 until the first set-max arrives.
	 */
	private int curVolumeBackup = 0;
	private final int CMD_TO_UI_RECOVER_VOLUME = 17; 
	
	public  interface RecoderDataHandler {
        public void RecoderDataCallback(byte[] b);
    }
		
	public voiceobj(Context ctx)
	{
	    contextRegistry = new NativeWebRtcContextRegistry();
	    contextRegistry.register(ctx);
	    context = ctx;
	}
	
	public int  Init(Context ctx,int sampleRate,int position)
	{
	    mediaEngine = new MediaEngine(ctx,sampleRate);
	    mediaEngine.setAudio(true);
	    mediaEngine.setSpeaker(true);
		// Echo cancellation and noise suppression are on, and automatic gain control is off.
		mediaEngine.setEc(true);
		mediaEngine.setNs(true);
		mediaEngine.setAgc(false);
		
		
		mediaEngine.setCallObj(this);
		
		byte[] config = new byte[1]; 
		config[0] = (byte)position;
		// The position argument goes to the engine as a single-byte play-data write, after the
		// engine is set up.
		WritePlayData(config, 1);  
		
	    isStart = false;
	    return 0;
	}
	
	public int Exit()
	{
        // Errors from dispose or unRegister are swallowed, so isStart is still reset.
        try 
		{
		  if(mediaEngine!=null){mediaEngine.dispose();}
		  contextRegistry.unRegister();
	    } catch (Exception e) {
	    }
		isStart = false;
		return 0;
	}

	public void SetPeerIp(String peerIp)
	{
	    if(null != mediaEngine)
	    {
                mediaEngine.setRemoteIp(peerIp);
	    }
	}
	
	public int StartRecoder()
	{
	    if(null != mediaEngine)
	    {
			// Repeated starts return 0 without restarting the engine; with no engine, nothing
			// happens and 0 is returned too.
			if (isStart)
	       		 return 0;

			mediaEngine.start();
			isStart = true;
	    }
	
		return 0;
	}
		
	public int  StopRecoder()
	{
		if (null != mediaEngine)
		{
			if (!isStart)
	        	return 0;

			mediaEngine.stop();
			isStart = false;
		}
		
		return 0;
	}
	
	public int  StartPlayer()
	{
	  // Returns 0 without doing anything; only StartRecoder and StopRecoder touch the engine.
	  return  0;
	}

	public int  StopPlayer()
	{
	  return  0;
	}

	public int  WritePlayData(byte[] data,int data_len)
	{
        return mediaEngine.WritePlayData(data, data_len);  
	}
	public  static   native  int EnableNetMicroPhone(boolean   enable,int enableIp,int remoteIp);
	
	public  boolean    SendCmd(int  cmd)
	{
        return mediaEngine.sendCmd(cmd);   
	}
	
	public void CmdHandle(byte[] data, int data_len)
	{
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only single-byte commands are handled; data of any other length is ignored.
		if (data_len == 1)
		{
			if (data[0] == CMD_TO_UI_SETMAX_VOLUME)
			{	
                curVolumeBackup=mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                
                L.d(TAG,"ready to set max volume: curVolumeBackup="+curVolumeBackup);
                
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

                int useVolume = maxVolume;
                // For maximums above 2 the level is scaled with integer division: a maximum of 7
                // gives 7*4/10 = 2 when isFishBox is set and 7*8/10 = 5 otherwise. A maximum of 2
                // or less is used as it is.
                if(maxVolume > 2)
                {
					/* 判断是否为鱼盒，是则用最大音量的4成，否则用8成 */
                   if (SDKApplication.getInstance().isFishBox) useVolume = maxVolume*4/10;
                   else useVolume = maxVolume*8/10;
                }
                L.i(TAG, "maxVolume="+maxVolume+" useVolume="+useVolume+" isFishBox="+ SDKApplication.getInstance().isFishBox);
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,useVolume,0);
				 
			}
			else if (data[0] == CMD_TO_UI_RECOVER_VOLUME)
			{
				L.d(TAG,"ready to recover: curVolumeBackup="+curVolumeBackup);
					
				int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				int useVolume = maxVolume;

				// Clamps a backup that is above the current maximum, so a backup of 9 with a
				// maximum of 7 restores 7.
				if(curVolumeBackup > maxVolume)
				{
					curVolumeBackup = maxVolume; //恢复时如果比最大值大，就设成最大值
				}	
				L.d(TAG,"ready to recover: curVolumeBackup="+curVolumeBackup+" maxVolume="+maxVolume);
			    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, curVolumeBackup, 0);
			}
			else
			{
				L.e(TAG,"unkown cmd="+data[0]);
			}
		}

    }

}
