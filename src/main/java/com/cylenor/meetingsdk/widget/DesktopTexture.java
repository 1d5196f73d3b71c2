package com.cylenor.meetingsdk.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.cylenor.sdk.jni.VideoPlay_Jni;
import com.cylenor.util.L;

/**
 * Shows another participant's shared screen: while the view's surface exists it is handed to the
 * native player, which decodes and renders the desktop stream into it.
 */
public class DesktopTexture extends TextureView implements TextureView.SurfaceTextureListener {
    /** The player's surface kind for the remote desktop. */
    private static final int SURFACE_DESKTOP = 1;
    private Surface surface;

    public DesktopTexture(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        L.i("DesktopTexture->onSurfaceTextureAvailable->" + width + "x" + height);
        surface = new Surface(surfaceTexture);
        VideoPlay_Jni.getInstance().native_add_surface(surface, SURFACE_DESKTOP);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        L.i("DesktopTexture->onSurfaceTextureSizeChanged->" + width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        L.i("DesktopTexture->onSurfaceTextureDestroyed");
        VideoPlay_Jni.getInstance().native_dec_surface(SURFACE_DESKTOP);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
