package com.fensatec.protocol;

/**
 * Sends a Firebase event by name.
 */
public interface IFNFirebase {
    void onEvent(String eventName);
}
