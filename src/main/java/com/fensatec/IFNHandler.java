package com.fensatec;

/**
 * Generic result handler: onSuccess with an optional payload, or onFail with a code, a message
 * and an optional payload.
 */
public interface IFNHandler {
    void onSuccess(Object data);

    void onFail(int code, String msg, Object data);
}
