package com.fensatec.callback;

/**
 * Result callback with three outcomes: success with a value, cancel, or error with a code and a
 * message.
 */
public interface IFNCallback<T> {
    void onSuccess(T data);

    void onCancel();

    void onError(int code, String msg);
}
