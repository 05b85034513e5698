package com.fensatec.missions;

/**
 * Told once when a request has finished, with whether it succeeded.
 */
public interface FNRequestFinishedListener {
    void onRequestFinished(boolean success);
}
