package org.webrtc.webrtcdemo;

import android.content.Context;

import com.cylenor.sdk.voiceobj;

/**
 * One voice channel of the VoiceEngine: its audio processing switches, the speaker, the
 * destination it sends to, and the commands and play data passed to the engine.
 */
public class MediaEngine {
    private static final int VOICE_PORT = 11113;

    private final VoiceEngine voe;
    private final int audioChannel;
    private boolean audioEnabled;
    private boolean running;

    public MediaEngine(Context context, int sampleRate) {
        voe = new VoiceEngine();
        voe.init(sampleRate);
        audioChannel = voe.createChannel();
    }

    public void setAudio(boolean enable) {
        audioEnabled = enable;
    }

    /**
     * Tells the engine whether sound comes from the loudspeaker; the route itself is the audio
     * manager's.
     */
    public void setSpeaker(boolean enable) {
        voe.setLoudspeakerStatus(enable);
    }

    public void setEc(boolean enable) {
        voe.setEcStatus(enable, VoiceEngine.EcModes.AECM);
        voe.setAecmMode(VoiceEngine.AecmModes.SPEAKERPHONE, false);
    }

    public void setNs(boolean enable) {
        voe.setNsStatus(enable, VoiceEngine.NsModes.CONFERENCE);
    }

    public void setAgc(boolean enable) {
        voe.setAgcStatus(enable, VoiceEngine.AgcModes.FIXED_DIGITAL);
    }

    /**
     * The object the engine's one-byte commands (VoiceEngine.recvData) go to.
     */
    public void setCallObj(voiceobj obj) {
        voe.setCallObj(obj);
    }

    public void setRemoteIp(String ip) {
        voe.setSendDestination(audioChannel, VOICE_PORT, ip);
    }

    /**
     * Starts playout and sending on the channel, when audio is on.
     */
    public void start() {
        if (!audioEnabled || running) {
            return;
        }
        voe.startPlayout(audioChannel);
        voe.startSend(audioChannel);
        running = true;
    }

    public void stop() {
        if (!running) {
            return;
        }
        voe.stopSend(audioChannel);
        voe.stopPlayout(audioChannel);
        running = false;
    }

    public int WritePlayData(byte[] data, int length) {
        return voe.writePlayData(data, length);
    }

    public boolean sendCmd(int cmd) {
        return voe.sendCmd(cmd);
    }

    public void dispose() {
        stop();
        voe.deleteChannel(audioChannel);
        voe.dispose();
    }
}
