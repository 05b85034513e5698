/*
 * Declares the full callback contract with no default bodies, so an implementer must supply every
 * method, which BaseAnalysisProvider does with empty ones. The callbacks come in two families:
 * per-activity ones that carry the Activity and an inMainActivity flag, and main-activity ones
 * with fewer arguments. onRequestPermissionsResult, onBackPressed and onWindowFocusChanged are
 * overloaded across the two families, so each overload is handled separately. isReadyAd is the
 * only method that returns a value.
 */
package com.fensatec.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.fensatec.FNAdStatus;
import com.fensatec.callback.data.FNErrorData;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.user.FNUserinfo;

import java.util.List;

/**
 * A plugin receives every lifecycle and game event that FNLifecycleBroadcast fans out, in the
 * order the plugins were added to FNContext.
 */
public interface IFNPlugin {
    void onLifecycleApplicationCreate();

    // Per-activity callbacks; inMainActivity tells whether the activity is the SDK main activity.
    void onActivityAttach(Context base, boolean inMainActivity);
    /**
     * savedInstanceState keeps its usual Android meaning: null on a fresh creation, non-null when
     * the activity is being recreated.
     */
    void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean inMainActivity);
    void onActivityStart(Activity activity, boolean inMainActivity);
    void onActivityResume(Activity activity, boolean inMainActivity);
    void onActivityPause(Activity activity, boolean inMainActivity);
    void onActivityStop(Activity activity, boolean inMainActivity);
    void onActivityRestart(Activity activity, boolean inMainActivity);
    void onActivityDestroy(Activity activity, boolean inMainActivity);
    void onActivityNewIntent(Activity activity, Intent intent, boolean inMainActivity);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean inMainActivity);
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, boolean inMainActivity);
    void onBackPressed(Activity activity, boolean inMainActivity);
    /**
     * inMainActivity comes before hasFocus here, unlike the other per-activity callbacks.
     */
    void onWindowFocusChanged(Activity activity, boolean inMainActivity, boolean hasFocus);
    /**
     * The void return means a plugin cannot consume the MotionEvent through this method.
     */
    void onActivityDispatchTouchEvent(Activity activity, MotionEvent ev, boolean inMainActivity);

    // Game (main) activity lifecycle.
    void onLifecycleActivityCreate();
    /**
     * Unlike onLifecycleActivityCreate above, this variant hands over the main Activity itself.
     */
    void onLifecycleMainActivityCreate(Activity activity);
    void onLifecycleActivityStart();
    void onLifecycleActivityResume();
    void onLifecycleActivityPause();
    void onLifecycleActivityStop();
    void onLifecycleActivityRestart();
    void onLifecycleLaunchActivityDestroy();
    void onLifecycleActivityNewIntent(Intent intent);
    void onLifecycleActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean activityChanged);
    void onBackPressed();
    void onWindowFocusChanged(boolean hasFocus);

    // Game and SDK events.
    void onLoadingComplete();
    void onPlayerRegister();
    void onPlayerLogin();
    void onPlayerLevelUp();
    void onPlayerLogout();
    void onReportOnlineTime(int second);
    void onSelServer();
    void onCreateRole();
    void onAntiAddictBan();
    void onAntiAddict();
    void onAntiAddictCountDown();
    void onFcmFinished();
    void onAccountRequestFinished();
    void onDeviceActive();
    void onRegistration();

    // Account and payment events.
    void onOrderStatusChanged(FNOrderResult fnOrderResult);
    void onBindAccount(String bindAccountType, boolean isFirstBind);
    void onGuideFinish();
    /**
     * doLogin, doPay, toCs, onFloatsRoundViewItemClick and onFoldFloatsRoundView carry only an int
     * result code, and onFetchInsertionGameInfo an int result; the contract does not define their
     * values.
     */
    void doLogin(int resultCode);
    void doPay(int resultCode);
    void exit(FNUserinfo user);
    void onOrder(FNOrderResult fnOrderResult);
    void onSettle(FNOrderResult fnOrderResult);
    void onPayFail(FNOrderResult fnOrderResult);
    void onPayCanceled(FNOrderResult fnOrderResult);
    void toCs(int resultCode);
    void toForum();
    void onPrivacyAuthorization(boolean agree);
    void onFetchInsertionGameInfo(int result);
    void onFloatsRoundViewItemClick(int resultCode);
    void onFoldFloatsRoundView(int resultCode);
    void onVersionCheckUpdate();
    void onAppUpdate();
    /**
     * Takes an activity id and a number to show rather than reporting an event; the contract sets
     * no range on either.
     */
    void setFloatsRoundViewRedPoint(int actId, int showNumber);

    // Ads and reports.
    boolean isReadyAd();
    void onShowAd();
    /**
     * Overload with an FNAdStatus and a position id, separate from the no-argument onShowAd above.
     */
    void onShowAd(FNAdStatus fnAdStatus, String posId);
    void onReportAdjustEvent(String eventType);
    /**
     * Void despite its get prefix: a plugin receives the list and returns nothing through this
     * call.
     */
    void getPriceList(List<String> list);
    void onReportError(FNErrorData fnErrorData);
    void onADRevenue(String adSource, double revenue, String currency, String adUnit, String adType);
    void onLoadAd();
    void onPreLoadRewardVideo();
    void onPay(int cash, int paynum);
}
