package com.fensatec.protocol;

import com.fensatec.callback.IFNCallback;

/**
 * Account handler registered by the game through FNSdk.registerAccountHandler.
 */
public interface IAccount {
    void bindAccount(IFNCallback<String> callback);

    void deleteAccount(IFNCallback<Boolean> callback);
}
