/*
 * Recorder contract: support and state queries, elapsed duration, start and stop, and a state
 * listener.
 */
package com.fensatec.record;

/**
 * Screen recorder registered through FNScreenRecordManager.register.
 */
public interface IFNScreenRecord {
    void setListener(FNScreenRecordNotifier listener);

    boolean isSupportRecord();

    boolean isRecording();

    long getRecordDuration();

    void startRecord();

    void stopRecord();
}
