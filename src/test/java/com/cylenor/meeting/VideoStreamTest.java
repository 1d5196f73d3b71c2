/*
 * Pushes frames through ShadowVideoPlayJni into the VideoPlay_Jni singleton's queue, then drains
 * the queue to check which frames were kept, which layout and speaker ids each carries, and how an
 * overfull queue waits for a key frame.
 */
package com.cylenor.meeting;

import com.cylenor.sdk.jni.VideoPlay_Jni;
import com.cylenor.videomodule.entity.ReceivedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nativestub.ShadowVideoPlayJni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules by which VideoPlay_Jni queues the composite stream for the decoder. */
@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {
    private static final byte[] KEY = {0, 0, 0, 1, 0x67, 1, 2, 3};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, 1, 2, 3};
    private static final byte[] P = {0, 0, 0, 1, 0x41, 1, 2, 3};
    /**
     * A singleton: freshProcess gives it a new queue and clears the speaker ids before each test.
     */
    private final VideoPlay_Jni player = VideoPlay_Jni.getInstance();

    @Before
    public void newProcess() {
        Room.freshProcess();
    }

    private List<ReceivedData> drain() {
        List<ReceivedData> out = new ArrayList<>();
        player.allH264DataQueue.drainTo(out);
        return out;
    }

    @Test
    public void keyFramesAreTheSpsOrIdrOnes() {
        assertTrue(player.checkIsIFrame(KEY));
        assertTrue(player.checkIsIFrame(IDR));
        assertEquals(false, player.checkIsIFrame(P));
        assertEquals(false, player.checkIsIFrame(new byte[]{0, 0, 1}));
    }

    @Test
    public void shortFramesAreDroppedAndTheLayoutGoesWithTheNextFrameOnce() {
        // A 5-byte frame is not queued, and its layout is not carried to a later frame (entry 0
        // has none); a 6-byte frame is kept with its own layout, the next frame does not repeat
        // it, "null" and "" give no layout, and speaker ids set before a frame go with it.
        ShadowVideoPlayJni.frame(new byte[5], "{\"vcnt\":0}");
        assertTrue(drain().isEmpty());
        ShadowVideoPlayJni.frame(P, "null");
        ShadowVideoPlayJni.frame(new byte[6], "{\"vcnt\":1}");
        ShadowVideoPlayJni.frame(P, "");
        player.setCurSpeakerIds(new int[]{3});
        ShadowVideoPlayJni.frame(P, "0");
        List<ReceivedData> queued = drain();
        assertEquals(4, queued.size());
        assertNull(queued.get(0).infoJson);
        assertEquals("{\"vcnt\":1}", queued.get(1).infoJson);
        assertNull(queued.get(2).infoJson);
        assertEquals(3, queued.get(3).curSpeakerIds[0]);
    }

    @Test
    public void aQueueOverTwentyFramesDropsFramesUntilAKeyFrame() {
        // The queue accepts 21 frames and then drops; after draining, a P frame is still dropped
        // until IDR arrives, after which IDR and the next P are queued, giving 2.
        for (int i = 0; i < 21; i++) {
            ShadowVideoPlayJni.frame(P, "");
        }
        ShadowVideoPlayJni.frame(P, "");
        ShadowVideoPlayJni.frame(P, "");
        assertEquals(21, player.allH264DataQueue.size());
        drain();
        ShadowVideoPlayJni.frame(P, "");
        assertEquals("still waiting for a key frame", 0, player.allH264DataQueue.size());
        ShadowVideoPlayJni.frame(IDR, "");
        ShadowVideoPlayJni.frame(P, "");
        assertEquals(2, player.allH264DataQueue.size());
    }
}
