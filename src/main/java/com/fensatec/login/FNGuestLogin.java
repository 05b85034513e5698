package com.fensatec.login;

import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;

import java.util.HashMap;

/**
 * Overseas guest login, channel type 1: a login request with no third-party credentials, so the
 * server identifies the player by the device fields of the base map.
 */
public class FNGuestLogin implements IFNChannelLogin, FNLoginHandler {

    private static final String TAG = "FNGuestLogin";
    public static final int LOGIN_TYPE = 1;
    private static FNGuestLogin instance;

    /**
     * Shared by Login and Bind; the latest call receives every later result.
     */
    private static FNLoginNotifier callback;

    private FNGuestLogin() {
    }

    public static FNGuestLogin getInstance() {
        if (instance == null) {
            instance = new FNGuestLogin();
        }
        return instance;
    }

    public void init() {
        FNLog.d(TAG, "init");
        FNLoginManager.registerLoginChannel(LOGIN_TYPE, this);
    }

    @Override
    public IFNChannelLogin getNewInstance() {
        return getInstance();
    }

    @Override
    public void Login(FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Login >> loginNotifier:" + loginNotifier);
        callback = loginNotifier;
        FNMissions.addLoginMission(LOGIN_TYPE, new HashMap<String, String>(), this);
    }

    /**
     * A guest account is what other channels bind to; it cannot be bound itself.
     */
    @Override
    public void Bind(FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Bind >> not supported");
        if (loginNotifier != null) {
            loginNotifier.onFailed("Not Supported", "guest bind is not supported");
        }
    }

    @Override
    public void clearCache() {
        FNLog.d(TAG, "clearCache >> nothing cached");
    }

    @Override
    public void onLoginResult(int ret, String msg) {
        FNLog.d(TAG, "onLoginResult >> ret:" + ret + " msg:" + msg);
        if (callback == null) {
            return;
        }
        if (ret == 0) {
            callback.onSuccess(null);
        } else {
            callback.onFailed(ret + "", msg);
        }
    }
}
