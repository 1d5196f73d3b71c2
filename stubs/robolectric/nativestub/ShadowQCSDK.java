/*
 * Stand-in for the native meeting libraries (the JNI side of QCSDK and the meeting server behind
 * it, which can't be had here): a Robolectric shadow of QCSDK's natives that plays the meeting
 * server plainly. It keeps the QCSDK handed to createHandle and answers each call with the
 * messages a server sends back through QCSDK.message_callback, in the byte formats EventUtil
 * parses, built from the call's own arguments. Members other than this client are brought in and
 * moved by a run through the static methods at the end, the way their own clients would.
 * Registered in src/test/resources/robolectric.properties.
 */
package nativestub;

import com.cylenor.sdk.QCSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(value = QCSDK.class, isInAndroidSdk = false)
public class ShadowQCSDK {
    /** The meeting server address the backend stand-in hands out; other addresses don't answer. */
    public static final String MEDIA_HOST = "meeting.example";
    /** The server's video settings for a call: the size the camera is sent at (67), and the send speed (60). */
    public static final int VIDEO_WIDTH = 640;
    public static final int VIDEO_HEIGHT = 480;
    public static final int SEND_KBPS = 600;
    public static final int SEND_RES = 1;
    private static final Charset GBK = Charset.forName("GBK");
    private static final int HEAD_LEN = 2400;
    private static final String WHOLE_ROOM = "00000000000";

    /** A participant as the server knows it. */
    public static class Member {
        public final String uid;
        public final String name;
        public final int routerId;
        public final boolean host;
        final byte[] head;

        Member(String uid, String name, int routerId, boolean host, byte[] head) {
            this.uid = uid;
            this.name = name;
            this.routerId = routerId;
            this.host = host;
            this.head = head;
        }
    }

    private static final Object lock = new Object();
    private static final Map<String, Member> members = new LinkedHashMap<>();
    private static final Set<String> endedMeetings = new HashSet<>();
    private static final List<byte[]> cameraFrames = new ArrayList<>();
    private static final List<byte[]> deskFrames = new ArrayList<>();
    private static final List<String> zooms = new ArrayList<>();
    private static final List<byte[]> deskAudio = new ArrayList<>();
    private static final int KEPT_FRAMES = 16;
    private static int cameraFramesSent;
    private static int deskFramesSent;
    private static ExecutorService wire;
    private static QCSDK client;
    private static String host;
    private static Member self;
    private static String meetingCode;
    private static String deskHolder;
    private static boolean autoConnect;
    private static int nextRouterId = 1;
    /** Counts sessions: a message still on the wire when its session ends is not delivered. */
    private static int session;
    private static boolean previewOn;
    private static boolean deskMapOn;
    private static boolean audioOutputOn = true;

    @Resetter
    public static void reset() {
        synchronized (lock) {
            if (wire != null) {
                wire.shutdownNow();
            }
            wire = null;
            client = null;
            host = null;
            self = null;
            meetingCode = null;
            deskHolder = null;
            autoConnect = false;
            nextRouterId = 1;
            members.clear();
            cameraFrames.clear();
            deskFrames.clear();
            zooms.clear();
            deskAudio.clear();
            cameraFramesSent = 0;
            deskFramesSent = 0;
            previewOn = false;
            deskMapOn = false;
            audioOutputOn = true;
        }
    }

    // ---- the wire back to the client -----------------------------------------------------------

    /** Sends one message to the client, after those sent before it, from the server's thread. */
    private static void send(final int type, final byte[] data) {
        synchronized (lock) {
            final QCSDK to = client;
            final int sentIn = session;
            if (to == null || wire == null) {
                return;
            }
            wire.execute(() -> {
                synchronized (lock) {
                    if (sentIn != session) {
                        return;
                    }
                }
                try {
                    Method callback = QCSDK.class.getDeclaredMethod("message_callback", int.class, byte[].class, QCSDK.class);
                    callback.setAccessible(true);
                    callback.invoke(null, type, data, to);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(Charset.forName("US-ASCII"));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** MemberOnLine (38): the count, then per member uid, name, routerId, device, role and head. */
    private static byte[] online(Collection<Member> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(list.size());
        for (Member m : list) {
            out.write(ascii(m.uid), 0, 11);
            byte[] name = Arrays.copyOf(m.name.getBytes(GBK), 16);
            for (int i = m.name.getBytes(GBK).length; i < 16; i++) {
                name[i] = ' ';
            }
            out.write(name, 0, 16);
            out.write(m.routerId >> 8);
            out.write(m.routerId);
            out.write(1);
            out.write(m.host ? 1 : 2);
            int len = m.head == null ? 0 : HEAD_LEN;
            out.write(len);
            out.write(len >> 8);
            out.write(m.head == null ? new byte[HEAD_LEN] : m.head, 0, HEAD_LEN);
        }
        return out.toByteArray();
    }

    private static String uid11(int uid) {
        return String.format("%011d", uid);
    }

    // ---- the natives ---------------------------------------------------------------------------

    @Implementation
    protected int createHandle(QCSDK qcsdk, int audioSamp, int imageWidth, int imageHeight, int imageFormat,
                               String ip, int port, String parUrl, boolean isNeedSaveRecvedMsg) {
        synchronized (lock) {
            client = qcsdk;
            host = ip;
            if (wire == null) {
                wire = Executors.newSingleThreadExecutor();
            }
            return 1;
        }
    }

    @Implementation
    protected void runService() {
    }

    @Implementation
    protected void destoryHandle(int handle) {
        synchronized (lock) {
            client = null;
            session++;
        }
    }

    /** Logs in with the 11-digit uid; the name and 40x40 head come in the later fields. */
    @Implementation
    protected void applyLoginAccount(int cmd, byte[] number, byte[] password, byte[] headPic, byte[] checkBytes,
                                     boolean isFBox, String deviceId, byte[] lineStatusInfo) {
        synchronized (lock) {
            String uid = new String(number, Charset.forName("US-ASCII"));
            if (!MEDIA_HOST.equals(host) || uid.length() != 11 || headPic == null) {
                send(5, null);
                return;
            }
            byte[] head = lineStatusInfo != null && lineStatusInfo.length == HEAD_LEN ? lineStatusInfo : null;
            self = new Member(uid, new String(headPic, GBK), nextRouterId++, isFBox, head);
            try {
                autoConnect = new org.json.JSONObject(deviceId).optInt("is_auto_connect") == 1;
            } catch (org.json.JSONException e) {
                autoConnect = false;
            }
            send(4, null);
        }
    }

    /**
     * Calls into the meeting: answered (15) and announced (38) with everyone in it, then given the
     * server's send speed (60) and video size (67). A login that asked for automatic connection is
     * then given speech, and a host the desk as well.
     */
    @Implementation
    protected void startupCall(int cmd, byte[] number) {
        synchronized (lock) {
            String code = new String(number, Charset.forName("US-ASCII"));
            if (self == null) {
                return;
            }
            if (!code.matches("000\\d{8}")) {
                send(13, null);
                return;
            }
            if (endedMeetings.contains(code)) {
                send(11, null);
                return;
            }
            meetingCode = code;
            members.put(self.uid, self);
            send(15, null);
            send(38, online(members.values()));
            // The send speed goes before the size: the app keeps only the latest of these messages
            // for the meeting screen, which subscribes after they arrive.
            sendSpeed(SEND_KBPS, SEND_RES);
            videoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
            if (autoConnect) {
                _authorize(self.uid, (byte) 0, true);
                if (self.host) {
                    _authorize(self.uid, (byte) 1, true);
                }
            }
        }
    }

    /** Leaves the call; a host leaving ends the meeting. */
    @Implementation
    protected void hangup(int cmd, byte[] number) {
        synchronized (lock) {
            if (self != null && self.host && meetingCode != null) {
                endedMeetings.add(meetingCode);
            }
            members.clear();
            self = null;
            meetingCode = null;
            deskHolder = null;
            session++;
        }
    }

    /** cmd 42 (raise hand, mic, desk request) is relayed; 45 (step down) revokes speech (41). */
    @Implementation
    protected void liveShowNative(int cmd, byte[] roomNum, byte[] teaNum, byte isApplyLive) {
        synchronized (lock) {
            String uid = new String(teaNum, Charset.forName("US-ASCII")).trim();
            if (meetingCode == null || !meetingCode.equals(new String(roomNum, Charset.forName("US-ASCII")).trim())) {
                return;
            }
            if (cmd == 42 && (WHOLE_ROOM.equals(uid) || members.containsKey(uid))) {
                send(42, concat(new byte[]{0}, ascii(uid), new byte[]{isApplyLive}));
            } else if (cmd == 45 && members.containsKey(uid)) {
                send(41, ascii(uid));
            }
        }
    }

    /** Grants or revokes a member's speech (kind 0) or desk (kind 1); a new desk holder replaces the old. */
    @Implementation
    protected void _authorize(String user, byte desk, boolean isAuthorize) {
        synchronized (lock) {
            if (!members.containsKey(user)) {
                return;
            }
            if (desk == 1 && isAuthorize) {
                if (deskHolder != null && !deskHolder.equals(user) && members.containsKey(deskHolder)) {
                    send(40, concat(ascii(deskHolder), new byte[]{1, 0}));
                }
                deskHolder = user;
            } else if (desk == 1 && user.equals(deskHolder)) {
                deskHolder = null;
            }
            send(40, concat(ascii(user), new byte[]{desk, (byte) (isAuthorize ? 1 : 0)}));
        }
    }

    /** Removes a member from the meeting: MemberOffline (39). */
    @Implementation
    protected void _kickOffUser(String user) {
        synchronized (lock) {
            if (members.remove(user) != null && self != null && !user.equals(self.uid)) {
                send(39, ascii(user));
            }
        }
    }

    /** Keeps the latest frames of each kind; a run reads how many were sent and the last ones. */
    @Implementation
    protected void _sendX264Frame(byte[] dataX264, boolean isIframe, boolean isDesk) {
        synchronized (lock) {
            List<byte[]> frames = isDesk ? deskFrames : cameraFrames;
            if (frames.size() == KEPT_FRAMES) {
                frames.remove(0);
            }
            frames.add(dataX264);
            if (isDesk) {
                deskFramesSent++;
            } else {
                cameraFramesSent++;
            }
        }
    }

    @Implementation
    protected void _sendDeskAudio(byte[] data) {
        synchronized (lock) {
            if (deskAudio.size() == KEPT_FRAMES) {
                deskAudio.remove(0);
            }
            deskAudio.add(data);
        }
    }

    /**
     * The still frame sent while the camera is away: the RGB picture scaled to 320x240, as an
     * H.264 key frame followed by the same picture in I420 (115200 bytes).
     */
    @Implementation
    protected byte[] _setWMFrame(byte[] data, int width, int height) {
        byte[] i420 = StillFrame.i420(data, width, height);
        return concat(StillFrame.h264(i420), i420);
    }

    @Implementation
    protected void _setPreviewStatus(boolean isPreview) {
        previewOn = isPreview;
    }

    @Implementation
    protected void _setDeskMapStatus(boolean isConnectedToLib) {
        deskMapOn = isConnectedToLib;
    }

    @Implementation
    protected void _setIsEnableAudioOutput(boolean isEnable) {
        audioOutputOn = isEnable;
    }

    @Implementation
    protected void _ZoomUserVideoSize(String name, int videoWidth, int videoHeight, byte userType) {
        synchronized (lock) {
            zooms.add(name + ":" + userType);
        }
    }

    // ---- the rest of the meeting, as a run plays it --------------------------------------------

    /** Brings another participant in; it is announced (38) to the client. */
    public static Member join(int uid, String name, boolean isHost) {
        synchronized (lock) {
            Member m = new Member(uid11(uid), name, nextRouterId++, isHost, null);
            members.put(m.uid, m);
            send(38, online(Collections.singletonList(m)));
            return m;
        }
    }

    /** A participant leaves: MemberOffline (39). */
    public static void leave(int uid) {
        synchronized (lock) {
            if (members.remove(uid11(uid)) != null) {
                send(39, ascii(uid11(uid)));
            }
        }
    }

    /** A participant raises or lowers a hand, or asks for the desk or the mic: state as in cmd 42. */
    public static void apply(int uid, int state) {
        synchronized (lock) {
            send(42, concat(new byte[]{0}, ascii(uid11(uid)), new byte[]{(byte) state}));
        }
    }

    /** The host grants or revokes uid's speech (kind 0) or desk (kind 1). */
    public static void authorize(int uid, int kind, boolean on) {
        new ShadowQCSDK()._authorize(uid11(uid), (byte) kind, on);
    }

    /** The host puts this client out of the meeting: KickOffUser (69). */
    public static void kickClient() {
        synchronized (lock) {
            members.remove(self == null ? "" : self.uid);
            send(69, null);
        }
    }

    /**
     * A message with no payload: 6 network lost, 16 peer lost, 29 logged in elsewhere, 46 logged in
     * again after a connection loss, 66 the sync after that is over.
     */
    public static void notify(int type) {
        send(type, null);
    }

    /** Everyone in the meeting announced again (38), as after the connection is re-established (46). */
    public static void announceAll() {
        synchronized (lock) {
            send(38, online(members.values()));
        }
    }

    /** The current speakers (68), by routerId. */
    public static void speakers(int... routerIds) {
        byte[] data = new byte[1 + routerIds.length * 2];
        data[0] = (byte) routerIds.length;
        for (int i = 0; i < routerIds.length; i++) {
            data[1 + 2 * i] = (byte) (routerIds[i] >> 8);
            data[2 + 2 * i] = (byte) routerIds[i];
        }
        send(68, data);
    }

    /** The size the server wants the camera sent at (67): width, then height, 4 bytes each. */
    public static void videoSize(int width, int height) {
        send(67, new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height});
    }

    /** The bitrate the server wants (60): kbps in the low 16 bits, res in the next 8. */
    public static void sendSpeed(int kbps, int res) {
        send(60, new byte[]{0, (byte) res, (byte) (kbps >> 8), (byte) kbps});
    }

    /** The desktop picture's quality (50): the quantiser the server measured. */
    public static void deskQuality(int qp) {
        send(50, new byte[]{(byte) qp});
    }

    public static Member member(int uid) {
        synchronized (lock) {
            return members.get(uid11(uid));
        }
    }

    public static Member self() {
        synchronized (lock) {
            return self;
        }
    }

    public static boolean inCall() {
        synchronized (lock) {
            return meetingCode != null;
        }
    }

    public static int cameraFramesSent() {
        synchronized (lock) {
            return cameraFramesSent;
        }
    }

    public static int deskFramesSent() {
        synchronized (lock) {
            return deskFramesSent;
        }
    }

    /** The latest camera frames sent, oldest first. */
    public static List<byte[]> cameraFrames() {
        synchronized (lock) {
            return new ArrayList<>(cameraFrames);
        }
    }

    /** The latest desktop frames sent, oldest first. */
    public static List<byte[]> deskFrames() {
        synchronized (lock) {
            return new ArrayList<>(deskFrames);
        }
    }

    public static List<byte[]> deskAudio() {
        synchronized (lock) {
            return new ArrayList<>(deskAudio);
        }
    }

    public static List<String> zooms() {
        synchronized (lock) {
            return new ArrayList<>(zooms);
        }
    }

    public static boolean previewOn() {
        return previewOn;
    }

    public static boolean deskMapOn() {
        return deskMapOn;
    }

    public static boolean audioOutputOn() {
        return audioOutputOn;
    }
}
