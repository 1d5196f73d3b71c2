/*
 * Part of the native meeting libraries' stand-in (see ShadowQCSDK): the WebRTC voice engine
 * behind VoiceEngine. It keeps the commands the app sends it and whether it sends and plays, and
 * lets a run deliver the engine's own one-byte commands back to the app (recvData).
 */
package nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.webrtc.webrtcdemo.VoiceEngine;

import java.util.ArrayList;
import java.util.List;

@Implements(value = VoiceEngine.class, isInAndroidSdk = false)
public class ShadowVoiceEngine {
    private static final List<Integer> commands = new ArrayList<>();
    private static VoiceEngine latest;
    private static boolean sending;
    @RealObject
    private VoiceEngine real;

    public static void reset() {
        synchronized (commands) {
            commands.clear();
            latest = null;
            sending = false;
        }
    }

    @Implementation
    protected static long create() {
        return 1;
    }

    @Implementation
    protected int createChannel() {
        synchronized (commands) {
            latest = real;
        }
        return 0;
    }

    @Implementation
    protected boolean sendCmd(int code) {
        synchronized (commands) {
            commands.add(code);
        }
        return true;
    }

    @Implementation
    protected int startSend(int channel) {
        sending = true;
        return 0;
    }

    @Implementation
    protected int stopSend(int channel) {
        sending = false;
        return 0;
    }

    @Implementation
    protected void dispose() {
        sending = false;
    }

    /** The commands sent to the engine, oldest first. */
    public static List<Integer> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public static boolean sending() {
        return sending;
    }

    /** The engine tells the app something, as its native side calls recvData. */
    public static void fromEngine(int command) {
        latest.recvData(new byte[]{(byte) command}, 1);
    }
}
