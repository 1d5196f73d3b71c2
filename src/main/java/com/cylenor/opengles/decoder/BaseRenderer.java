package com.cylenor.opengles.decoder;

import com.cylenor.videomodule.opengl.util.GlesUtil;

/**
 * Base of the desktop renderers: shader compiling.
 */
public class BaseRenderer {

    public int loadShader(int type, String shaderCode) {
        return GlesUtil.loadShader(type, shaderCode);
    }
}
