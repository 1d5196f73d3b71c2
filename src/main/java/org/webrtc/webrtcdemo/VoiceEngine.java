/*
 * Wraps a native voice engine whose handle is created once at construction and kept for the
 * object's life. Typed setters convert enum modes to their ordinal before calling private native
 * overloads, so the order of enum constants is the contract with the native side. Received data
 * comes back through recvData, which passes it to the callback object set by setCallObj.
 */
package org.webrtc.webrtcdemo;

import com.cylenor.sdk.voiceobj;

// Wrapper for native library
public class VoiceEngine {
	
	/**
	 * Handle returned by create(); assigned once in the constructor and never changed afterwards.
	 */
	private final long nativeVoiceEngine;
	private voiceobj cbObj = null;
	public VoiceEngine() {
		cbObj = null;
		// The engine exists before any callback object is set, so cbObj stays null until
		// setCallObj.
		nativeVoiceEngine = create();
	}

	public int setAecmMode(AecmModes aecm_mode, boolean cng) {
		// For example, SPEAKERPHONE has ordinal 3, so the native side receives 3.
		return setAecmMode(aecm_mode.ordinal(), cng);
	}

	public int setNsStatus(boolean enable, NsModes ns_mode) {
		return setNsStatus(enable, ns_mode.ordinal());
	}

	public int setAgcStatus(boolean enable, AgcModes agc_mode) {
		return setAgcStatus(enable, agc_mode.ordinal());
	}

	public int setEcStatus(boolean enable, EcModes ec_mode) {
		return setEcStatus(enable, ec_mode.ordinal());
	}

	private static native long create();

	public native int init(int channel);

	public native void dispose();

	public native int setSpeakerVolume(int volume);

	public native int setLoudspeakerStatus(boolean enable);

	public native int startPlayout(int channel);

	public native int stopPlayout(int channel);

	public native int startSend(int channel);

	public native int stopSend(int channel);

	public native int createChannel();

	public native int deleteChannel(int channel);

	public native int setSendDestination(int channel, int port, String ip_address);

	public native int setAgcConfig(AgcConfig config);

	private native int setNsStatus(boolean enable, int mode);

	private native int setAgcStatus(boolean enable, int mode);

	private native int setEcStatus(boolean enable, int mode);

	private native int setAecmMode(int mode, boolean enable);
	
	public native int writePlayData(byte[] data, int length);
	
	public native boolean sendCmd(int code);

	// Supported NS, AGC and EC modes. These modes should be in sync with the
	// modes in the webrtc::NsModes, webrtc::AgcModes and webrtc::EcModes.
	public static enum NsModes {
		/**
		 * Reordering or inserting constants in these enums changes which integer reaches native
		 * code.
		 */
		UNCHANGED, DEFAULT, CONFERENCE, LOW_SUPPRESSION, MODERATE_SUPPRESSION, HIGH_SUPPRESSION, VERY_HIGH_SUPPRESSION,
	}

	public static enum AgcModes {
		UNCHANGED, DEFAULT, ADAPTIVE_ANALOG, ADAPTIVE_DIGITAL, FIXED_DIGITAL
	}

	public static enum EcModes {
		UNCHANGED, DEFAULT, CONFERENCE, AEC, AECM
	}

	// Supported modes for the AECM echo suppressor.
	public static enum AecmModes {
		QUIET_EARPIECE_OR_HEADSET, EARPIECE, LOUD_EARPIECE, SPEAKERPHONE, LOUD_SPEAKERPHONE
	}

	// Keep in sync with webrtc::RTPDirections.
	public static enum RtpDirections {
		INCOMING, OUTGOING
	}

	/**
	 * Immutable AGC parameters passed whole to setAgcConfig; the constructor is package-private,
	 * so only this package can build one.
	 */
	public static class AgcConfig {
		private final int targetLevelDbOv;
		private final int digitalCompressionGaindB;
		private final boolean limiterEnable;

		AgcConfig(int targetLevelDbOv, int digitalCompressionGaindB,
				boolean limiterEnable) {
			this.targetLevelDbOv = targetLevelDbOv;
			this.digitalCompressionGaindB = digitalCompressionGaindB;
			this.limiterEnable = limiterEnable;
		}
	}
	
	public void setCallObj(voiceobj o){
		cbObj = o;
	}
	
	// Called from native code with data to pass on to the callback object.
	public void recvData(byte[] data,int len){
		// Requires setCallObj to have been given a non-null object first, otherwise this
		// dereferences null.
		cbObj.CmdHandle(data,len);
	}
}
