package com.fensatec.callback;

/**
 * Set by the game to handle logout itself; without it the SDK restarts the app.
 */
public interface IFNLogoutCallback {
    void onFinish();
}
