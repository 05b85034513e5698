/*
 * Static entry point that the game calls for setup, login, payment, reporting, ads, sharing, links
 * and Play Games features, holding the registered handlers in static fields and forwarding
 * everything else to manager singletons. Most action methods post a Runnable to the UI thread
 * handler from FNContext, so the work runs on the main thread after the call has returned. Init,
 * initCallback and initChannelCallback share initCallback and channelInitState, and whichever of
 * them sees both the account and channel results delivers the single answer. Reporting methods
 * first write FNUserinfo, FNAdjustInfo or FNContext fields and then queue FNMissions or
 * FNDataMissions tasks, choosing between the two by ConfigHelp.isOverseasEnv in several places.
 * Optional features such as review, PGS, customer service, Adjust and Firebase answer "not
 * supported" or only log when no handler has been registered.
 */
package com.fensatec;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fensatec.analysis.FNActInfo;
import com.fensatec.analysis.FNGrowthInfo;
import com.fensatec.analysis.FNResourceChange;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.callback.IFNLogoutCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.callback.PermissionCheckCallBack;
import com.fensatec.callback.data.FNDeviceData;
import com.fensatec.callback.data.FNErrorData;
import com.fensatec.callback.data.FNGameData;
import com.fensatec.callback.data.FNPayData;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.DeviceInfo;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.conf.GameCnfV1;
import com.fensatec.event.EventManager;
import com.fensatec.help.EventHelp;
import com.fensatec.help.LinkHelp;
import com.fensatec.info.CallManager;
import com.fensatec.info.CallParams;
import com.fensatec.info.FNQueryInfoManager;
import com.fensatec.info.QueryParams;
import com.fensatec.lifecycles.FNActivityLifecycleCallbacks;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.market.IAppMarket;
import com.fensatec.market.MarketParams;
import com.fensatec.market.imp.GooglePlayMarket;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.net.NetUtil;
import com.fensatec.notifier.FNAdjustIDNotifier;
import com.fensatec.notifier.FNBindNotifier;
import com.fensatec.notifier.FNEventListener;
import com.fensatec.notifier.FNFirebaseSessionIdNotifier;
import com.fensatec.notifier.FNItemPriceNotifier;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginStatusChangeNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.notifier.FNSwitchLifeNotifier;
import com.fensatec.notifier.FnAdNoifier;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.notifier.FnTopOnNoifier;
import com.fensatec.platform.PlatformManager;
import com.fensatec.platform.PlatformParams;
import com.fensatec.protocol.IAccount;
import com.fensatec.protocol.IAntiAddiction;
import com.fensatec.protocol.IFNAdjust;
import com.fensatec.protocol.IFNCustomerService;
import com.fensatec.protocol.IFNFirebase;
import com.fensatec.protocol.IFNPayment;
import com.fensatec.protocol.IFNPgs;
import com.fensatec.protocol.IFNReview;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.LocalProduct;
import com.fensatec.record.FNScreenRecordManager;
import com.fensatec.record.FNScreenRecordNotifier;
import com.fensatec.report.ReportHelper;
import com.fensatec.share.FNShareManager;
import com.fensatec.share.ShareParams;
import com.fensatec.store.StoreManager;
import com.fensatec.survey.SurveyActivity;
import com.fensatec.type.FNReportType;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserData;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.PermissionsUtil;
import com.fensatec.util.TimeZoneUtil;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.FNDeviceIdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FNSdk {
    /**
     * Log tag passed to the FNLog calls in this class; it is public and not final, so other code
     * can change it.
     */
    public static String TAG = "FNSdk";
    /**
     * Pending Init callback. Init stores it only when it cannot answer at once, and initCallback
     * or initChannelCallback set it back to null after delivering a result, so each stored
     * callback hears back at most once.
     */
    private static IFNSysCallback<Map<String, String>> initCallback;//Init回调对象
    /**
     * Holds one of the ChannelInitState values and starts at 0, which is None. Init moves it to
     * Initializing only for the DouYin, Goat and HuaWei platforms, and initChannelCallback moves
     * it to Successful or Failed.
     */
    private static int channelInitState;//init状态
    /**
     * Read by bindAccount and deleteAccount; while it is null both answer -1 "not supported".
     */
    private static IAccount mAccountHandler;//用户信息处理
    /**
     * Used by onPayError, setAntiAddictionData and antiAddiction; while it is null each of them
     * skips its anti-addiction step.
     */
    private static IAntiAddiction mAntiAddictionHandler;//防沉迷处理器
    private static IFNAdjust mAdjustHandler;//三方上报处理器
    private static IFNFirebase mFirebaseHandler;//firebase上报处理器
    private static IFNCustomerService mCustomerService;//客服服务
    private static IFNPgs mPgsHandler;//三方pgs管理器
    private static IFNReview reviewHandler;//打分处理器
    private static FNFirebaseSessionIdNotifier firebaseSessionIdNotifier;//firebaseSessionId通知器

    /**
     * Public so that other code can answer it later; onPrivacyResult answers and clears it right
     * away only when privacy is already accepted.
     */
    public static IFNCallBackHandler privacyCallBackHandler = null;//记录隐私回调

    //todo sdk初始化参数设置开始

    //设置是否测试环境
    public static void setTestEnv(boolean isTest) {
        // Only stores the flag in ConfigHelp; onLogin later reads ConfigHelp.isTestEnv to decide
        // whether to show the test-environment toast.
        FNLog.v(TAG, "setTestEnv >> isTestEnv:" + isTest);
        ConfigHelp.setTestEnv(isTest);
    }

    //设置当前发行类型
    public static void setReleaseType(int releaseType) {
        // initUserInfo also calls ConfigHelp.setReleaseType, so whichever of the two runs last
        // decides the stored value.
        FNLog.v(TAG, "setReleaseType >> releaseType:" + releaseType);
        ConfigHelp.setReleaseType(releaseType);
    }

    //设置当前游戏版本号
    public static void setGameVersion(String gameVersion) {
        FNLog.v(TAG, "setGameVersion >> gameVersion:" + gameVersion);
        ConfigHelp.setGameVersion(gameVersion);
    }

    //设置当前语言
    public static void setLanguage(String lang) {
        FNLog.v(TAG, "setLanguage >> lang:" + lang);
        ConfigHelp.setLanguage(lang);
    }

    //设置防沉迷回调
    public static void RegisterAntiAddictionHandler(IAntiAddiction iAntiAddiction) {
        // A later call replaces the earlier handler, and passing null turns the anti-addiction
        // steps off again.
        FNLog.d(TAG, "RegisterAntiAddictionHandler >> iAntiAddiction:" + iAntiAddiction);
        mAntiAddictionHandler = iAntiAddiction;
    }

    //设置获取用户数据回调
    public static void registerAccountHandler(IAccount iAccount) {
        FNLog.d(TAG, "registerAccountHandler >> iAccount:" + iAccount);
        mAccountHandler = iAccount;
    }

    //初始化
    public static void Init(final IFNSysCallback<Map<String, String>> sysCallback) {
        // The body runs later on the UI thread, so Init returns before any callback fires, even
        // when the result is already known.
        FNLog.d(TAG, "Init >> sysCallback:" + sysCallback);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Sent on every Init call, before the null check on the callback, so a call with a
                // null callback still produces this step report.
                ReportHelper.getInstance().addStepEvent(9);//上报Init
                // Only an Init made while the state is still None changes it. For the DouYin, Goat
                // and HuaWei platform meta-data values the result then waits for
                // initChannelCallback; any other platform stays at None and needs only the account
                // request to succeed.
                if (channelInitState == ChannelInitState.None) {
                    String game_platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
                    if ("DouYin".equals(game_platform)) {
                        channelInitState = ChannelInitState.Initializing;
                    } else if ("Goat".equals(game_platform)) {
                        channelInitState = ChannelInitState.Initializing;
                    } else if ("HuaWei".equals(game_platform)) {
                        channelInitState = ChannelInitState.Initializing;
                    }
                }
                // A null callback returns after the step report and the state change, so nothing
                // is stored and no later result reaches this call.
                if (sysCallback == null) {
                    FNLog.e(TAG, "Init sysCallback is null");
                    return;
                }
                // Fast path: when the account request has already succeeded and the channel either
                // finished or needs no init, answer at once with an empty map. Example: no
                // matching platform keeps the state at None, so with the account done onSuccess
                // fires immediately. A Failed state falls through and stores the callback instead.
                if (FNMissions.isAccountRequestSuccess && (channelInitState == ChannelInitState.Successful || channelInitState == ChannelInitState.None)) {
                    sysCallback.onSuccess(new HashMap<>());
                    return;
                }
                // A second Init made before any result replaces this value, so only the most
                // recent caller is answered.
                initCallback = sysCallback;
                FNLog.d(TAG, "Init >> Reg callback already set");
            }
        });
    }

    //回调init结果
    public static void initCallback() {
        // Delivers the stored Init result. While the channel is still Initializing it returns
        // without clearing the callback, so that initChannelCallback can answer later.
        FNLog.i(TAG, "initCallback >> 初始化回调 isAccountRequestSuccess:" + FNMissions.isAccountRequestSuccess);
        if (initCallback == null) {
            FNLog.d(TAG, "initCallback is null");
            return;
        }
        if (channelInitState == ChannelInitState.Initializing) {
            FNLog.d(TAG, "initCallback ChannelInit Initializing");
            return;
        }
        // Success needs both a successful account request and a channel state of Successful or
        // None. Example: account ok with state Failed gives onError(-100); account not ok gives
        // onError(-100) whatever the state.
        if (FNMissions.isAccountRequestSuccess) {
            if (channelInitState == ChannelInitState.Successful || channelInitState == ChannelInitState.None) {
                HashMap<String, String> data = new HashMap<>();
                initCallback.onSuccess(data);
            } else {
                initCallback.onError(-100, "init failed");
            }
        } else {
            initCallback.onError(-100, "init failed");
        }
        // Cleared so that neither result method can answer the same callback a second time.
        initCallback = null;
    }

    public static void initChannelCallback(boolean isSuccess) {
        // The channel result is recorded even when no callback is waiting, so a later Init can use
        // it in its fast path or when it stores the callback.
        FNLog.d(TAG, "initChannelCallback >> isSuccess:" + isSuccess);
        if (isSuccess) {
            channelInitState = ChannelInitState.Successful;
        } else {
            channelInitState = ChannelInitState.Failed;
        }
        if (initCallback == null) {
            FNLog.d(TAG, "initCallback is null");
            return;
        }
        // This path does not wait for the account request: a pending callback is answered now, and
        // a request that has not yet succeeded gives -100. Example: channel ok, account request
        // still false, onError(-100).
        if (isSuccess && FNMissions.isAccountRequestSuccess) {
            HashMap<String, String> data = new HashMap<>();
            initCallback.onSuccess(data);
        } else {
            initCallback.onError(-100, "init failed");
        }
        initCallback = null;
    }

    //设置Adjust上报处理器
    public static void setAdjustHandler(IFNAdjust iAdjust) {
        FNLog.d(TAG, "setAdjustHandler >> iAdjust:" + iAdjust);
        // onReportAdjust logs and drops events while this is null.
        mAdjustHandler = iAdjust;
    }

    //设置Firebase上报处理器
    public static void setFirebaseHandler(IFNFirebase iFirebase) {
        FNLog.d(TAG, "setFirebaseHandler >> iFirebase:" + iFirebase);
        // onReportFirebase logs and drops events while this is null.
        mFirebaseHandler = iFirebase;
    }

    //设置firebaseSessionId通知器
    public static void setFirebaseSessionIdNotifier(FNFirebaseSessionIdNotifier notifier) {
        FNLog.d(TAG, "setFirebaseSessionIdNotifier >> notifier:" + notifier);
        // Stays in place until replaced; notifyUpdateFirebaseSessionId does nothing while it is
        // null.
        firebaseSessionIdNotifier = notifier;
    }

    //通知更新firebaseSessionId
    public static void notifyUpdateFirebaseSessionId() {
        // Checked here to avoid posting at all, and again inside the Runnable because the field
        // can be set to null between the post and its run.
        if (firebaseSessionIdNotifier == null) {
            return;
        }
        FNContext.getInstance().getUiThreadHandler().post(() -> {
            if (firebaseSessionIdNotifier == null) {
                return;
            }
            FNLog.d(TAG, "notifyUpdateFirebaseSessionId >>");
            // The notifier receives a callback; the id it returns is first stored on FNContext and
            // then handed to FNMissions for syncing, so the context already holds the new id when
            // the mission is added.
            firebaseSessionIdNotifier.onNeedUpdateSessionId(fsid -> {
                FNLog.i(TAG, "notifyUpdateFirebaseSessionId >> fsid:" + fsid);
                FNContext.getInstance().setFsid(fsid);
                FNMissions.addSyncFirebaseSessionMission(fsid);
            });
        });
    }

    //设置评价接口
    public static void setReviewHandler(IFNReview iReview) {
        FNLog.d(TAG, "setReviewHandler >> iReview:" + iReview);
        // Review answers -100 "not supported" while this is null.
        reviewHandler = iReview;
    }

    //设置PGS管理
    public static void setPgsHandler(IFNPgs pgsHandler) {
        FNLog.d(TAG, "setPgsHandler >> pgsHandler:" + pgsHandler);
        // Each pgs method below checks this field inside its posted Runnable; those that take a
        // callback answer -100 "not supported" when it is null, and the others only log.
        mPgsHandler = pgsHandler;
    }

    //设置客服
    public static void setCustomerService(IFNCustomerService iCustomerService) {
        FNLog.d(TAG, "setCustomerService >> iCustomerService:" + iCustomerService);
        // The flag is set to true even when the argument is null, and nothing in this class sets
        // it back.
        FNContext.hasCustomerService = true;
        mCustomerService = iCustomerService;
    }

    //应用内评价功能
    public static void Review(final IFNCallback<Map> callback) {
        FNLog.d(TAG, "Review >> callback:" + callback);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // With a null callback there is nobody to answer, so the handler is not called at
                // all.
                if (callback == null) {
                    FNLog.d(TAG, "callback is null");
                    return;
                }
                if (reviewHandler == null) {
                    FNLog.d(TAG, "review not supported");
                    callback.onError(-100, "not supported");
                    return;
                }
                reviewHandler.Review(callback);
            }
        });
    }

    //todo sdk初始化参数设置结束

    //todo sdk录制代码开始
    //录屏相关方法
    public static void setScreenRecordNotifier(FNScreenRecordNotifier notifier) {
        FNLog.d(TAG, "setScreenRecordNotifier >>");
        // The notifier is passed straight to FNScreenRecordManager; the query methods below read
        // from it on the caller's thread, while start and stop are posted to the UI thread.
        FNScreenRecordManager.setListener(notifier);
    }

    public static boolean isSupportRecord() {
        FNLog.d(TAG, "isSupportRecord >>");
        return FNScreenRecordManager.isSupportRecord();
    }

    public static boolean isRecording() {
        FNLog.d(TAG, "isRecording >>");
        return FNScreenRecordManager.isRecording();
    }

    public static long getRecordDuration() {
        FNLog.d(TAG, "getRecordDuration >>");
        return FNScreenRecordManager.getRecordDuration();
    }

    public static void startRecord() {
        FNLog.d(TAG, "startRecord >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Posted so the record manager is always started from the UI thread whatever
                // thread the game calls from.
                FNScreenRecordManager.startRecord();
            }
        });
    }

    public static void stopRecord() {
        FNLog.d(TAG, "stopRecord >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNScreenRecordManager.stopRecord();
            }
        });
    }
//todo sdk录制代码结束

    //todo sdk登陆方法开始
    //是否海外
    public static boolean isOversea() {
        // Same check as ConfigHelp.isOverseasEnv; onLogin uses it to choose FNDataMissions over
        // FNMissions.
        FNLog.d(TAG, "isOversea >>");
        return ConfigHelp.isOverseasEnv();
    }

    public static void Login(final FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Login >> loginNotifier:" + loginNotifier);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // This overload uses the shared FNLoginManager instance, while the typed overload
                // below uses getNewInstance.
                FNLoginManager.getInstance().login(loginNotifier);
            }
        });
    }

    //按登录类型登录
    public static void Login(final int type, final FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Login >> loginType:" + type + " loginNotifier:" + loginNotifier);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The type value is passed through without checks; onBindAccount also goes through
                // getNewInstance.
                FNLoginManager.getNewInstance().Login(type, loginNotifier);
            }
        });
    }

    //多种登陆方式的登出
    public static void logout() {
        FNLog.d(TAG, "logout >>");
        // Runs on the caller's thread, unlike both Login overloads, which are posted.
        FNLoginManager.getInstance().logout();
    }

    //删除用户
    public static void DelAccount(final IFNHandler handler) {
        FNLog.d(TAG, "DelAccount >> handler:" + handler);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // An empty FnUid is treated as not logged in: the handler, if any, gets -1 "not
                // login" and no mission is queued.
                if (TextUtils.isEmpty(FNUserinfo.getInstance().FnUid)) {
                    if (handler != null) {
                        handler.onFail(-1, "not login", null);
                    }
                    return;
                }
                // The mission gets an empty parameter map, and the handler is handed to it so that
                // the mission answers it.
                Map<String, String> paramsMap = new HashMap<>();
                FNMissions.addDelAccountMission(paramsMap, handler);
            }
        });
    }

    //绑定账号
    public static void bindAccount(IFNCallback<String> callback) {
        // Runs on the caller's thread; with no registered account handler the callback gets -1
        // "not supported".
        if (mAccountHandler == null) {
            callback.onError(-1, "not supported");
            return;
        }
        mAccountHandler.bindAccount(callback);
    }

    //删除账号
    public static void deleteAccount(IFNCallback<Boolean> callback) {
        // Goes to the registered IAccount handler, whereas DelAccount queues a server mission
        // through FNMissions.
        if (mAccountHandler == null) {
            callback.onError(-1, "not supported");
            return;
        }
        mAccountHandler.deleteAccount(callback);
    }
//todo sdk登陆方法结束

    //todo sdk支付方法开始
    //支付回调处理
    public static void onPayError(int code, String msg, final FnPaymentNotifier paymentNotifier) {
        // Two independent steps: the anti-addiction handler, when present, receives the code, and
        // then the payment notifier receives the failure with the message "code:msg", so code 1001
        // with "limit" becomes "1001:limit".
        FNLog.e(TAG, "onPayError >> code:" + code + " msg:" + msg + " paymentNotifier:" + paymentNotifier);
        // Read into a local once so that the null check and the call use the same handler even if
        // the field is replaced in between.
        IAntiAddiction antiAddictionHandler = mAntiAddictionHandler;
        if (antiAddictionHandler != null) {
            // Done only logs; the payment notifier below is called without waiting for it.
            antiAddictionHandler.onPayLimit(code, new IFNCompleteCallback() {
                @Override
                public void Done() {
                    FNLog.d(TAG, "onPayError Done");
                }
            });
        }
        if (paymentNotifier != null) {
            // The shared FNOrderResult instance is passed as the result, so the notifier sees
            // whatever that instance holds at this moment.
            paymentNotifier.onFailed(FNOrderResult.getInstance(), code + ":" + msg);
        }
    }

    //注册三方登出回调。三方登出后，游戏登出。
    public static void setLogoutCallback(IFNLogoutCallback logoutCallback) {
        FNLog.d(TAG, "setLogoutCallback >> logoutCallback:" + logoutCallback);
        // Stored on the shared FNLoginManager instance, not on an instance returned by
        // getNewInstance.
        FNLoginManager.getInstance().setLogoutCallback(logoutCallback);
    }

    //设置切换账号回调
    public static void setSwitchAccountCallback(IFNCallback<String> callback) {
        FNLog.d(TAG, "setSwitchAccountCallback >> switchAccountCallback:" + callback);
        FNLoginManager.getInstance().setSwitchAccountCallback(callback);
    }

    //设置sdk防沉迷所需要的参数
    public static void setAntiAddictionData(int gameTimeTTL, boolean realNameSwitch) {
        FNLog.d(TAG, "setAntiAddictionData gameTimeTTL:" + gameTimeTTL + " needRealName:" + realNameSwitch);
        // The values are dropped, not kept, when no handler is registered, so
        // RegisterAntiAddictionHandler has to be called first.
        if (mAntiAddictionHandler == null) {
            FNLog.d(TAG, "mAntiAddictionHandler is null");
            return;
        }
        mAntiAddictionHandler.setAddictionData(gameTimeTTL, realNameSwitch);
    }

    //防沉迷方法
    public static void antiAddiction(final FNLoginUserinfo userInfo, final FNLoginNotifier loginNotifier) {
        // Either way the login notifier receives the same userInfo: at once when no handler
        // exists, or after the handler's onAfterLogin calls Done.
        FNLog.d(TAG, "antiAddiction >> userInfo:" + userInfo + " loginNotifier:" + loginNotifier);
        if (mAntiAddictionHandler == null) {
            FNLog.d(TAG, "mAntiAddictionHandler is null");
            if (loginNotifier != null) {
                loginNotifier.onSuccess(userInfo);
            }
            return;
        }
        mAntiAddictionHandler.onAfterLogin(new IFNCompleteCallback() {
            @Override
            public void Done() {
                FNLog.d(TAG, "antiAddiction Done");
                FNLoginNotifier loginNotifier1 = loginNotifier;
                if (loginNotifier1 != null) {
                    loginNotifier1.onSuccess(userInfo);
                }
            }
        });
    }

    //设置事件监听
    public static void setEventListener(FNEventListener eventListener) {
        FNLog.d(TAG, "setEventListener >> eventListener:" + eventListener);
        EventManager.getInstance().setEventListener(eventListener);
    }

    //游戏内购买（可选接口）
    public static void Pay(final FNOrderInfo orderInfo, final FnPaymentNotifier paymentNotifier) {
        // Posted to the UI thread, so FNPurchaseManager.pay always runs on the main thread and Pay
        // returns before the purchase starts.
        FNLog.d(TAG, "Pay >> orderInfo:" + orderInfo + " paymentNotifier:" + paymentNotifier);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNPurchaseManager.getInstance().pay(orderInfo, paymentNotifier);
            }
        });
    }

    //游戏内购买（可选接口）
    public static void Pay(final int payType, final FNOrderInfo orderInfo, final FnPaymentNotifier paymentNotifier) {
        // payType is passed through unchecked to the typed pay overload of FNPurchaseManager.
        FNLog.d(TAG, "Pay >> payType:" + payType + " orderInfo:" + orderInfo + " paymentNotifier:" + paymentNotifier);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNPurchaseManager.getInstance().pay(payType, orderInfo, paymentNotifier);
            }
        });
    }

    //设置三方支付回调类
    public static void setPayHandler(IFNPayment iPayment) {
        FNLog.d(TAG, "setPayHandler >> iPayment:" + iPayment);
        // Handed to StoreManager, which also answers the price queries below.
        StoreManager.getInstance().setPayHandler(iPayment);
    }

    //获取支付渠道的价格信息
    public static void getPriceListByPid(List<String> skuIdList, IFNSysCallback<List<LocalProduct>> sysCallback) {
        FNLog.d(TAG, "getPriceListByPid >> pidList:" + skuIdList + " sysCallback:" + sysCallback);
        // The ids are passed on as given; unlike getProductsInfoByPrice, no duplicates are
        // removed.
        StoreManager.getInstance().getPriceListByPid(skuIdList, sysCallback);
    }

    //从google获取商品价格,并返回具体的商品信息。
    @Deprecated
    public static void getPriceList(List<String> skuIdList, FNItemPriceNotifier itemPriceNotifier) {
        FNLog.d(TAG, "getPriceList >> skuIdList:" + skuIdList + " itemPriceNotifier:" + itemPriceNotifier);
        StoreManager.getInstance().getPriceList(skuIdList, itemPriceNotifier);
    }

    //按价格获取商品信息，价格去重
    public static void getProductsInfoByPrice(List<String> skuPriceList, IFNSysCallback<List<FNProductDetails>> sysCallback) {
        FNLog.d(TAG, "getProductsInfoByPrice >> skuPriceList:" + skuPriceList + " sysCallback:" + sysCallback);
        // Converts the price strings to distinct integers in first-seen order; a null or empty
        // list stays null instead of becoming an empty list. Example: "499", "99", "499", "x"
        // becomes 499, 99, with "x" logged and skipped.
        List<Integer> skuPrices = null;
        if (skuPriceList != null && !skuPriceList.isEmpty()) {
            skuPrices = new ArrayList<>();
            for (String price : skuPriceList) {
                // Strings such as "4.99" or " 99" fail Integer.parseInt and are skipped just like
                // any other non-number.
                try {
                    int newPrice = Integer.parseInt(price);
                    // Integer.valueOf boxing makes contains compare by value, so a repeated price
                    // is kept once.
                    if (!skuPrices.contains(newPrice)) {
                        skuPrices.add(newPrice);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    FNLog.e(TAG, "getGooglePriceList >> price is not number:" + price);
                }
            }
        }
        StoreManager.getInstance().getProductsInfoByPrice(skuPrices, sysCallback);
    }
//todo sdk支付方法结束

    //todo sdk数据方法开始
    //获取设备信息
    public static FNDeviceData getDeviceData() {
        // Builds a new FNDeviceData on every call from Build fields, system memory info and device
        // helpers; nothing is cached.
        FNLog.d(TAG, "getDeviceData >>");
        FNDeviceData deviceData = new FNDeviceData();
        deviceData.setModel(android.os.Build.MODEL.trim());
        deviceData.setBrand(android.os.Build.BRAND);
        deviceData.setPlatform("android");
        deviceData.setOs("Android " + Build.VERSION.RELEASE);
        deviceData.setCountry(FNUtils.getCountry());//国家码
        deviceData.setLanguage(FNUtils.getLang());//语言
        //内存
        ActivityManager am = (ActivityManager) FNApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        am.getMemoryInfo(memoryInfo);
        // totalMem is in bytes; dividing by 1024 * 1024 gives whole mebibytes with the remainder
        // dropped, so 4,294,967,296 bytes gives "4096M".
        deviceData.setMemory(memoryInfo.totalMem / (1024 * 1024) + "M");

        deviceData.setManufacturer(Build.MANUFACTURER);
        deviceData.setTimeZone(TimeZoneUtil.getTimeZone());
        // ordinal() stores the position of the thermal level in its enum, so reordering that enum
        // changes the reported number.
        deviceData.setThermalLevel(DeviceInfo.getThermalLevel(FNApplication.getAppContext()).ordinal());
        deviceData.setTemperature(DeviceInfo.getTemperature(FNApplication.getAppContext()));
        return deviceData;
    }

    //获取游戏信息
    public static FNGameData getGameData(Context context) {
        FNLog.d(TAG, "getGameData >> context:" + context);
        // A null context gives an empty FNGameData rather than null, so callers can read fields
        // without a null check.
        if (context == null) {
            return new FNGameData();
        }
        FNGameData gameData = new FNGameData();
        gameData.setAppName(FNUtils.getAppName(context));
        gameData.setPackageName(FNUtils.getPackageName());
        gameData.setVersionCode(FNUtils.getVersionCode(context));
        gameData.setVersionName(FNUtils.getAppVersionName());
        gameData.setTargetVersion(FNUtils.getTargetVersion(context));
        gameData.setOaid(FNDeviceIdManager.getInstance().getDeviceId("OAID"));
        gameData.setGuid(FNDeviceIdManager.getInstance().getDeviceId("Guid"));
        gameData.setDrmid(FNDeviceIdManager.getInstance().getDeviceId("DRMID"));
        gameData.setChannelId(FNUserinfo.getInstance().ChannelId);
        gameData.setSubChannelId(FNContext.getChannelSubPackageId());
        gameData.setFnPackageId(FNContext.getFnPackageId());
        // getPackageInfo is called once for the check and again for each field; when it returns
        // null both times stay at their defaults.
        if (FNUtils.getPackageInfo() != null) {
            gameData.setFirstInstallTime(FNUtils.getPackageInfo().firstInstallTime);
            gameData.setLastUpdateTime(FNUtils.getPackageInfo().lastUpdateTime);
        }
        gameData.setIsPxy(NetUtil.isUseVpn());
        gameData.setIsRoot(FNUtils.isRoot());
        gameData.setIsEmulator(FNUtils.isEmulator(context));
        gameData.setZoneRegion(FNUserinfo.getRoleinfo().getZoneRegion());
        return gameData;
    }

    //获取sdk所有相关信息,用于封装
    public static HashMap<String, Object> getSdkInfo(Activity activity) {
        // The activity argument is only logged; the map returned is the one FNContext gives back.
        FNLog.d(TAG, "getSdkInfo >> activity:" + activity);
        HashMap<String, Object> sdkInfo = FNContext.getInstance().getSdkInfo();
        FNLog.d(TAG, "getSdkInfo >> sdkInfo:" + sdkInfo);
        return sdkInfo;
    }

    //获取adjustId，尚无时设置通知器
    public static void getAdjustId(FNAdjustIDNotifier notifier) {
        FNLog.d(TAG, "getAdjustId >> adjustIDNotifier:" + notifier);
        // Reads the id cached in shared preferences, which can differ from the in-memory value
        // returned by getAdjustId(). When it is empty, the notifier is registered with
        // FNNotifierMgr instead of being answered now.
        String adjustId = SharedPreUtil.getString(FNContext.getInstance().getApplicationContext(), "adjustId", "");
        if (TextUtils.isEmpty(adjustId)) {
            FNNotifierMgr.setAdjustIDNotifier(notifier);
        } else {
            notifier.onResult(adjustId);
        }
    }
//todo sdk数据方法结束

    //todo sdk业务相关方法开始
    //上报游戏步骤
    public static void onLogEvent(int step) {
        FNLog.d(TAG, "onLogEvent >> step:" + step);
        // Same effect as reportDrain: both pass the step to ReportHelper.addStepEvent.
        ReportHelper.getInstance().addStepEvent(step);
    }

    //升级
    public static void onLevelUp(int level) {
        FNLog.d(TAG, "onLevelUp >> level:" + level);
        FNUserinfo.getInstance().LevelUp(level);
        Map<String, String> data = new HashMap<>();
        // The firstTime flag follows the result of setEventMaxValue for the "LevelUp" key: true
        // also triggers the level-up broadcast and the day event, false only records "0".
        if (EventHelp.setEventMaxValue(FNContext.getInstance().getApplicationContext(), "LevelUp", level)) {
            FNLifecycleBroadcast.getInstance().onPlayerLevelUp();
            data.put("firstTime", "1");
            EventHelp.reportLeveUpDayEvent(level);
        } else {
            data.put("firstTime", "0");
        }
        // Overseas builds send the firstTime flag through FNDataMissions; other builds queue a
        // player-level mission that takes no data, so the flag is used only overseas.
        if (ConfigHelp.isOverseasEnv()) {
            FNDataMissions.addLevelReportMission(data);
        } else {
            FNMissions.addPlayerLevelReportMission();
        }
    }

    //完成新手引导
    public static void onFinishGuide() {
        FNLog.d(TAG, "onFinishGuide >>");
        // The last FNActInfo argument is "1" for a new device and "0" otherwise, the same pattern
        // onSelectServer and onCreateRole use.
        reportActivityBehavior(new FNActInfo("100", "guide_finish", "guide_finish", FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));
        FNLifecycleBroadcast.getInstance().onGuideFinish();
    }

    //角色登录
    public static void onLogin(FNRoleinfo roleInfo, String adjustId) {
        FNLog.d(TAG, "onLogin >> roleInfo:" + roleInfo + "adjustId:" + adjustId);
        // Sets the shared adjust id before delegating, so it is already in place while the main
        // onLogin overload runs.
        FNAdjustInfo.adjustId = adjustId;
        onLogin(roleInfo);
    }

    public static void onLogin(FNRoleinfo roleInfo) {//用户从login到具体服某个角色
        FNLog.d(TAG, "onLogin >> roleInfo:" + roleInfo);
        // The role is stored in FNUserinfo and fnUid, zoneId and roleId are written to shared
        // preferences before the link check and the reports, so these values persist across app
        // restarts.
        FNUserinfo.getInstance().IsReportedOpenid = true;
        FNUserinfo.getInstance().initRoleInfo(roleInfo);
        Context context = FNContext.getInstance().getApplicationContext();
        SharedPreUtil.putString(context, "fnUid", FNUserinfo.getInstance().FnUid);
        SharedPreUtil.putString(context, "zoneId", roleInfo.ZoneId);
        SharedPreUtil.putString(context, "roleId", roleInfo.RoleId);
        LinkHelp.checkTask(context, "uid");
        // The registration broadcast depends on IsNewUser, which reportLoginData, InitUserinfo and
        // initUserInfo set; without one of them earlier the flag keeps its previous value.
        if (FNUserinfo.getInstance().IsNewUser) {
            FNLifecycleBroadcast.getInstance().onRegistration();//注册成功
        }
        EventHelp.reportLoginDayEvent();
        FNLifecycleBroadcast.getInstance().onPlayerLogin();//自定义逻辑
        // Overseas builds queue the openid report through FNDataMissions, others the player-uid
        // mission through FNMissions.
        if (isOversea()) {
            FNDataMissions.addOpenIdReportMission();
        } else {
            FNMissions.addPlayerUIDReportMission();
        }
        if (ConfigHelp.isTestEnv()) {
            ToastUtil.toast("Current is Test Env");
        }
    }

    @Deprecated
    public static void onSelServer(FNRoleinfo roleInfo) {//打开或切换具体所服角色
        FNLog.d(TAG, "onSelServer >> roleInfo:" + roleInfo);
        onSelectServer(roleInfo);
    }

    //选服
    public static void onSelectServer(FNRoleinfo roleInfo) {//选择某个区服，如打开或切换
        FNLog.d(TAG, "onSelectServer >> roleInfo:" + roleInfo);
        // Stores the role first, then broadcasts the server selection and reports a selServer
        // action with the new-device flag.
        reportLogin(roleInfo, false);
        FNLifecycleBroadcast.getInstance().onSelServer();
        reportActivityBehavior(new FNActInfo("100", "selServer", "login", FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));
    }

    //创建角色
    public static void onCreateRole(FNRoleinfo roleInfo) {
        FNLog.d(TAG, "onCreateRole >> roleInfo:" + roleInfo);
        // Same three steps as onSelectServer, with the create-role broadcast and a create_role
        // action instead.
        reportLogin(roleInfo, true);
        FNLifecycleBroadcast.getInstance().onCreateRole();
        reportActivityBehavior(new FNActInfo("100", "create_role", "create_role", FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));
    }

    /**
     * Shared by onSelectServer and onCreateRole; it stores the role in FNUserinfo before their
     * broadcasts and reports run.
     */
    private static void reportLogin(FNRoleinfo roleInfo, boolean isCreateRole) {
        FNLog.d(TAG, "reportLogin >> roleInfo:" + roleInfo + " isCreateRole:" + isCreateRole);
        FNUserinfo.getInstance().initRoleInfo(roleInfo);
    }

    @Deprecated
    public static void onResourceChange(FNResourceChange resourceChange) {//以后可不用
        FNLog.d(TAG, "onResourceChange >> resourceChange:" + resourceChange);
        // Same endpoint and JSON as reportGoodsFlow.
        FNMissions.reportActivityBehavior(resourceChange.toJson(), "/stats/report/goods_flow", null);
    }

    @Deprecated
    public static void onGrowth(FNGrowthInfo growthInfo) {//以后可不用
        FNLog.d(TAG, "onGrowth >> growthInfo:" + growthInfo);
        // Growth data goes to the same goods_flow endpoint as resource changes.
        FNMissions.reportActivityBehavior(growthInfo.toJson(), "/stats/report/goods_flow", null);
    }

    public static void onActivityProgress(FNActInfo actInfo) {
        FNLog.d(TAG, "onActivityProgress >> actInfo:" + actInfo);
        // On the Goat platform an entry whose Scene is "goat" is also sent to PlatformManager with
        // an empty map; the normal report below still runs for every entry.
        String game_platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        if ("Goat".equals(game_platform)) {
            if ("goat".equals(actInfo.Scene)) {
                PlatformManager.reportEvent(actInfo.ActivityId, new HashMap<>());
            }
        }

        if (ConfigHelp.isOverseasEnv()) {
            Context context = FNContext.getInstance().getApplicationContext();
            String ActivityId = actInfo.ActivityId;//String（游戏服务器定义）
            String progress = actInfo.Progress;//String（游戏服务器定义）
            // The rank becomes text through concatenation with "", so 3 gives "3".
            String ActivityRank = actInfo.getActivityRank() + "";
            // The same map object goes to EventHelp first and then to the behavior mission, so any
            // entries EventHelp adds travel with the mission.
            Map<String, String> actInfoMap = new HashMap<String, String>();
            EventHelp.reportActivityProgress(context, ActivityId, progress, ActivityRank, actInfoMap);
            FNDataMissions.addBehaviorReportMission(actInfo, actInfoMap);
            EventHelp.reportOtherDayEvent(ActivityId);
        } else {
            // Domestic builds send the whole entry as JSON to the game_activity endpoint, the same
            // path reportActivityBehavior uses.
            FNMissions.reportActivityBehavior(actInfo.toJson(), "/stats/report/game_activity", null);
        }
    }

    //上报道具流水
    public static void reportGoodsFlow(FNResourceChange resourceChange) {
        FNLog.d(TAG, "reportGoodsFlow >> resourceChange:" + resourceChange);
        FNMissions.reportActivityBehavior(resourceChange.toJson(), "/stats/report/goods_flow", null);
    }

    ////自定义
    public static void reportActivityBehavior(FNActInfo actInfo) {
        FNLog.d(TAG, "reportActivityBehavior >> actInfo:" + actInfo);
        // Also used by onFinishGuide, onSelectServer and onCreateRole; it always goes through
        // FNMissions whatever the region.
        FNMissions.reportActivityBehavior(actInfo.toJson(), "/stats/report/game_activity", null);
    }
//todo sdk业务相关方法结束

    //todo SDK上报相关方法
    //上报登录信息
    public static void reportLoginData(String uid, int loginType, String adjustId, long registerTime, boolean isNewUser) {
        // Stores the adjust id, new-user flag, login type and uid before queuing the login
        // mission; the deprecated InitUserinfo does the same.
        FNLog.d(TAG, "reportLoginData >> openId:" + uid + " loginType:" + loginType + " adjustId:" + adjustId + " registerTime:" + registerTime + " isNewUser:" + isNewUser);
        FNAdjustInfo.adjustId = adjustId;
        FNUserinfo.getInstance().IsNewUser = isNewUser;
        FNUserinfo.getInstance().LoginType = loginType;
        FNUserinfo.getInstance().FnUid = uid;
        FNDataMissions.addReportLoginMission(registerTime, isNewUser);
    }

    //上报注册信息
    public static void reportRegisterData(String uid, int loginType, String adjustId) {
        // Sets the uid and adjust id, then queues the register mission; ReportRegister does the
        // same and also stores the login type.
        FNLog.d(TAG, "reportRegisterData >> openId:" + uid + " loginType:" + loginType + " adjustId:" + adjustId);
        FNUserinfo.getInstance().FnUid = uid;
        FNAdjustInfo.adjustId = adjustId;
        FNDataMissions.addRegisterReportMission();
    }

    //上报支付信息
    public static void ReportPay(FNPayData payData) {
        FNLog.d(TAG, "ReportPay >> payData:" + payData);
        FNDataMissions.addPayReportMission(payData);
    }

    //上报广告信息
    public static void ReportAdData(String sceneId, String adType, int adStep, int result, String adChannel, float amount) {
        FNLog.d(TAG, "ReportAdData >> sceneId:" + sceneId + " adType:" + adType + " adStep:" + adStep + " result:" + result + " adChannel:" + adChannel + " amount:" + amount);
        // All six values are passed to the mission unchanged.
        FNDataMissions.addADReportMission(sceneId, adType, adStep, result, adChannel, amount);
    }

    //弃用
    @Deprecated
    public static void InitUserinfo(String uid, int loginType, String adjustId, long registerTime, boolean isNewUser) {
        FNLog.d(TAG, "InitUserinfo >> uid:" + uid + " loginType:" + loginType + " adjustId:" + adjustId + " registerTime:" + registerTime + " isNewUser:" + isNewUser);
        FNUserinfo.getInstance().IsNewUser = isNewUser;
        FNUserinfo.getInstance().LoginType = loginType;
        FNUserinfo.getInstance().FnUid = uid;
        FNAdjustInfo.adjustId = adjustId;
        FNDataMissions.addReportLoginMission(registerTime, isNewUser);
    }

    //初始化用户信息
    public static void initUserInfo(FNUserData fnUserData) {
        // A null argument is logged and ignored, leaving all earlier user state as it was.
        if (fnUserData == null) {
            FNLog.d(TAG, "initUserInfo >> userData:null");
            return;
        }
        FNLog.d(TAG, "initUserInfo >> fnUid:" + fnUserData.fnUid + " anonId:" + fnUserData.getAnonId() + " faid:" + fnUserData.getFaid() + " fsid:" + fnUserData.getFsid() + " loginType:" + fnUserData.getLoginType() + " releaseType:" + fnUserData.getReleaseType());
        FNUserinfo.getInstance().FnUid = fnUserData.fnUid;
        FNUserinfo.getInstance().IsNewUser = fnUserData.isNewUser;
        FNUserinfo.getInstance().LoginType = fnUserData.getLoginType();
        // The adjust id is replaced only when the new one is non-empty, so an earlier id survives
        // a missing one; the other fields are always overwritten.
        if (!TextUtils.isEmpty(fnUserData.getAdjustId())) {
            FNAdjustInfo.adjustId = fnUserData.getAdjustId();
        }

        FNContext.getInstance().setFaid(fnUserData.getFaid());
        FNContext.getInstance().setFsid(fnUserData.getFsid());
        FNContext.getInstance().setAnonId(fnUserData.getAnonId());

        // Replaces any value set earlier through setReleaseType.
        ConfigHelp.setReleaseType(fnUserData.getReleaseType());
        FNDataMissions.addReportLoginMission(fnUserData.registerTime, fnUserData.isNewUser);
    }

    //上报注册
    public static void ReportRegister(String uid, int loginType, String adjustId) {
        FNLog.d(TAG, "ReportRegister >> uid:" + uid + " loginType:" + loginType + " adjustId:" + adjustId);
        FNAdjustInfo.adjustId = adjustId;
        FNUserinfo.getInstance().FnUid = uid;
        FNUserinfo.getInstance().LoginType = loginType;
        FNDataMissions.addRegisterReportMission();
    }

    //上报创角
    public static void ReportRoleInfo(FNRoleinfo fnRoleinfo, String adjustId) {
        FNLog.d(TAG, "ReportRoleInfo >> roleInfo:" + fnRoleinfo + " adjustId:" + adjustId);
        FNAdjustInfo.adjustId = adjustId;
        // The role travels through FNUserinfo; the behavior mission only gets a create_role action
        // with the other fields empty.
        FNUserinfo.getInstance().initRoleInfo(fnRoleinfo);
        FNDataMissions.addBehaviorReportMission(new FNActInfo("", "create_role", "", ""), null);
    }

    //上报角色信息
    public static void reportActionData(FNReportType reportType, String roleId, String roleName, int zoneId) {
        FNLog.d(TAG, "reportActionData >> reportType:" + reportType + " roleId:" + roleId + " roleName:" + roleName + " zoneId:" + zoneId);
        // An empty roleId leaves the current role untouched; otherwise id, name and zone are
        // written into the shared role object, with the zone number turned into text, so 12 gives
        // "12".
        if(!TextUtils.isEmpty(roleId)){
            FNRoleinfo fnRoleinfo = FNUserinfo.getRoleinfo();
            fnRoleinfo.RoleId = roleId;
            fnRoleinfo.Name = roleName;
            fnRoleinfo.ZoneId = String.valueOf(zoneId);
        }

        String actionType = "";
        // Login also queues an openid report before the behavior report; any type other than the
        // three listed maps to an empty action and queues nothing more.
        switch (reportType) {
            case Login:
                FNDataMissions.addOpenIdReportMission();
                actionType = "login";
                break;
            case CreateRole:
                actionType = "create_role";
                break;
            case GuideFinish:
                actionType = "guide_finish";
                break;
            default:
                actionType = "";
                break;
        }
        if(!TextUtils.isEmpty(actionType)){
            FNDataMissions.addBehaviorReportMission(new FNActInfo("", actionType, "", ""), null);
        }
    }

    //自定义上报用户行为
    public static void reportCustomizeAction(String scene, String activityId, String action, String progress) {
        FNLog.d(TAG, "reportCustomizeAction >> scene:" + scene + " activityId:" + activityId + " action:" + action + " progress:" + progress);
        // Arguments go to FNActInfo in the order scene, activityId, action, progress, the same
        // constructor order the other FNActInfo uses here.
        FNActInfo actInfo = new FNActInfo(scene, activityId, action, progress);
        FNDataMissions.addBehaviorReportMission(actInfo, null);
    }

    //上报异常，错误堆栈
    public static void reportError(FNErrorData fnErrorData) {
        FNLog.d(TAG, "reportError >> fnErrorData:" + fnErrorData);
        FNLifecycleBroadcast.getInstance().onReportError(fnErrorData);
    }

    //上报流失步骤
    public static void reportDrain(int step) {
        FNLog.d(TAG, "reportDrain >> step:" + step);
        ReportHelper.getInstance().addStepEvent(step);
    }

    //漏斗上报
    public static void FunnelReport(int FunnelId, int step) {
        FNLog.d(TAG, "FunnelReport >> funnelId:" + FunnelId + " step:" + step);
        // Funnel ids of zero or below are dropped without any report; valid ones use the
        // four-argument addStepEvent with 0 and an empty string for the last two values.
        if (FunnelId <= 0) return;
        ReportHelper.getInstance().addStepEvent(FunnelId, step, 0, "");
    }

    //好友列表
    public static void onFriendsList(FNLoginHandler fnLoginHandler) {
        FNLog.d(TAG, "onFriendsList >>");
        // The handler is handed to the mission, which answers it.
        FNMissions.addFriendsListMission(fnLoginHandler);
    }
//todo SDK上报相关方法

    //todo FUNCTION 模块相关方法
    public static void toCs(final int checkPoint) {
        FNLog.d(TAG, "toCs >> checkPoint:" + checkPoint);
        // Posted so the customer-service broadcast always runs on the UI thread.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNLifecycleBroadcast.getInstance().toCs(checkPoint);
            }
        });
    }

    public static void toForum() {
        FNLog.d(TAG, "toForum >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNLifecycleBroadcast.getInstance().toForum();
            }
        });
    }

    //隐私结果回调
    public static void onPrivacyResult(IFNCallBackHandler backHandler) {
        FNLog.d(TAG, "onPrivacyResult >> backHandler:" + backHandler);
        privacyCallBackHandler = backHandler;
        // When both the SDK privacy check and the read flag are already true, the handler is
        // answered "agree" at once and the field cleared; otherwise it stays stored for a later
        // answer.
        if (FNContext.sdkCheckPrivacy && FNContext.isReadPrivacy) {
            privacyCallBackHandler.onSuccess("agree");
            privacyCallBackHandler = null;
        }
    }

    //onLoginStatusChange
    public static void onLoginStatusChange(FNLoginStatusChangeNotifier loginStatusChangeNotifier) {
        FNLog.d(TAG, "onLoginStatusChange >> loginStatusChangeNotifier:" + loginStatusChangeNotifier);
        FNNotifierMgr.setStatusChangeNotifier(loginStatusChangeNotifier);
    }

    //setAdCallback
    @Deprecated
    public static void setAdCallback(FnTopOnNoifier topOnNoifier) {
        FNLog.d(TAG, "setAdCallback >> topOnNoifier:" + topOnNoifier);
        FNNotifierMgr.setTopOnNoti(topOnNoifier);
    }

    //isReadyAd
    public static boolean isReadyAd() {
        FNLog.d(TAG, "isReadyAd >>");
        // Answered on the caller's thread, unlike the show and load methods, which are posted.
        return FNLifecycleBroadcast.getInstance().isReadyAd();
    }

    //showAd
    public static void showAd() {
        FNLog.d(TAG, "showAd >>");
        // Same post as the deprecated onShowAd() without arguments.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNLifecycleBroadcast.getInstance().onShowAd();
            }
        });
    }

    //onShowAd
    @Deprecated
    public static void onShowAd() {
        FNLog.d(TAG, "onShowAd >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNLifecycleBroadcast.getInstance().onShowAd();
            }
        });
    }

    //onShowAd，同时设置广告回调
    public static void onShowAd(FNAdStatus fnAdStatus, String requestId, FnAdNoifier adNoifier) {
        // Posts once to set the ad notifier and then calls the two-argument onShowAd, which posts
        // again, so the ad is shown one UI-queue turn after the notifier is in place.
        FNLog.d(TAG, "onShowAd >> adStatus:" + fnAdStatus + " sceneId:" + requestId + " adNoifier:" + adNoifier);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNNotifierMgr.setAdNoti(adNoifier);
                onShowAd(fnAdStatus, requestId);
            }
        });
    }

    //setAdCallback
    public static void setAdCallback(FnAdNoifier adNoifier) {
        FNLog.d(TAG, "setAdCallback >> adNoifier:" + adNoifier);
        FNNotifierMgr.setAdNoti(adNoifier);
    }

    //onShowAd
    public static void onShowAd(FNAdStatus fnAdStatus, String requestId) {
        FNLog.d(TAG, "onShowAd >> adStatus:" + fnAdStatus + " sceneId:" + requestId);
        // Posted so the lifecycle broadcast receives the status and request id on the UI thread.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNLifecycleBroadcast.getInstance().onShowAd(fnAdStatus, requestId);
            }
        });
    }

    //onLoadAd
    public static void onLoadAd() {//加载广告
        FNLog.d(TAG, "onLoadAd >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNLifecycleBroadcast.getInstance().onLoadAd();
            }
        });
    }

    //onPreLoadRewardVideo
    public static void onPreLoadRewardVideo() {
        FNLog.d(TAG, "onPreLoadRewardVideo >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FNLifecycleBroadcast.getInstance().onPreLoadRewardVideo();
            }
        });
    }

    //shareWithPlatform
    public static void shareWithPlatform(final Activity activity, final ShareParams shareParams) {
        FNLog.d(TAG, "shareWithPlatform >> activity:" + activity + " shareParams:" + shareParams);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Null checks run inside the posted Runnable, so bad arguments are only logged and
                // the caller is never told.
                if (activity == null) {
                    FNLog.e(TAG, "shareWithPlatform: activity is null");
                    return;
                }
                if (shareParams == null) {
                    FNLog.e(TAG, "shareWithPlatform: params is null");
                    return;
                }
                FNShareManager.getInstance().share(activity, shareParams);
            }
        });
    }

    //绑定相关方法
    public static void onBindAccount(final int type, final FNBindNotifier checkCallBack) {
        FNLog.d(TAG, "onBindAccount >> loginType:" + type + " bindNotifier:" + checkCallBack);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Each bind outcome becomes a JSON string for the bind notifier: success sends
                // code 0 with name, photo, fnUid, login type and third-party openid from
                // FNUserinfo, cancel sends code -1, and failure passes the code and message
                // through.
                FNLoginManager.getNewInstance().Bind(type, new FNLoginNotifier() {
                    @Override
                    public void onSuccess(FNLoginUserinfo loginUserinfo) {
                        JSONObject backJson = new JSONObject();
                        try {
                            backJson.put("code", 0);
                            backJson.put("msg", "suc");

                            backJson.put("name", FNUserinfo.getInstance().Nick);
                            backJson.put("photo", FNUserinfo.getInstance().Avatar);
                            backJson.put("fnUid", FNUserinfo.getInstance().FnUid);
                            backJson.put("loginType", FNUserinfo.getInstance().LoginType);
                            backJson.put("openId", FNUserinfo.getInstance().thirdBindOpenid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The response is sent even if a put threw, carrying whatever keys were
                        // added before the exception.
                        checkCallBack.onResponse(true, backJson.toString());
                    }

                    @Override
                    public void onCancel() {
                        JSONObject backJson = new JSONObject();
                        try {
                            backJson.put("code", -1);
                            backJson.put("msg", "cancel");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkCallBack.onResponse(false, backJson.toString());
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        JSONObject backJson = new JSONObject();
                        try {
                            backJson.put("code", code);
                            backJson.put("msg", msg);
                            String openId = "";
                            // Only for bind type 6 is the pending openid copied from FNContext
                            // into the reply and then cleared; other types send an empty openId.
                            if (type == 6) {
                                openId = FNContext.getInstance().currentThirdBindOpenid;
                                FNContext.getInstance().currentThirdBindOpenid = "";
                            }
                            backJson.put("openId", openId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkCallBack.onResponse(false, backJson.toString());
                    }
                });
            }
        });
    }

    //vibrator
    public static void onVibrator(int milliseconds, int amplitude) {
        FNLog.d(TAG, "onVibrator >> milliseconds:" + milliseconds + " amplitude:" + amplitude);
        // Runs on the caller's thread and passes both values to FNUtils unchanged.
        FNUtils.vibratorFeedback(milliseconds, amplitude);
    }

    //onReportAdjust
    public static void onReportAdjust(String eventToken) {
        FNLog.d(TAG, "onReportAdjust >> eventToken:" + eventToken);
        // Events are dropped, not queued, while no Adjust handler is registered.
        if (mAdjustHandler == null) {
            FNLog.d(TAG, "not supported");
            return;
        }
        mAdjustHandler.onEvent(eventToken);
    }

    //上报
    public static void onReportFirebase(String eventName) {
        FNLog.d(TAG, "onReportFirebase >> eventName:" + eventName);
        if (mFirebaseHandler == null) {
            FNLog.d(TAG, "not supported");
            return;
        }
        mFirebaseHandler.onEvent(eventName);
    }

    //onPermission
    public static void onPermission(String[] permissions, final PermissionCheckCallBack checkCallBack) {
        FNLog.d(TAG, "onPermission >> permissions:" + Arrays.toString(permissions) + " checkCallBack:" + checkCallBack);
        // The check uses the game activity held by FNContext, not an activity passed in by the
        // caller.
        PermissionsUtil.getInstance().checkPermissions(FNContext.getInstance().getGameActivity(), permissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                checkCallBack.onPassPermission();
            }

            @Override
            public void forbidPermissions() {
                checkCallBack.onAgreePermission();
            }
        });
    }

    //获取三方Id
    public static String getAdjustId() {
        FNLog.d(TAG, "getAdjustId >>");
        // Returns the in-memory id set by onLogin, reportLoginData, initUserInfo and the other
        // report methods, which can differ from the shared-preference value read by
        // getAdjustId(notifier).
        return FNAdjustInfo.adjustId;
    }

    //onLifeSwitch
    public static void onLifeSwitch(FNSwitchLifeNotifier notifier) {
        FNLog.d(TAG, "onLifeSwitch >> switchLifeNotifier:" + notifier);
        FNNotifierMgr.setSwitchLifeNotifier(notifier);
    }

    //客服功能
    public static void ShowCustomerService(String customDataTag, JSONObject customData) {
        FNLog.d(TAG, "ShowCustomerService >> entranceId:" + customDataTag + " customData:" + customData);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The handler is read when the Runnable runs, so a setCustomerService call made
                // just before this still takes effect.
                if (mCustomerService == null) {
                    FNLog.d(TAG, "ShowAIHelp mCustomerService is null");
                    return;
                }
                mCustomerService.ShowCustomerService(customDataTag, customData);
            }
        });
    }

    //checkGoToSite
    public static boolean checkGoToSite() {
        FNLog.d(TAG, "checkGoToSite >>");
        // Same empty-URL test that GoToSite uses, so true means GoToSite will try to open the
        // page.
        boolean hasHomeUrl = !TextUtils.isEmpty(GameCnfV1.getInstance().getHomeUrl());
        FNLog.d(TAG, "checkGoToSite >> hasHomeUrl:" + hasHomeUrl);
        return hasHomeUrl;
    }

    //GoToSite
    public static void GoToSite() {//带用户与角色参数打开主页
        FNLog.d(TAG, "GoToSite >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(GameCnfV1.getInstance().getHomeUrl())) {//无主页地址
                    return;
                }
                // Any failure, such as no activity able to handle the intent or no game activity
                // in FNContext, is caught and only printed.
                try {
                    FNRoleinfo fnRoleinfo = FNUserinfo.getRoleinfo();
                    String fnUid = FNUserinfo.getInstance().FnUid;
                    String characterID = fnRoleinfo.getRoleId();
                    String zoneID = fnRoleinfo.ZoneId;
                    String APP_ID = FNUtils.getApplicationMetaData("FN_APP_ID");
                    // With home URL H, app id 7, uid u1, role r1 and zone 3 the result is
                    // H?appid=7&uid=u1&roleid=r1&zoneid=3.
                    String url = GameCnfV1.getInstance().getHomeUrl() + "?appid=" + APP_ID + "&uid=" + fnUid + "&roleid=" + characterID + "&zoneid=" + zoneID;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    FNContext.getInstance().getGameActivity().startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //navigateToSurvey
    public static void navigateToSurvey(String surveyId, final IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "navigateToSurvey >> surveyId:" + surveyId + " callback:" + callback);
        // Not posted: SurveyActivity.launch runs on the caller's thread with the game activity
        // from FNContext.
        SurveyActivity.launch(FNContext.getInstance().getGameActivity(), surveyId, callback);
    }

    //goat 跳转指定页面
    public static void openLink(String scene, boolean isOpenHost, Map<String, String> moreData, final IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "openLink >> scene:" + scene + " inApp:" + isOpenHost + " extend:" + moreData + " callback:" + callback);
        String game_platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // On the Goat platform with a "goat" key in moreData, PlatformManager opens that value
        // with an empty payload and the callback gets true at once without waiting for a result;
        // every other case goes to LinkHelp.
        if ("Goat".equals(game_platform) && moreData.containsKey("goat")) {
            Map<String, String> payLoad = new HashMap<>();
            PlatformManager.openLink(moreData.get("goat"), payLoad);
            if (callback != null) {
                callback.onSuccess(true);
            }
        } else {
            LinkHelp.openLink(scene, isOpenHost, moreData, callback);
        }
    }

    //web error
    public static void WebErrorReport(String event, String source, String lineno, String colno, String error) {
        FNLog.d(TAG, "WebErrorReport >> event:" + event + " source:" + source + " lineno:" + lineno + " colno:" + colno + " error:" + error);
        // A flat map with the fixed event name t_client_log and the five browser error fields as
        // given, then handed to the common report.
        Map<String, String> data = new HashMap<>();
        data.put("evt", "t_client_log");

        data.put("message", event);
        data.put("source", source);
        data.put("lineno", lineno);
        data.put("colno", colno);
        data.put("error", error);

        FNDataMissions.commonReport(data);
    }

    //onWindowFocusChanged
    public static void onWindowFocusChanged(final Activity activity, boolean hasFocus) {
        FNLog.d(TAG, "onWindowFocusChanged >> activity:" + activity + " hasFocus:" + hasFocus);
        // Broadcasts twice: first the plain focus change, then a version that also tells whether
        // the activity is the main one.
        FNLifecycleBroadcast.getInstance().onWindowFocusChanged(hasFocus);
        boolean isMainActivity = FNActivityLifecycleCallbacks.getInstance().isMainActivity(activity);
        FNLifecycleBroadcast.getInstance().onWindowFocusChanged(activity, isMainActivity, hasFocus);
    }

    //onBackPressed
    public static boolean onBackPressed(Activity activity) {
        FNLog.d(TAG, "onBackPressed >> activity:" + activity);
        FNLifecycleBroadcast.getInstance().onBackPressed();
        boolean isMainActivity = FNActivityLifecycleCallbacks.getInstance().isMainActivity(activity);
        FNLifecycleBroadcast.getInstance().onBackPressed(activity, isMainActivity);
        // Returns false in every case, whatever the listeners did.
        return false;
    }

    //app市场跳转
    public static void launchAppMarket(final Activity activity, final MarketParams params) {
        FNLog.d(TAG, "launchAppMarket >> activity:" + activity + " params:" + params);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    FNLog.e(TAG, "launchAppMarket: activity is null");
                    return;
                }
                if (params == null) {
                    FNLog.e(TAG, "launchAppMarket: params is null");
                    return;
                }

                IAppMarket market;
                // Each market type resolves to GooglePlayMarket; types other than GOOGLE_PLAY also
                // log a warning.
                switch (params.getMarketType()) {
                    case GOOGLE_PLAY:
                        market = new GooglePlayMarket();
                        break;
                    default:
                        // 默认使用Google Play
                        market = new GooglePlayMarket();
                        FNLog.w(TAG, "Unsupported market type: " + params.getMarketType());
                        break;
                }

                market.launch(activity, params);
            }
        });
    }

    //platformManager 管理平台相关功能
    public static void platformManager(final Activity activity, final PlatformParams platformParams) {
        FNLog.d(TAG, "platformManager >> activity:" + activity + " platformParams:" + platformParams);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    FNLog.e(TAG, "platformManager: activity is null");
                    return;
                }
                if (platformParams == null) {
                    FNLog.e(TAG, "platformManager: params is null");
                    return;
                }

                // SHOW and HIDE toggle the platform, WINDOW_PAGE opens a page by that name with an
                // empty map, and any other action type is only logged.
                switch (platformParams.getActionType()) {
                    case SHOW:
                        PlatformManager.showPlatform();
                        break;
                    case HIDE:
                        PlatformManager.hidePlatform();
                        break;
                    case WINDOW_PAGE:
                        PlatformManager.openPage("WINDOW_PAGE", new HashMap<>());
                        break;
                    default:
                        FNLog.w(TAG, "Unsupported action type: " + platformParams.getActionType());
                        break;
                }
            }
        });
    }

    //调用方法
    public static void callMethod(final Activity activity, final CallParams callParams) {
        FNLog.d(TAG, "callMethod >> activity:" + activity + " callParams:" + callParams);
        // Not posted; CallManager receives the call on the caller's thread.
        CallManager.getInstance().callMethod(activity, callParams);
    }

    //查询信息
    public static void queryInfo(final Activity activity, final QueryParams queryParams) {
        FNLog.d(TAG, "queryInfo >> activity:" + activity + " queryParams:" + queryParams);
        // Not posted; FNQueryInfoManager receives the query on the caller's thread.
        FNQueryInfoManager.getInstance().queryInfo(activity, queryParams);
    }

    //PGS（PlayGame）登录
    public static void pgsSignIn(final IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsSignIn >> callback:" + callback);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Pattern for the pgs methods: check the handler on the UI thread, then either
                // forward to it or, when it is null, answer -100 "not supported" if a callback was
                // given.
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsSignIn >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                mPgsHandler.pgsSignIn(callback);
            }
        });
    }

    //检查PGS（PlayGame）是否登录
    public static void pgsIsAuthenticated(final IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsIsAuthenticated >> callback:" + callback);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsIsAuthenticated >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                // The handler answers the callback with the authentication state.
                mPgsHandler.pgsIsAuthenticated(callback);
            }
        });
    }

    //解锁一个成就
    public static void pgsUnlockAchievement(final String achievementId) {
        FNLog.d(TAG, "pgsUnlockAchievement >> achievementId:" + achievementId);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // No callback here, so with no handler the unlock is only logged and not kept for
                // later.
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsUnlockAchievement >> not supported");
                    return;
                }
                mPgsHandler.pgsUnlockAchievement(achievementId);
            }
        });
    }

    //按进度递增解锁一个成就
    public static void pgsIncrementAchievement(final String achievementId, final int numSteps) {
        FNLog.d(TAG, "pgsIncrementAchievement >> achievementId:" + achievementId + " steps:" + numSteps);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsIncrementAchievement >> not supported");
                    return;
                }
                // numSteps is passed through unchecked.
                mPgsHandler.pgsIncrementAchievement(achievementId, numSteps);
            }
        });
    }

    //展示成就列表
    public static void pgsShowAchievements() {
        FNLog.d(TAG, "pgsShowAchievements >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsShowAchievements >> not supported");
                    return;
                }
                mPgsHandler.pgsShowAchievements();
            }
        });
    }

    //PGS（playgame）保存游戏数据
    public static void pgsSaveGameData(final String name, final byte[] gameData, final String description, final IFNCallback<Boolean> callback) {
        // Only the slot name and description are logged; the byte array goes to the handler
        // untouched.
        FNLog.d(TAG, "pgsSaveGameData >> slotName:" + name + " description:" + description);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsSaveGameData >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                mPgsHandler.pgsSaveGameData(name, gameData, description, callback);
            }
        });
    }

    //PGS（playgame）加载游戏数据
    public static void pgsLoadGameData(final String name, final IFNSysCallback<byte[]> callback) {
        FNLog.d(TAG, "pgsLoadGameData >> slotName:" + name);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsLoadGameData >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                // The loaded bytes come back through the callback from the handler.
                mPgsHandler.pgsLoadGameData(name, callback);
            }
        });
    }

    public static void pgsSubmitLeaderboardScore(final String leaderboardId, final long score) {
        // The long score is passed through unchanged.
        FNLog.d(TAG, "pgsSubmitLeaderboardScore >> leaderboardId:" + leaderboardId + " score:" + score);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsSubmitLeaderboardScore >> not supported");
                    return;
                }
                mPgsHandler.pgsSubmitLeaderboardScore(leaderboardId, score);
            }
        });
    }

    public static void pgsShowLeaderboard(final String leaderboardId) {
        FNLog.d(TAG, "pgsShowLeaderboard >> leaderboardId:" + leaderboardId);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsShowLeaderboard >> not supported");
                    return;
                }
                // Forwards only the board id; with no handler the request is only logged.
                mPgsHandler.pgsShowLeaderboard(leaderboardId);
            }
        });
    }

    public static void pgsShowAllLeaderboards() {
        FNLog.d(TAG, "pgsShowAllLeaderboards >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsShowAllLeaderboards >> not supported");
                    return;
                }
                // Takes no arguments; with no handler nothing is shown and only a log line is
                // written.
                mPgsHandler.pgsShowAllLeaderboards();
            }
        });
    }

    public static void pgsRecordGameStatEvent(final String eventName, final Map<String, Object> statProperties, final IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsRecordGameStatEvent >> eventName:" + eventName);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsRecordGameStatEvent >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                // The property map is passed through as given.
                mPgsHandler.pgsRecordGameStatEvent(eventName, statProperties, callback);
            }
        });
    }

    /**
     * The progress value is an Object and passed to the handler as given.
     */
    public static void pgsRecordProgressUpdate(final Object progress, final Map<String, Object> statProperties, final IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsRecordProgressUpdate >> currentProgress:" + progress);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsRecordProgressUpdate >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                mPgsHandler.pgsRecordProgressUpdate(progress, statProperties, callback);
            }
        });
    }

    public static void pgsUploadGameStats(final IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsUploadGameStats >>");
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsUploadGameStats >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                // Forwards the upload to the handler, which answers the callback.
                mPgsHandler.pgsUploadGameStats(callback);
            }
        });
    }

    public static void pgsIncrementEvent(final String eventId, final int incrementAmount) {
        FNLog.d(TAG, "pgsIncrementEvent >> eventId:" + eventId + " amount:" + incrementAmount);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsIncrementEvent >> not supported");
                    return;
                }
                // incrementAmount is passed through unchecked; with no handler the increment is
                // only logged.
                mPgsHandler.pgsIncrementEvent(eventId, incrementAmount);
            }
        });
    }

    public static void pgsLoadPlayerStats(final IFNSysCallback<Map<String, String>> callback) {
        FNLog.d(TAG, "pgsLoadPlayerStats >> callback:" + callback);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPgsHandler == null) {
                    FNLog.d(TAG, "pgsLoadPlayerStats >> not supported");
                    if (callback != null) {
                        callback.onError(-100, "not supported");
                    }
                    return;
                }
                // Player stats come back through the callback as a string map from the handler.
                mPgsHandler.pgsLoadPlayerStats(callback);
            }
        });
    }

    /**
     * Int constants stored in channelInitState. None is 0, matching the field's default, so a
     * state never touched by Init or initChannelCallback counts as None, and Failed is -1.
     */
    private interface ChannelInitState {
        int None = 0;
        int Initializing = 1;
        int Successful = 2;
        int Failed = -1;
    }
}
