package com.fensatec.info;

/**
 * Answer to an FNQueryInfoManager query.
 */
public interface IFNQueryInfoCallback<T> {

    void onSuccess(T result);

    void onError(int code, String message);
}
