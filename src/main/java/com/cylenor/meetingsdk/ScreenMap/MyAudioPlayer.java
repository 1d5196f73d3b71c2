/*
 * Plays raw 16-bit stereo PCM through a streaming AudioTrack at the sample rate passed to the
 * constructor. Call startPlayAudio, then feed data with playPcm. stopPlay releases the track and
 * sets it to null under audioMutex, so later playPcm calls drop their data; only playPcm checks
 * for the released track.
 */
package com.cylenor.meetingsdk.ScreenMap;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class MyAudioPlayer {

    int frequency = 32000;
    int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;


    // 播放状态
    private boolean isPlaying;
    private byte[] buffer;
    Object audioMutex = new Object();
    private AudioTrack audioplayer ;

    /**
     * The buffer size is the minimum that AudioTrack reports for this rate, channel layout and
     * encoding.
     */
    public MyAudioPlayer(int sampleRateInHz) {
        frequency = sampleRateInHz;
        isPlaying = false;

        // the minimum buffer size needed for streaming mode
        int bufsize = AudioTrack.getMinBufferSize( frequency, channelConfiguration, audioEncoding );
        // 实例化AudioTrack
        audioplayer = new AudioTrack(AudioManager.STREAM_MUSIC,
                frequency,
                channelConfiguration,
                audioEncoding,
                bufsize,
                AudioTrack.MODE_STREAM);  // stream model

    }

    // 开始播放
    public void startPlayAudio() {
        isPlaying = true;

        audioplayer.play();
    }

    /**
     * ret is the number of bytes to write from offset; in stream mode the write blocks until the
     * track has queued them.
     */
    public void playPcm(byte[] data, int offset, int ret) {
        synchronized (audioMutex) {

            if (audioplayer != null)
                audioplayer.write(data, offset, ret);
        }
    }

    // 暂停播放
    public void pause() {
        // flush drops any queued audio that has not played yet, so resume starts with new data.
        audioplayer.flush();
        audioplayer.pause();
    }

    // 继续播放
    public void resume() {
        audioplayer.play();
    }

    /**
     * ***************
     * 停止播放
     * ****************
     */
    public void stopPlay() {
        synchronized (audioMutex) {
            isPlaying = false;
            audioplayer.stop();
            audioplayer.release();
            audioplayer = null;
        }
    }
}
