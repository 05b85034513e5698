package com.fensatec.notifier;

/**
 * Receives the Adjust id.
 */
public interface FNAdjustIDNotifier {
    void onResult(String adjustId);
}
