/*
 * Part of the native meeting libraries' stand-in (see ShadowQCSDK): the encoding of the still
 * frame that replaces the camera in the background. The picture is written as an H.264 key
 * frame whose macroblocks are all I_PCM (the samples themselves), which any decoder can show.
 */
package nativestub;

import java.io.ByteArrayOutputStream;

final class StillFrame {
    static final int W = 320;
    static final int H = 240;

    private StillFrame() {
    }

    /** The RGB picture (3 bytes a pixel) scaled to 320x240, as I420. */
    static byte[] i420(byte[] rgb, int width, int height) {
        byte[] out = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int p = ((y * height / H) * width + x * width / W) * 3;
                int r = rgb[p] & 0xff, g = rgb[p + 1] & 0xff, b = rgb[p + 2] & 0xff;
                out[y * W + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = W * H + (y / 2) * (W / 2) + x / 2;
                    out[c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[c + W * H / 4] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /** SPS, PPS and an IDR slice of I_PCM macroblocks carrying the I420 picture. */
    static byte[] h264(byte[] i420) {
        Bits sps = new Bits();
        sps.u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(W / 16 - 1).ue(H / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).trailing();
        Bits pps = new Bits();
        pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0)
                .u(1, 1).u(1, 0).u(1, 0).trailing();
        Bits slice = new Bits();
        slice.ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
        int chroma = W * H;
        for (int my = 0; my < H / 16; my++) {
            for (int mx = 0; mx < W / 16; mx++) {
                slice.ue(25).align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        slice.u(8, i420[(my * 16 + y) * W + mx * 16 + x] & 0xff);
                    }
                }
                for (int plane = 0; plane < 2; plane++) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            slice.u(8, i420[chroma + plane * W * H / 4 + (my * 8 + y) * (W / 2) + mx * 8 + x] & 0xff);
                        }
                    }
                }
            }
        }
        slice.trailing();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nal(out, 0x67, sps.bytes());
        nal(out, 0x68, pps.bytes());
        nal(out, 0x65, slice.bytes());
        return out.toByteArray();
    }

    /** A NAL unit with its start code, with emulation prevention bytes inserted. */
    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(new byte[]{0, 0, 0, 1, (byte) header}, 0, 5);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros == 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    /** An RBSP written bit by bit. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        Bits trailing() {
            return u(1, 1).align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
