package com.cylenor.opengles.render;

/**
 * A drawing step that renders its input into an output texture, which the caller attaches to a
 * framebuffer before draw().
 */
public abstract class BaseRenderDrawer {

    public abstract int getOutputTextureId();

    /**
     * Draws one frame; mtx is the input frame's texture transform.
     */
    public abstract void draw(long timestamp, float[] mtx);
}
