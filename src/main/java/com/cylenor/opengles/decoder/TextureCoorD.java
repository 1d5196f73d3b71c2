package com.cylenor.opengles.decoder;

/**
 * Texture coordinates for DeskRender's quad, whose vertices run top left, bottom left, bottom
 * right, top right. GL textures have t = 0 at the bottom.
 */
public class TextureCoorD {
    /** The whole picture. */
    public static final float[] sCoord = {0, 1, 0, 0, 1, 0, 1, 1};
    /** The whole picture turned by 180 degrees. */
    public static final float[] sCoordR180 = {1, 0, 1, 1, 0, 1, 0, 0};
    /** The whole picture, for the single preview tile. */
    public static final float[] sCoord_preview = sCoord;
    /** Left and right halves, for two tiles. */
    public static final float[] sCoord2L = {0, 1, 0, 0, 0.5f, 0, 0.5f, 1};
    public static final float[] sCoord2R = {0.5f, 1, 0.5f, 0, 1, 0, 1, 1};
    /** Four tiles: the left three quarters, then the right quarter in thirds, bottom to top. */
    public static final float[] sCoord4L_U = {0, 1, 0, 0, 0.75f, 0, 0.75f, 1};
    public static final float[] sCoord4L_D = {0.75f, 1 / 3f, 0.75f, 0, 1, 0, 1, 1 / 3f};
    public static final float[] sCoord4R_U = {0.75f, 2 / 3f, 0.75f, 1 / 3f, 1, 1 / 3f, 1, 2 / 3f};
    public static final float[] sCoord4R_D = {0.75f, 1, 0.75f, 2 / 3f, 1, 2 / 3f, 1, 1};
}
