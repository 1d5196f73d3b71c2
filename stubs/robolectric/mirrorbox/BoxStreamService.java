/*
 * Stand-in for the screen-mirroring box's stream service (the box's own app, which can't be had
 * here): the service StreamAPI binds to by component. It keeps the callbacks registered with it
 * and passes them what a run mirrors: start, stop, video packets and audio.
 */
package mirrorbox;

import android.content.ComponentName;
import android.os.RemoteException;

import com.eshare.aidl.IStreamCallback;
import com.eshare.aidl.IStreamService;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class BoxStreamService extends IStreamService.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("com.ecloud.eairplay", "com.eshare.service.EShareStreamService");
    /** Packet types: an SPS/PPS packet starts the stream, frames follow. */
    public static final int SPS_PPS = 0x100;
    public static final int FRAME = 0x101;
    private static final String MAC = "box";
    private final List<IStreamCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Makes this box the one a bind to its component reaches. As on a device, unbinding tells the
     * client nothing; only a lost service calls onServiceDisconnected.
     */
    public static BoxStreamService install() {
        BoxStreamService box = new BoxStreamService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(COMPONENT, box);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        return box;
    }

    @Override
    public void registerStreamCallback(IStreamCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterStreamCallback(IStreamCallback callback) {
        callbacks.remove(callback);
    }

    public boolean connected() {
        return !callbacks.isEmpty();
    }

    public void start() throws RemoteException {
        for (IStreamCallback c : callbacks) {
            c.MirrorStart(MAC);
        }
    }

    public void stop() throws RemoteException {
        for (IStreamCallback c : callbacks) {
            c.MirrorStop(MAC);
        }
    }

    public void video(byte[] data, int type) throws RemoteException {
        for (IStreamCallback c : callbacks) {
            c.MirrorProcessVideo(MAC, data, data.length, type);
        }
    }

    public void audio(byte[] pcm) throws RemoteException {
        for (IStreamCallback c : callbacks) {
            c.MirrorProcessAudio(MAC, pcm, pcm.length);
        }
    }
}
