/*
 * Audio module contract: set the three flags, call startProcess, then stopProcess to end.
 */
package com.cylenor.sdk;

public interface IQCAudioModule {

    void SetIsLine(boolean isLine);
    void SetIsPlug(boolean isPlug);
    void SetIsFishBox(boolean isFishBox);
    void startProcess();
    void stopProcess();
}
