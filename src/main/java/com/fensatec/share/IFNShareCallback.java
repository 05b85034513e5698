package com.fensatec.share;

/**
 * Share result carried by ShareParams.
 */
public interface IFNShareCallback {
    void onSuccess();

    void onFailed();
}
