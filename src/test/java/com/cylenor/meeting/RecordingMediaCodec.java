/*
 * install resets the recorded bitrates and replaces Robolectric's codec list with one H.264
 * encoder and decoder, so it must run before a codec is created. Synchronous codecs take input
 * exactly as ShadowMediaCodec does. For asynchronous ones, each queued input passes through the
 * single shared frame-clock thread and then the main looper. setParameters keeps only the bitrate.
 */
package com.cylenor.meeting;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric's codec with H.264 codecs registered (they pass data through), and the bitrates
 * set on running codecs kept. An asynchronous codec takes a buffer back a frame's time later, as
 * a surface encoder gives a frame each time the camera draws one.
 */
@Implements(MediaCodec.class)
public class RecordingMediaCodec extends ShadowMediaCodec {
    /**
     * This list is shared by all codecs and tests. Copy-on-write lets a test read it while codec
     * calls append to it.
     */
    static final List<Integer> bitrates = new CopyOnWriteArrayList<>();
    /**
     * One daemon thread, so pending frames never keep the JVM from exiting.
     */
    private static final ScheduledExecutorService frameClock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "frame clock");
        thread.setDaemon(true);
        return thread;
    });

    static void install() {
        bitrates.clear();
        ShadowMediaCodec.clearCodecs();
        // Input and output buffers are 4096 bytes. Each frame gets a fixed five-byte prefix and
        // then as much input as fits, at most 4091 bytes.
        CodecConfig passThrough = new CodecConfig(4096, 4096, (ByteBuffer in, ByteBuffer out) -> {
            out.put(new byte[]{0, 0, 0, 1, 0x41});
            while (in.hasRemaining() && out.hasRemaining()) {
                out.put(in.get());
            }
        });
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        ShadowMediaCodec.addDecoder("video/avc", passThrough);
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        // isAsync is private in ShadowMediaCodec, so it is read by reflection.
        if (!(boolean) ReflectionHelpers.getField(this, "isAsync")) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        // After 40 ms the input is posted to the main looper. A codec released meanwhile throws
        // IllegalStateException there, and the exception is dropped.
        frameClock.schedule(() -> main.post(() -> {
            try {
                super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            } catch (IllegalStateException released) {
                // the codec stopped meanwhile
            }
        }), 40, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected void setParameters(Bundle params) {
        // Other keys are ignored, and the parameters are not passed on to ShadowMediaCodec.
        if (params.containsKey(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)) {
            bitrates.add(params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        }
    }
}
