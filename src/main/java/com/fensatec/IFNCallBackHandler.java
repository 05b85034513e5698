package com.fensatec;

/**
 * Single-result callback carrying a string, for example "agree" for the privacy result.
 */
public interface IFNCallBackHandler {
    void onSuccess(String result);
}
