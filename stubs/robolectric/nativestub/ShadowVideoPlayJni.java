/*
 * Part of the native meeting libraries' stand-in (see ShadowQCSDK): the native player behind
 * VideoPlay_Jni. It keeps the surfaces the app hands it and whether it is paused, and lets a run
 * play what the player reports back: the composite video stream (pushVideo) and the desktop
 * messages (uiMsgHandle).
 */
package nativestub;

import android.content.res.AssetManager;
import android.view.Surface;

import com.cylenor.sdk.jni.VideoPlay_Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@Implements(value = VideoPlay_Jni.class, isInAndroidSdk = false)
public class ShadowVideoPlayJni {
    private static final Map<Integer, Surface> surfaces = new HashMap<>();
    private static boolean paused;

    public static void reset() {
        synchronized (surfaces) {
            surfaces.clear();
        }
        paused = false;
    }

    @Implementation
    protected void native_init(int playMaxId, int videoPlayType, AssetManager am) {
        reset();
    }

    @Implementation
    protected void native_add_surface(Surface surface, int typeSurface) {
        synchronized (surfaces) {
            surfaces.put(typeSurface, surface);
        }
    }

    @Implementation
    protected void native_dec_surface(int typeSurface) {
        synchronized (surfaces) {
            surfaces.remove(typeSurface);
        }
    }

    @Implementation
    protected void native_is_pause(boolean isPause) {
        paused = isPause;
    }

    public static Surface surface(int type) {
        synchronized (surfaces) {
            return surfaces.get(type);
        }
    }

    public static boolean paused() {
        return paused;
    }

    private static void call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = VideoPlay_Jni.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(VideoPlay_Jni.getInstance(), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A frame of the composite stream, with the layout JSON when it changes ("" when not). */
    public static void frame(byte[] h264, String infoJson) {
        call("pushVideo", new Class<?>[]{int.class, int.class, int.class, boolean.class, int.class, byte[].class, String.class},
                1920, 1080, 1, false, 0, h264, infoJson);
    }

    /** A desktop message: 10 shown, 11 removed, 17 gone for a while, 18 back, 21 presented. */
    public static void desktop(int type) {
        call("uiMsgHandle", new Class<?>[]{byte[].class, int.class}, new byte[]{(byte) type}, 1);
    }
}
