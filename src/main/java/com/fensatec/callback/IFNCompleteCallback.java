package com.fensatec.callback;

/**
 * Called once when an asynchronous step has finished.
 */
public interface IFNCompleteCallback {
    void Done();
}
