package com.fensatec.login;

import com.fensatec.notifier.FNLoginNotifier;

/**
 * A login channel registered in FNLoginManager under its login type.
 */
public interface IFNChannelLogin {

    IFNChannelLogin getNewInstance();

    void Login(FNLoginNotifier loginNotifier);

    void Bind(FNLoginNotifier loginNotifier);

    void clearCache();
}
