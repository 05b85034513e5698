package com.fensatec.callback;

/**
 * Result callback with two outcomes: success with a value, or error with a code and a message.
 * Not related to IFNCallback, which also has a cancel outcome.
 */
public interface IFNSysCallback<T> {
    void onSuccess(T data);

    void onError(int code, String msg);
}
