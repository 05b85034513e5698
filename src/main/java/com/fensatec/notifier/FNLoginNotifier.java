package com.fensatec.notifier;

/**
 * Login result for the game. Note: the two onFailed strings are passed in different orders by
 * different callers (message/code and code/message).
 */
public interface FNLoginNotifier {
    void onSuccess(FNLoginUserinfo userinfo);

    void onCancel();

    void onFailed(String message, String code);
}
