package com.cylenor.util;

import android.os.CountDownTimer;

/**
 * Only completion is forwarded; ticks are ignored, so countDownInterval has no visible effect
 * here.
 */
public class CountTimer extends CountDownTimer {
    private ICountTimerCallback callback;

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    public CountTimer(long millisInFuture, long countDownInterval, ICountTimerCallback callback) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // With a null callback the timer finishes silently.
        if (callback != null) {
            callback.onFinish();
        }
    }

    public interface ICountTimerCallback {
        void onFinish();
    }
}
