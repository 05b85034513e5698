package com.fensatec.protocol;

/**
 * Sends an Adjust event by its event token.
 */
public interface IFNAdjust {
    void onEvent(String eventToken);
}
