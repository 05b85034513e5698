/*
 * Fans each SDK and lifecycle event out to every registered plugin, and for some events also
 * changes SDK state before or after the plugins see it. forEachPlugin walks FNContext's plugin
 * list in order, catching, logging and reporting any Exception from one plugin so the rest still
 * get the call. For restart, new intent, activity result and permission result, the parameterless
 * entry points also repeat the event through the activity-aware variant, using the game activity
 * with inMainActivity set to true. Within each method the order matters wherever SDK state
 * changes, because plugins see only what was set before their call.
 */
package com.fensatec.lifecycles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.fensatec.FNAdStatus;
import com.fensatec.FNContext;
import com.fensatec.FNOnlineTimer;
import com.fensatec.FNSdk;
import com.fensatec.IAnalysisProvider;
import com.fensatec.broadcast.IFNPlugin;
import com.fensatec.callback.data.FNErrorData;
import com.fensatec.common.log.FNLog;
import com.fensatec.help.LinkHelp;
import com.fensatec.login.FNGuestLogin;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNReportException;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseViewManager;
import com.fensatec.share.FNShareManager;
import com.fensatec.ui.FNActivityResultManager;
import com.fensatec.user.FNUserinfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FNLifecycleBroadcast implements IAnalysisProvider {
    private static final String TAG = FNLifecycleBroadcast.class.getSimpleName();
    /**
     * Uids for which onRegistration has already been broadcast; only key presence is read, and
     * nothing here removes entries, so each uid reaches plugins at most once for this instance.
     */
    private Map<String, Boolean> mRegReportMap = new HashMap<>();

    public static FNLifecycleBroadcast getInstance() {
        return SmInstanceHolder.instance;
    }

    private static final class SmInstanceHolder {
        static final FNLifecycleBroadcast instance = new FNLifecycleBroadcast();
    }

    /**
     * Fetches the list once and re-checks its size on each step; a plugin's Exception never stops
     * the loop, but Throwables that are not Exceptions are not caught and still propagate to the
     * caller.
     */
    public void forEachPlugin(FNContext.IPluginHandler callable) {
        List<IFNPlugin> plugins = FNContext.getInstance().getPlugins();
        for (int i = 0; i < plugins.size(); i++) {
            try {
                callable.handlePlugin(plugins.get(i));
            } catch (Exception e) {
                FNLog.e(TAG, e);
                FNReportException.Report(e);
            }
        }
    }

    @Override
    public void onLifecycleApplicationCreate() {
        // Guest login is initialised only after every plugin has handled application create.
        forEachPlugin(plugin -> plugin.onLifecycleApplicationCreate());
        FNGuestLogin.getInstance().init();
    }

    @Override
    public void onActivityAttach(Context base, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityAttach(base, inMainActivity));
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityCreate(activity, savedInstanceState, inMainActivity));

        // Only the main activity's launching intent goes to LinkHelp, and only after all plugins
        // have seen the create.
        if (inMainActivity) {
            LinkHelp.receiveIntent(activity, activity.getIntent());
        }
    }

    @Override
    public void onActivityStart(Activity activity, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityStart(activity, inMainActivity));
    }

    @Override
    public void onActivityResume(Activity activity, boolean inMainActivity) {
        // The session id is refreshed on every resume, before any plugin is told.
        FNSdk.notifyUpdateFirebaseSessionId();
        forEachPlugin(plugin -> plugin.onActivityResume(activity, inMainActivity));
    }

    @Override
    public void onActivityPause(Activity activity, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityPause(activity, inMainActivity));
    }

    @Override
    public void onActivityStop(Activity activity, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityStop(activity, inMainActivity));
    }

    @Override
    public void onActivityRestart(Activity activity, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityRestart(activity, inMainActivity));
    }

    @Override
    public void onActivityDestroy(Activity activity, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityDestroy(activity, inMainActivity));
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityNewIntent(activity, intent, inMainActivity));

        // Reads the activity's current intent rather than the intent argument, and does so for any
        // activity, main or not; onLifecycleActivityNewIntent sets the new intent on the activity
        // first so this call sees it.
        LinkHelp.receiveIntent(activity, activity.getIntent());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityResult(activity, requestCode, resultCode, data, inMainActivity));
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onRequestPermissionsResult(activity, requestCode, permissions, grantResults, inMainActivity));
    }

    @Override
    public void onBackPressed(Activity activity, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onBackPressed(activity, inMainActivity));
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean inMainActivity, boolean hasFocus) {
        forEachPlugin(plugin -> plugin.onWindowFocusChanged(activity, inMainActivity, hasFocus));
    }

    @Override
    public void onActivityDispatchTouchEvent(Activity activity, MotionEvent ev, boolean inMainActivity) {
        forEachPlugin(plugin -> plugin.onActivityDispatchTouchEvent(activity, ev, inMainActivity));
    }

    //常规生命周期
    @Override
    public void onLifecycleActivityCreate() {
        // Called from onActivityCreated for non-main activities; main-activity creation goes
        // through onLifecycleMainActivityCreate instead.
        Log.d(TAG, "onLifecycleActivityCreate");
        forEachPlugin(plugin -> plugin.onLifecycleActivityCreate());
    }

    @Override
    public void onLifecycleMainActivityCreate(Activity activity) {
        Log.d(TAG, "onLifecycleMainActivityCreate");
        // The oversea init flag is set before the broadcast, so plugins already observe it during
        // main-activity create.
        FNContext.getInstance().setOverseaInit();
        forEachPlugin(plugin -> plugin.onLifecycleMainActivityCreate(activity));
    }

    @Override
    public void onLifecycleActivityStart() {
        forEachPlugin(plugin -> plugin.onLifecycleActivityStart());
    }

    @Override
    public void onLifecycleActivityResume() {
        // Called by onActivityResumed for every activity, before the activity-aware
        // onActivityResume.
        forEachPlugin(plugin -> plugin.onLifecycleActivityResume());
    }

    @Override
    public void onLifecycleActivityPause() {
        forEachPlugin(plugin -> plugin.onLifecycleActivityPause());
    }

    @Override
    public void onLifecycleActivityStop() {
        forEachPlugin(plugin -> plugin.onLifecycleActivityStop());
    }

    @Override
    public void onLifecycleActivityRestart() {
        forEachPlugin(plugin -> plugin.onLifecycleActivityRestart());
        // Plugins receive the parameterless restart first, then the activity form with the game
        // activity treated as main.
        onActivityRestart(FNContext.getInstance().getGameActivity(), true);
    }

    @Override
    public void onLifecycleLaunchActivityDestroy() {
        // Reached from onActivityDestroyed only when the destroyed activity is the main one.
        forEachPlugin(plugin -> plugin.onLifecycleLaunchActivityDestroy());
    }

    @Override
    public void onLifecycleActivityNewIntent(Intent intent) {
        // If intent is null the activity keeps its previous intent, and that previous intent is
        // what LinkHelp receives through onActivityNewIntent.
        Activity activity = FNContext.getInstance().getGameActivity();
        if (intent != null) {
            // Must come before onActivityNewIntent, which reads activity.getIntent() when passing
            // the intent to LinkHelp.
            activity.setIntent(intent);
        }

        // Plugins get the activity form first and the parameterless form after, the reverse of the
        // order used for restart, activity result and permission result.
        onActivityNewIntent(activity, intent, true);

        forEachPlugin(plugin -> plugin.onLifecycleActivityNewIntent(intent));
    }

    @Override
    public void onLifecycleActivityResult(int requestCode, int resultCode, Intent data) {
        // Order is the result manager, then plugins' parameterless form, then the activity form
        // with the game activity, and the share manager last.
        FNActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
        forEachPlugin(plugin -> plugin.onLifecycleActivityResult(requestCode, resultCode, data));

        onActivityResult(FNContext.getInstance().getGameActivity(), requestCode, resultCode, data, true);
        FNShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult()");
        forEachPlugin(plugin -> plugin.onRequestPermissionsResult(requestCode, permissions, grantResults));

        // Same two-step plugin order as activity results: parameterless first, then with the game
        // activity marked as main.
        onRequestPermissionsResult(FNContext.getInstance().getGameActivity(), requestCode, permissions, grantResults, true);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean activityChanged) {
        Log.d(TAG, "onTopResumedActivityChanged isTopResumedActivity:" + isTopResumedActivity);
        forEachPlugin(plugin -> plugin.onTopResumedActivityChanged(isTopResumedActivity, activityChanged));
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        forEachPlugin(plugin -> plugin.onBackPressed());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged() >> hasFocus:" + hasFocus);
        forEachPlugin(plugin -> plugin.onWindowFocusChanged(hasFocus));
    }
    //region 特殊生命周期

    //资源加载完毕
    @Override
    public void onLoadingComplete() {
        Log.d(TAG, "onLifecycleActivityStop");
        forEachPlugin(plugin -> plugin.onLoadingComplete());
    }

    /**
     * 角色注册完成
     */
    @Override
    public void onPlayerRegister() {
        Log.d(TAG, "onPlayerRegister");
        forEachPlugin(plugin -> plugin.onPlayerRegister());
    }

    /**
     * 角色登录
     */
    @Override
    public void onPlayerLogin() {
        Log.d(TAG, "onPlayerLogin");
        // The session id is refreshed before plugins run, and purchase status is fetched only
        // after all plugins have handled the login.
        FNSdk.notifyUpdateFirebaseSessionId();
        forEachPlugin(plugin -> plugin.onPlayerLogin());
        FNPurchaseViewManager.getInstance().fetchStatus();
    }

    /**
     * 角色等级变化
     */
    @Override
    public void onPlayerLevelUp() {
        Log.d(TAG, "onPlayerLevelUp");
        forEachPlugin(plugin -> plugin.onPlayerLevelUp());
    }

    @Override
    public void onPlayerLogout() {
        Log.d(TAG, "onPlayerLogout()");
        // Timer, login cache and user info are reset before the broadcast, so plugins already see
        // the logged-out state.
        FNOnlineTimer.onUserLogout();
        FNLoginManager.getInstance().clearCache();
        FNUserinfo.getInstance().resetUserInfo();
        forEachPlugin(plugin -> plugin.onPlayerLogout());
    }

    @Override
    public void onReportOnlineTime(int second) {
        Log.d(TAG, "onReportOnlineTime()");
        FNSdk.notifyUpdateFirebaseSessionId();
        forEachPlugin(plugin -> plugin.onReportOnlineTime(second));
    }

    @Override
    public void onSelServer() {
        Log.d(TAG, "onSelServer()");
        forEachPlugin(plugin -> plugin.onSelServer());
    }

    @Override
    public void onCreateRole() {
        Log.d(TAG, "onCreateRole()");
        forEachPlugin(plugin -> plugin.onCreateRole());
    }

    @Override
    public void onAntiAddictBan() {
        Log.d(TAG, "onAntiAddictBan()");
        forEachPlugin(plugin -> plugin.onAntiAddictBan());
    }

    @Override
    public void onAntiAddict() {
        Log.d(TAG, "onAntiAddict()");
        forEachPlugin(plugin -> plugin.onAntiAddict());
    }

    @Override
    public void onAntiAddictCountDown() {
        Log.d(TAG, "onAntiAddictCountDown()");
        forEachPlugin(plugin -> plugin.onAntiAddictCountDown());
    }

    @Override
    public void onFcmFinished() {
        Log.d(TAG, "onFcmFinished()");
        forEachPlugin(plugin -> plugin.onFcmFinished());
    }

    @Override
    public void onAccountRequestFinished() {
        Log.d(TAG, "onAccountRequestFinished()");
        forEachPlugin(plugin -> plugin.onAccountRequestFinished());
    }

    @Override
    public void onDeviceActive() {
        Log.d(TAG, "onDeviceActive()");
        forEachPlugin(plugin -> plugin.onDeviceActive());
    }

    @Override
    public void onRegistration() {
        // HashMap accepts a null key, so a null FnUid is also broadcast only once. Example: uid A
        // registers and reaches plugins, later calls for A are logged and dropped, while the first
        // call for uid B still reaches plugins.
        String uid = FNUserinfo.getInstance().FnUid;
        if (mRegReportMap.containsKey(uid)) {
            Log.d(TAG, "onRegistration() has reported");
            return;
        }
        // Marked before broadcasting, so a plugin that triggers onRegistration again for the same
        // uid is stopped by the check above instead of recursing.
        mRegReportMap.put(uid, true);
        Log.d(TAG, "onRegistration()");
        forEachPlugin(plugin -> plugin.onRegistration());
    }

    @Override
    public void onOrderStatusChanged(FNOrderResult fnOrderResult) {
        Log.d(TAG, "onOrderStatusChanged");
        forEachPlugin(plugin -> plugin.onOrderStatusChanged(fnOrderResult));
    }

    @Override
    public void onBindAccount(String bindAccountType, boolean isFirstBind) {
        Log.d(TAG, "onBindAccount()");
        forEachPlugin(plugin -> plugin.onBindAccount(bindAccountType, isFirstBind));
    }

    @Override
    public void onGuideFinish() {
        Log.d(TAG, "onGuideFinish()");
        forEachPlugin(plugin -> plugin.onGuideFinish());
    }

    @Override
    public void doLogin(int resultCode) {
        Log.d(TAG, "doLogin()");
        forEachPlugin(plugin -> plugin.doLogin(resultCode));
    }

    @Override
    public void doPay(int resultCode) {
        Log.d(TAG, "doPay()");
        forEachPlugin(plugin -> plugin.doPay(resultCode));
    }

    @Override
    public void exit(FNUserinfo user) {
        Log.d(TAG, "doPay()");
        forEachPlugin(plugin -> plugin.exit(user));
    }

    @Override
    public void onOrder(FNOrderResult fnOrderResult) {
        Log.d(TAG, "doPay()");
        forEachPlugin(plugin -> plugin.onOrder(fnOrderResult));
    }

    @Override
    public void onSettle(FNOrderResult fnOrderResult) {
        Log.d(TAG, "onSettle()");
        forEachPlugin(plugin -> plugin.onSettle(fnOrderResult));
        // Purchase view data is refreshed only after every plugin has handled the settlement.
        FNPurchaseViewManager.getInstance().refreshData();
    }

    @Override
    public void onPayFail(FNOrderResult fnOrderResult) {
        Log.d(TAG, "onPayFail()");
        forEachPlugin(plugin -> plugin.onPayFail(fnOrderResult));
    }

    @Override
    public void onPayCanceled(FNOrderResult fnOrderResult) {
        Log.d(TAG, "onPayCanceled()");
        forEachPlugin(plugin -> plugin.onPayCanceled(fnOrderResult));
    }

    @Override
    public void toCs(int resultCode) {
        Log.d(TAG, "toCs()");
        forEachPlugin(plugin -> plugin.toCs(resultCode));
    }

    @Override
    public void toForum() {
        Log.d(TAG, "toForum()");
        forEachPlugin(plugin -> plugin.toForum());
    }

    @Override
    public void onPrivacyAuthorization(boolean agree) {
        Log.d(TAG, "onPrivacyAuthorization");
        // sdkCheckPrivacy is set before plugins run but agreePrivacy only after, so during their
        // callback plugins still read the previous agreePrivacy and must use the agree argument
        // for the new choice.
        FNContext.sdkCheckPrivacy = true;
        forEachPlugin(plugin -> plugin.onPrivacyAuthorization(agree));
        FNContext.agreePrivacy = agree;

        if (agree) {
            // Device info is gathered only after consent; a refusal leaves it untouched here.
            FNContext.getInstance().initDeviceInfo();
        }
    }

    @Override
    public void onFetchInsertionGameInfo(int result) {
        Log.d(TAG, "onFetchInsertionGameInfo:" + result);
        forEachPlugin(plugin -> plugin.onFetchInsertionGameInfo(result));
    }

    @Override
    public void onFloatsRoundViewItemClick(int resultCode) {
        Log.d(TAG, "onFloatsRoundViewItemClick:" + resultCode);
        forEachPlugin(plugin -> plugin.onFloatsRoundViewItemClick(resultCode));
    }

    @Override
    public void onFoldFloatsRoundView(int resultCode) {
        Log.d(TAG, "onFoldFloatsRoundView:" + resultCode);
        forEachPlugin(plugin -> plugin.onFoldFloatsRoundView(resultCode));
    }

    @Override
    public void onVersionCheckUpdate() {
        Log.d(TAG, "onVersionCheckUpdate");
        forEachPlugin(plugin -> plugin.onVersionCheckUpdate());
    }

    @Override
    public void onAppUpdate() {
        Log.d(TAG, "onAppUpdate");
        forEachPlugin(plugin -> plugin.onAppUpdate());
    }

    @Override
    public void setFloatsRoundViewRedPoint(int actId, int showNumber) {
        Log.d(TAG, "setFloatsRoundViewRedPoint");
        forEachPlugin(plugin -> plugin.setFloatsRoundViewRedPoint(actId, showNumber));
    }

    @Override
    public boolean isReadyAd() {
        Log.d(TAG, "isReadyAd");
        // Returns true as soon as one plugin reports a ready ad, so later plugins are not asked; a
        // plugin that throws counts as not ready, and an empty plugin list gives false.
        List<IFNPlugin> plugins = FNContext.getInstance().getPlugins();
        for (IFNPlugin plugin : plugins) {
            try {
                if (plugin.isReadyAd()) {
                    return true;
                }
            } catch (Exception e) {
                FNLog.e(TAG, e);
                FNReportException.Report(e);
            }
        }
        return false;
    }

    @Override
    public void onShowAd() {
        Log.d(TAG, "onShowAd");
        forEachPlugin(plugin -> plugin.onShowAd());
    }

    @Override
    public void onShowAd(FNAdStatus fnAdStatus, String posId) {
        Log.d(TAG, "onShowAd");
        forEachPlugin(plugin -> plugin.onShowAd(fnAdStatus, posId));
    }

    @Override
    public void onReportAdjustEvent(String eventType) {
        Log.d(TAG, "onReportAdjustEvent");
        forEachPlugin(plugin -> plugin.onReportAdjustEvent(eventType));
    }

    @Override
    public void getPriceList(List<String> list) {
        Log.d(TAG, "getPriceList");
        // Every plugin receives the same list reference, one after another in plugin order.
        forEachPlugin(plugin -> plugin.getPriceList(list));
    }

    @Override
    public void onReportError(FNErrorData fnErrorData) {
        Log.d(TAG, "onReportError");
        forEachPlugin(plugin -> plugin.onReportError(fnErrorData));
    }

    @Override
    public void onADRevenue(String adSource, double revenue, String currency, String adUnit, String adType) {
        Log.d(TAG, "onADRevenue");
        forEachPlugin(plugin -> plugin.onADRevenue(adSource, revenue, currency, adUnit, adType));
    }

    @Override
    public void onLoadAd() {
        Log.d(TAG, "onLoadAd");
        forEachPlugin(plugin -> plugin.onLoadAd());
    }

    @Override
    public void onPreLoadRewardVideo() {
        FNLog.i(TAG, "onPreLoadRewardVideo");
        forEachPlugin(plugin -> plugin.onPreLoadRewardVideo());
    }

    @Override
    public void onPay(int cash, int paynum) {
        Log.d(TAG, "onPay");
        forEachPlugin(plugin -> plugin.onPay(cash, paynum));
    }

    @Override
    public void onADVideoButtonShow(String adUnit) {

    }

    @Override
    public void onADVideoPlayComplete(String adUnit, String unitName) {

    }

    @Override
    public void onADVideoPlayStart(String adUnit, String unitName) {

    }

    @Override
    public void onLogEvent(int event, JSONObject eventData) {

    }
}
