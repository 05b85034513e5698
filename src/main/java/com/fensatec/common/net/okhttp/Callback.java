/*
 * Receives an asynchronous request's outcome: body text, or a failure code and message.
 */
package com.fensatec.common.net.okhttp;

public interface Callback {
    void onSuccess(String response);
    void onFailed(int errorCode, String message);
}
