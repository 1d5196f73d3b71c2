package com.cylenor.videomodule.opengl.filter;

import android.content.res.Resources;
import android.opengl.GLES11Ext;

/**
 * Draws an external OES texture: the frames of a SurfaceTexture fed by a decoder or a camera.
 */
public class OesFilter extends AFilter {

    public OesFilter(Resources res) {
        super(res, "shader/oes.frag");
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }
}
