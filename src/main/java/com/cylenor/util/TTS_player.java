/*
 * Plays short sounds for the meeting UI: three raw clips loaded into a SoundPool under keys 2, 3
 * and 4, and tones from a ToneGenerator. One instance exists per process, built on the context of
 * the first getInstance call. play and stop work on the SoundPool, while playAudio uses the tone
 * generator under mToneGeneratorLock.
 */
package com.cylenor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;

import com.cylenor.meetingsdk.R;

import java.util.HashMap;

@SuppressLint("NewApi")
public class TTS_player {
    // Sound pool keys
    public static final int KEY_SOUND_DUDU = 2;
    /**
     * Keys into soundPoolMap, whose values are the sample IDs returned by SoundPool.load.
     */
    public static final int KEY_SOUND_A3 = 3;
    public static final int KEY_SOUND_A4 = 4;
    private static final int TONE_LENGTH_MS = 30;                           // 按键音长度，单位毫秒

    private static final int TONE_RELATIVE_VOLUME = 70;                    // 按键音音量

    private Object mToneGeneratorLock = new Object();                       // 按键音对象锁

    private ToneGenerator mToneGenerator;
    private Context context;
    private static volatile TTS_player instance;

    /**
     * The context is used only when the instance is first built; later calls' contexts are ignored
     * and the first one stays referenced.
     */
    @SuppressLint("NewApi")
    public static TTS_player getInstance(Context context) {
        if (instance == null) {
            synchronized (TTS_player.class) {
                if (instance == null) {
                    instance = new TTS_player(context);
                }
            }
        }
        return instance;
    }

    private TTS_player(Context context) {
        this.context = context;
        // At most two loaded clips sound at once.
        mSoundPool = new SoundPool.Builder().setMaxStreams(2).build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });
        soundPoolMap = new HashMap<Integer, Integer>();
        // load is asynchronous and the load listener is empty, so nothing waits for loading; a
        // play right after construction can come before its sample is ready.
        soundPoolMap.put(KEY_SOUND_DUDU, mSoundPool.load(context, R.raw.dudu, 1));
        soundPoolMap.put(KEY_SOUND_A3, mSoundPool.load(context, R.raw.as, 1));
        soundPoolMap.put(KEY_SOUND_A4, mSoundPool.load(context, R.raw.an, 1));
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
                try {
                    ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
                } catch (RuntimeException e) {
                }
            }
        }
    }

    /**
     * 拨号按键声
     */
    public void playAudio(int toneType) {
        // toneType is a ToneGenerator tone constant; each tone lasts TONE_LENGTH_MS (30 ms).
        // Returns silently if no generator exists.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                return;
            }
            mToneGenerator.startTone(toneType, TONE_LENGTH_MS);
        }
    }


    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> soundPoolMap;

    // Play sound
    public void play(int tone) {
        if (mSoundPool != null) {
            mSoundPool.stop(tone);
            // Key 0 is an alias for KEY_SOUND_A3. Any other key outside 2 to 4 has no map entry,
            // so get returns null and unboxing it throws NullPointerException. Playback is full
            // volume on both channels, priority 100, no loop, normal rate.
            if (tone == 0) {
                mSoundPool.play(soundPoolMap.get(TTS_player.KEY_SOUND_A3), 1, 1, 100, 0, 1f);
            } else {
                mSoundPool.play(soundPoolMap.get(tone), 1, 1, 100, 0, 1f);
            }
        }
    }

    public void stop(int tone) {
        if (mSoundPool != null) {
            mSoundPool.stop(tone);
        }
    }

}
