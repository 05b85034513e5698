/*
 * Routes a game login to either the registered login view or a channel chosen by integer login
 * type. A channel runs only after an account-info query mission succeeds, and it reports back
 * through this manager's own onSuccess/onCancel/onFailed. Those methods then forward the result to
 * the callback field, which each Login call overwrites. On the domestic path, success first passes
 * through FNSdk.antiAddiction. The channel map, the login view and the logout and switch-account
 * callbacks are static and shared by every instance. Logout either hands off to a caller-set
 * callback or waits for counted background logouts, under one lock, before killing and restarting
 * the process.
 */
package com.fensatec.login;

import android.app.Activity;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNLogoutCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.RestartPackage;
import com.fensatec.common.runtime.ThreadExecutor;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.cpsdk.R;
import com.fensatec.help.EventHelp;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNRequestFinishedListener;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.protocol.IFNView;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FNLoginManager implements FNLoginNotifier {
    private static final String TAG = FNLoginManager.class.getSimpleName();
    private static FNLoginManager instance;
    /**
     * Per-instance result target, set by LoginByOverseas or LoginByCn and read by this object's
     * onSuccess, onCancel and onFailed; an object from getNewInstance keeps its own copy while all
     * static state stays shared.
     */
    private FNLoginNotifier callback = null;
    public static IFNView<FNLoginNotifier> loginView;
    /**
     * Keyed by login type; registering a type again replaces the earlier channel. The login and
     * bind paths handle type 0 through loginView and never look it up here.
     */
    private static final Map<Integer, IFNChannelLogin> loginChannelMap = new HashMap();
    private static IFNLogoutCallback logoutCallback;
    private static IFNCallback<String> switchAccountCallback;
    /**
     * Upper bound in milliseconds that the default logout waits for background logouts before it
     * restarts the process.
     */
    private static final long ASYNC_LOGOUT_WAIT_MS = 3000;
    private static final Object ASYNC_LOGOUT_LOCK = new Object();
    /**
     * pendingAsyncLogout and logoutGeneration are read and written only while holding
     * ASYNC_LOGOUT_LOCK. The generation rises when a wait times out, so late finishAsyncLogout
     * calls from that abandoned round are ignored and cannot decrement the reset counter.
     */
    private static int pendingAsyncLogout = 0;
    private static int logoutGeneration = 0;

    /**
     * Lazily creates the shared instance on first call; logout also reads its logout callback
     * through this instance.
     */
    public static FNLoginManager getInstance() {
        if (instance == null) {
            instance = new FNLoginManager();
        }
        return instance;
    }

    /**
     * Gives a manager with an independent callback field; the static channel map, view and
     * callbacks stay shared with the singleton.
     */
    public static FNLoginManager getNewInstance() {
        return new FNLoginManager();
    }

    public static void registerLoginChannel(int loginType, IFNChannelLogin loginChannel) {
        FNLog.d(TAG, "registerLoginChannel >> loginType:" + loginType + " loginChannel:" + loginChannel);
        loginChannelMap.put(loginType, loginChannel);
    }

    public static void registerLoginView(IFNView<FNLoginNotifier> loginView) {
        FNLog.d(TAG, "registerLoginView >>");
        FNLoginManager.loginView = loginView;
    }

    /**
     * Wraps the caller's notifier so that cancel and failure show a toast before forwarding, while
     * success passes straight through. The login type comes from FNUtils.getLoginType().
     */
    public void login(final FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "login >> loginNotifier:" + loginNotifier);
        //如果设置关闭了提示，则不提示
        FNLoginNotifier wrappedNotifier = new FNLoginNotifier() {
            // Evaluated once when the wrapper is created. Any metadata value other than the exact
            // string "false", including absent metadata, keeps the tips shown.
            final boolean isShowLoginTips = !"false".equals(FNUtils.getApplicationMetaData("FN_LOGIN_CALLBACK_TIPS_CONTROL"));

            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                loginNotifier.onSuccess(userinfo);
            }

            @Override
            public void onCancel() {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_login_cancel, false, isShowLoginTips);
                loginNotifier.onCancel();
            }

            @Override
            public void onFailed(String message, String eCode) {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_login_failed, false, isShowLoginTips);
                loginNotifier.onFailed(message, eCode);
            }
        };
        // Step 10 is reported before the overseas/domestic dispatch, so it is logged even when
        // Login returns early.
        ReportHelper.getInstance().addStepEvent(10);
        Login(FNUtils.getLoginType(), wrappedNotifier);
    }

    public void Login(int loginType, FNLoginNotifier loginNotifier) {
        // With a null notifier the call returns silently and no result is ever delivered.
        if (loginNotifier == null) {
            FNLog.d(TAG, "Login callback is null");
            return;
        }
        if (ConfigHelp.isOverseasEnv()) {
            LoginByOverseas(loginType, loginNotifier);
        } else {
            LoginByCn(loginType, loginNotifier);
        }
    }

    /**
     * The caller's notifier is stored as callback unchanged, so overseas success reaches it
     * without the anti-addiction step; the view is given the same notifier.
     */
    private void LoginByOverseas(int loginType, FNLoginNotifier loginNotifier) {
        FNLog.i(TAG, "进入海外UI登录 loginType:"+loginType);
        callback = loginNotifier;
        if (loginView != null) {
            loginView.setLoginCallback(loginNotifier);
        }

        // Type 0 opens the view's login fragment; if no view is registered, nothing happens and no
        // callback fires.
        if (loginType == 0) {
            FNLog.i(TAG, "退出登录，进入第三方登录页面中");
            if (loginView != null) {
                loginView.startLoginFragment();
            }
        } else {
            LoginMission(loginType);
        }
    }


    private void LoginByCn(int loginType, FNLoginNotifier loginNotifier) {
        FNLog.i(TAG, "进入国内UI登录 loginType:"+loginType);
        // Domestic success is handed to FNSdk.antiAddiction together with the caller's notifier
        // rather than delivered directly; cancel and failure go straight through.
        callback = new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                FNSdk.antiAddiction(userinfo, loginNotifier);
            }

            @Override
            public void onCancel() {
                if (loginNotifier != null)
                    loginNotifier.onCancel();
            }

            @Override
            public void onFailed(String message, String eCode) {
                if (loginNotifier != null)
                    loginNotifier.onFailed(message, eCode);
            }
        };

        // For type 0 the view receives the caller's notifier itself, not the wrapper kept in
        // callback.
        if (loginType == 0) {
            if (loginView != null) {
                loginView.setLoginCallback(loginNotifier);
                loginView.startLoginFragment();
            }
        } else {
            LoginMission(loginType);
        }
    }

    /**
     * LoginMission: an unregistered type reports failure through this manager's onFailed, so step
     * 31 is recorded and the stored callback is told. It also sets restartShowLogin and deletes
     * the saved last login type. Otherwise it queues the account query mission, passing 5 as its
     * second argument.
     */
    public void LoginMission(int loginType) {
        FNLog.d(TAG, "LoginMission >> loginType:" + loginType);
        IFNChannelLogin loginChannel = loginChannelMap.get(loginType);
        if (loginChannel == null) {
            FNLog.d(TAG, "LoginType is not supported:" + loginType);
            onFailed("Not Supported", "LoginType is not supported");
            SharedPreUtil.putBoolean(FNContext.getInstance().getGameActivity(), "restartShowLogin", true);
            FNUserinfo.delLastLoginType();
            return;
        }
        FNMissions.addQueryAccountInfoMission(new FNRequestFinishedListener() {
            @Override
            public void onRequestFinished(boolean success) {
                FNLog.d(TAG, "LoginMission onRequestFinished suc:" + success
                        + " accountToken:" + FNUserinfo.getInstance().Token);
                if (!success) {
                    // Routed through this manager's onFailed rather than the stored callback
                    // directly, so the failure step is reported as well.
                    FNLoginManager.this.onFailed("-999", "account init fail");
                } else {
                    // The channel Login is posted to the UI thread handler, whichever thread the
                    // mission finished on.
                    FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            //report
                            ReportHelper.getInstance().addStepEvent(20, loginType);
                            // A fresh channel object logs in with this manager as its notifier, so
                            // its result re-enters onSuccess/onCancel/onFailed below.
                            loginChannel.getNewInstance().Login(FNLoginManager.this);
                        }
                    });
                }
            }
        }, 5);
    }

    /**
     * Bind does not use or change the stored callback. Type 0 opens the bind fragment with false
     * and returns without ever calling bindCallback. An unregistered type fails straight to
     * bindCallback, without touching the restart flag.
     */
    public void Bind(int loginType, final FNLoginNotifier bindCallback) {
        FNLog.d(TAG, "Bind >> loginType:" + loginType + " bindCallback:" + bindCallback);
        if (bindCallback == null) {
            FNLog.d(TAG, "Login callback is null");
            return;
        }
        //登录页面的特殊逻辑
        if (loginType == 0) {
            if (loginView != null) {
                loginView.startBindFragment(false);
            }
            return;
        }

        IFNChannelLogin loginChannel = loginChannelMap.get(loginType);
        if (loginChannel == null) {
            FNLog.d(TAG, "LoginType is not supported:" + loginType);
            bindCallback.onFailed("Not Supported", "LoginType is not supported");
            return;
        }

        loginChannel.getNewInstance().Bind(new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                try {
                    // Delivers FNUserinfo's current login info rather than the userinfo the
                    // channel passed. An exception thrown by bindCallback is caught and logged
                    // instead of propagating into the channel.
                    FNLoginUserinfo loginUserInfo = FNUserinfo.getInstance().getLoginUserInfo();
                    bindCallback.onSuccess(loginUserInfo);
                } catch (Exception e) {
                    FNLog.e(TAG, "Bind onSuccess callback Exception:" + e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                FNLog.d(TAG, "Bind onCancel");
                bindCallback.onCancel();
            }

            @Override
            public void onFailed(String message, String eCode) {
                FNLog.d(TAG, "Bind onFailed");
                bindCallback.onFailed(message, eCode);
            }
        });
    }

    /**
     * Both setters write static fields, so a value set through any instance is seen by all.
     */
    public void setLogoutCallback(IFNLogoutCallback logoutCallback) {
        FNLog.i(TAG, "setLogoutCallback >> callback:" + logoutCallback);
        FNLoginManager.logoutCallback = logoutCallback;
    }

    public void setSwitchAccountCallback(IFNCallback<String> switchAccountCallback) {
        FNLog.i(TAG, "setSwitchAccountCallback >> callback:" + switchAccountCallback);
        FNLoginManager.switchAccountCallback = switchAccountCallback;
    }

    /**
     * An unregistered type is only logged; nothing else is cleared.
     */
    public void clearCache(int loginType) {
        FNLog.d(TAG, "clearCache >> loginType:" + loginType);
        IFNChannelLogin loginChannel = loginChannelMap.get(loginType);
        if (loginChannel == null) {
            FNLog.d(TAG, "LoginType is not supported:" + loginType);
            return;
        }
        loginChannel.clearCache();
    }

    public void clearCache() {
        FNLog.d(TAG, "clearCache >> channel_count:" + loginChannelMap.size());
        // Null entries are skipped, and a throw from one channel is logged without stopping the
        // loop. Account info is cleared once, after all channels.
        for (Map.Entry<Integer, IFNChannelLogin> entry : loginChannelMap.entrySet()) {
            Integer loginType = entry.getKey();
            IFNChannelLogin loginChannel = entry.getValue();
            if (loginChannel == null) {
                FNLog.w(TAG, "clearCache >> loginType:" + loginType + " channel is null");
                continue;
            }
            try {
                FNLog.d(TAG, "clearCache >> loginType:" + loginType
                        + " channel:" + loginChannel.getClass().getSimpleName());
                loginChannel.clearCache();
            } catch (Throwable e) {
                FNLog.e(TAG, "clearCache >> loginType:" + loginType + " fail:" + e.getMessage());
            }
        }
        FNUserinfo.getInstance().clearAccountInfo();
    }

    @Override
    public void onSuccess(final FNLoginUserinfo userinfo) {
        FNLog.d(TAG, "Login onSuccess >> userinfo:" + userinfo);
        ReportHelper.getInstance().addStepEvent(30);
        Activity gameActivity = FNContext.getInstance().getGameActivity();
        if (ConfigHelp.isOverseasEnv()) {
            FNMissions.addEventInfoMission(gameActivity, null, new IFNSysCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    if (data != null) {
                        EventHelp.eventInit(data);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    FNLog.e(TAG, "addEventInfoMission error: " + message);
                }
            });
            String channel = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
            if("Samsung".equals(channel) || "GP".equals(channel) || "OneStore".equals(channel)) {
                if(FNUserinfo.getInstance().needBind) {
                    if (loginView != null) {
                        loginView.startBindFragment(true);
                    }
                    return;
                }
            }

        }
        // Samsung: show bindingFragment-> callback
        FNLog.d(TAG, "Login onSuccess callback");
        // Passes FNUserinfo's login info, not the userinfo parameter received from the channel.
        if (callback != null)
            callback.onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
    }

    @Override
    public void onCancel() {
        FNLog.d(TAG, "Login onCancel >>");
        ReportHelper.getInstance().addStepEvent(32, 0);
        if (callback != null)
            callback.onCancel();
    }

    @Override
    public void onFailed(String message, String eCode) {
        FNLog.d(TAG, "Login onFailed >> code:" + message + " message:" + eCode);
        // The detail is formatted as "[message]eCode", e.g. "[Not Supported]LoginType is not
        // supported" for an unregistered type.
        ReportHelper.getInstance().addStepEvent(31, 0, String.format("[%s]%s", message, eCode));
        if (callback != null)
            callback.onFailed(message, eCode);
    }

    /**
     * Sets restartShowLogin, deletes the last login type and broadcasts the player logout before
     * choosing a branch. With a logout callback set, onFinish is posted to the UI thread after 600
     * ms and the process keeps running.
     */
    public void logout() {
        FNLog.i(TAG, "logout >> 登出 channel_count:" + loginChannelMap.size());
        final Activity gameActivity = FNContext.getInstance().getGameActivity();
        SharedPreUtil.putBoolean(gameActivity, "restartShowLogin", true);
        FNUserinfo.delLastLoginType();
        FNLifecycleBroadcast.getInstance().onPlayerLogout();
        // logout callback
        final IFNLogoutCallback callback = getInstance().getLogoutCallback();
        if (callback != null) {
            //CP处理登出
            FNLog.i(TAG, "使用CP退出登录回调");
            FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            }, 600);
        } else {
            //SDK默认退出登录
            FNLog.i(TAG, "使用SDK默认退出登录逻辑");
            // Resolved on the calling thread before the work is handed to the worker thread.
            final String mainActivityClass = RestartPackage.getMainActivityClass(gameActivity);
            FNLog.i(TAG, "restart >> mainActivityClass:" + mainActivityClass);
            // Captured before scheduling, so the wait belongs to the current round. If another
            // wait times out and bumps the generation first, this wait's loop exits at once.
            final int generation = currentLogoutGeneration();
            ThreadExecutor.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    // 后台异步登出需要先完成，再重启
                    awaitAsyncLogout(generation);
                    FNLog.i(TAG, "restart >> async logout finished");
                    RestartPackage.killProcessRestart(gameActivity, mainActivityClass);
                }
            });
        }

    }

    /**
     * A background logout registers here and must pass the returned generation to
     * finishAsyncLogout. For example, two begin calls make pending 2, and the default logout then
     * waits until both finish or 3000 ms pass.
     */
    public static int beginAsyncLogout() {
        synchronized (ASYNC_LOGOUT_LOCK) {
            pendingAsyncLogout++;
            FNLog.d(TAG, "beginAsyncLogout >> pending:" + pendingAsyncLogout);
            return logoutGeneration;
        }
    }

    public static void finishAsyncLogout(int generation) {
        synchronized (ASYNC_LOGOUT_LOCK) {
            // A generation from a round that already timed out is ignored. Otherwise the counter
            // is decremented but never below zero, and notifyAll wakes the waiter so it rechecks
            // its loop condition.
            if (generation != logoutGeneration) {
                FNLog.w(TAG, "finishAsyncLogout >> stale generation:" + generation);
                return;
            }
            if (pendingAsyncLogout > 0) {
                pendingAsyncLogout--;
            }
            FNLog.d(TAG, "finishAsyncLogout >> pending:" + pendingAsyncLogout);
            ASYNC_LOGOUT_LOCK.notifyAll();
        }
    }

    private static int currentLogoutGeneration() {
        synchronized (ASYNC_LOGOUT_LOCK) {
            return logoutGeneration;
        }
    }

    /**
     * Loops until pending reaches zero or the generation changes. The deadline is fixed at entry,
     * so each wakeup waits only the time remaining: a notify at 1200 ms with one logout still
     * pending leads to a further wait of about 1800 ms.
     */
    private static void awaitAsyncLogout(int generation) {
        synchronized (ASYNC_LOGOUT_LOCK) {
            long deadline = System.currentTimeMillis() + ASYNC_LOGOUT_WAIT_MS;
            while (pendingAsyncLogout > 0 && generation == logoutGeneration) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    FNLog.w(TAG, "awaitAsyncLogout >> timeout pending:" + pendingAsyncLogout);
                    // On timeout, the generation is bumped and pending is reset to zero, so
                    // finishes from the abandoned round are ignored and the next round counts from
                    // zero.
                    logoutGeneration++;
                    pendingAsyncLogout = 0;
                    return;
                }
                try {
                    // wait releases the lock, which lets finishAsyncLogout enter and notify.
                    ASYNC_LOGOUT_LOCK.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns early; the caller still goes on to
                    // restart the process.
                    Thread.currentThread().interrupt();
                    FNLog.w(TAG, "awaitAsyncLogout >> interrupted pending:" + pendingAsyncLogout);
                    return;
                }
            }
        }
    }

    /**
     * The callback is read when the delayed runnable runs, 600 ms later on the UI thread, not when
     * switchAccount is called; if it is null then, the data is dropped.
     */
    public void switchAccount(final String data) {
        FNLog.i(TAG, "switchAccount >> 切换账号");
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (switchAccountCallback == null)
                    return;
                switchAccountCallback.onSuccess(data);
            }
        }, 600);
    }

    /**
     * Returns the live static map itself, so changes made through it alter which channels login,
     * bind and clearCache find.
     */
    public static Map<Integer, IFNChannelLogin> getLoginChannelMap() {
        return loginChannelMap;
    }

    public IFNLogoutCallback getLogoutCallback() {
        return logoutCallback;
    }

    public IFNCallback<String> getSwitchAccountCallback() {
        return switchAccountCallback;
    }
}
