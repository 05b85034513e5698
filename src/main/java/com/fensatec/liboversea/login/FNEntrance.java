/*
 * Bridges the login manager and the login screen. Calling init registers an instance with
 * FNLoginManager, which then hands it a notifier through setLoginCallback and asks it to open the
 * switch, third-party login or bind page. Each start method launches LoginActivity from the game
 * activity, with the page name under ROUTER_PAGE. The static loginSucceed, loginCancel and
 * loginFailed methods forward outcomes to whichever notifier was stored last. That notifier is
 * static, so it is shared by every instance and lives until the next setLoginCallback.
 */
package com.fensatec.liboversea.login;

import android.content.Intent;

import com.fensatec.FNContext;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.protocol.IFNView;

/**
 * entrance
 */
public class FNEntrance implements IFNView<FNLoginNotifier> {
    private static final String TAG = FNEntrance.class.getSimpleName();


    /**
     * Written by setLoginCallback and read by the static result methods, so results only reach a
     * notifier once one has been set; until then they are silently dropped.
     */
    private static FNLoginNotifier mCallback;

    public static void init() {
        FNLoginManager.registerLoginView(new FNEntrance());
    }

    public static void loginSucceed(FNLoginUserinfo user) {
        // Reading the field once means the null check and the call use the same reference, even if
        // setLoginCallback replaces it in between.
        FNLoginNotifier callback = mCallback;
        if (callback != null) {
            callback.onSuccess(user);
        }
    }

    public static void loginCancel() {
        FNLoginNotifier callback = mCallback;
        if (callback != null) {
            callback.onCancel();
        }
    }

    public static void loginFailed(String code, String error) {
        FNLoginNotifier callback = mCallback;
        if (callback != null) {
            callback.onFailed(code, error);
        }
    }


    @Override
    public void ShowView(FNLoginNotifier notifier) {

    }

    @Override
    public void HideView() {

    }

    @Override
    public void setLoginCallback(FNLoginNotifier callback) {
        mCallback = callback;
    }

    @Override
    public void startSwitchFragment() {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), LoginActivity.class);
        intent.putExtra(LoginActivity.ROUTER_PAGE, LoginActivity.SWITCH_PAGE);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    @Override
    public void startLoginFragment() {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), LoginActivity.class);
        intent.putExtra(LoginActivity.ROUTER_PAGE, LoginActivity.THIRD_PAGE);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    /**
     * When isBeforeLogin is true the state extra makes LoginActivity give the bind page an
     * isNeedCallback argument; otherwise no state extra is sent.
     */
    @Override
    public void startBindFragment(boolean isBeforeLogin) {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), LoginActivity.class);
        intent.putExtra(LoginActivity.ROUTER_PAGE, LoginActivity.BIND_PAGE);
        if (isBeforeLogin) {
            intent.putExtra(LoginActivity.ROUTER_STATE, LoginActivity.BEFORE_LOGIN_STATE);
        }
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }
}
