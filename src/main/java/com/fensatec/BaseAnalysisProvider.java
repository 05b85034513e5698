/*
 * Implements IAnalysisProvider and, through it, every IFNPlugin callback, so one instance can be
 * registered wherever either contract is expected. The only state is the context handed to the
 * constructor, and no callback reads or changes it. Each body returns at once without touching its
 * arguments. So the callbacks may arrive in any order, any number of times and with null
 * arguments, and none of them has an effect. An overriding subclass need not call super, since the
 * inherited body does nothing.
 */
package com.fensatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.fensatec.callback.data.FNErrorData;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.user.FNUserinfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Provider base with an empty body for every plugin and analysis callback, so a subclass overrides
 * only the events it needs. No ad is ever ready here.
 */
public class BaseAnalysisProvider implements IAnalysisProvider {
    /**
     * Kept for subclasses, which cannot reassign it; the constructor stores whatever it is given,
     * null included, without checking.
     */
    protected final FNContext mContext;

    /**
     * Subclasses must pass the context up through this constructor, as it is the only one
     * declared.
     */
    public BaseAnalysisProvider(FNContext context) {
        this.mContext = context;
    }

    @Override
    public void onLifecycleApplicationCreate() {
    }

    @Override
    public void onActivityAttach(Context base, boolean inMainActivity) {
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean inMainActivity) {
    }

    @Override
    public void onActivityStart(Activity activity, boolean inMainActivity) {
    }

    @Override
    public void onActivityResume(Activity activity, boolean inMainActivity) {
    }

    @Override
    public void onActivityPause(Activity activity, boolean inMainActivity) {
    }

    @Override
    public void onActivityStop(Activity activity, boolean inMainActivity) {
    }

    @Override
    public void onActivityRestart(Activity activity, boolean inMainActivity) {
    }

    @Override
    public void onActivityDestroy(Activity activity, boolean inMainActivity) {
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent, boolean inMainActivity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean inMainActivity) {
    }

    /**
     * Per-activity overload with inMainActivity last; the overload without the activity further
     * down is a separate method, so a subclass that wants permission results from both paths
     * overrides both.
     */
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, boolean inMainActivity) {
    }

    @Override
    public void onBackPressed(Activity activity, boolean inMainActivity) {
    }

    /**
     * Here inMainActivity comes before hasFocus, unlike the other per-activity callbacks where it
     * is last, so check the argument order when overriding.
     */
    @Override
    public void onWindowFocusChanged(Activity activity, boolean inMainActivity, boolean hasFocus) {
    }

    @Override
    public void onActivityDispatchTouchEvent(Activity activity, MotionEvent ev, boolean inMainActivity) {
    }

    @Override
    public void onLifecycleActivityCreate() {
    }

    @Override
    public void onLifecycleMainActivityCreate(Activity activity) {
    }

    @Override
    public void onLifecycleActivityStart() {
    }

    @Override
    public void onLifecycleActivityResume() {
    }

    @Override
    public void onLifecycleActivityPause() {
    }

    @Override
    public void onLifecycleActivityStop() {
    }

    @Override
    public void onLifecycleActivityRestart() {
    }

    @Override
    public void onLifecycleLaunchActivityDestroy() {
    }

    @Override
    public void onLifecycleActivityNewIntent(Intent intent) {
    }

    @Override
    public void onLifecycleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean activityChanged) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onLoadingComplete() {
    }

    @Override
    public void onPlayerRegister() {
    }

    @Override
    public void onPlayerLogin() {
    }

    @Override
    public void onPlayerLevelUp() {
    }

    @Override
    public void onPlayerLogout() {
    }

    @Override
    public void onReportOnlineTime(int second) {
    }

    @Override
    public void onSelServer() {
    }

    @Override
    public void onCreateRole() {
    }

    @Override
    public void onAntiAddictBan() {
    }

    @Override
    public void onAntiAddict() {
    }

    @Override
    public void onAntiAddictCountDown() {
    }

    @Override
    public void onFcmFinished() {
    }

    @Override
    public void onAccountRequestFinished() {
    }

    @Override
    public void onDeviceActive() {
    }

    @Override
    public void onRegistration() {
    }

    /**
     * Shares the FNOrderResult type with onOrder, onSettle, onPayFail and onPayCanceled; each is a
     * separate hook, so a subclass that tracks orders overrides each one it needs.
     */
    @Override
    public void onOrderStatusChanged(FNOrderResult fnOrderResult) {
    }

    @Override
    public void onBindAccount(String bindAccountType, boolean isFirstBind) {
    }

    @Override
    public void onGuideFinish() {
    }

    /**
     * doLogin, doPay and toCs receive only an int result code, which this class ignores; any
     * branching on its values has to be written in a subclass.
     */
    @Override
    public void doLogin(int resultCode) {
    }

    @Override
    public void doPay(int resultCode) {
    }

    @Override
    public void exit(FNUserinfo user) {
    }

    @Override
    public void onOrder(FNOrderResult fnOrderResult) {
    }

    @Override
    public void onSettle(FNOrderResult fnOrderResult) {
    }

    @Override
    public void onPayFail(FNOrderResult fnOrderResult) {
    }

    @Override
    public void onPayCanceled(FNOrderResult fnOrderResult) {
    }

    @Override
    public void toCs(int resultCode) {
    }

    @Override
    public void toForum() {
    }

    @Override
    public void onPrivacyAuthorization(boolean agree) {
    }

    @Override
    public void onFetchInsertionGameInfo(int result) {
    }

    @Override
    public void onFloatsRoundViewItemClick(int resultCode) {
    }

    @Override
    public void onFoldFloatsRoundView(int resultCode) {
    }

    @Override
    public void onVersionCheckUpdate() {
    }

    @Override
    public void onAppUpdate() {
    }

    @Override
    public void setFloatsRoundViewRedPoint(int actId, int showNumber) {
    }

    /**
     * The only callback with a return value; onLoadAd, onPreLoadRewardVideo and both onShowAd
     * overloads do not change it here, so a subclass that loads ads overrides this together with
     * them.
     */
    @Override
    public boolean isReadyAd() {
        return false;
    }

    @Override
    public void onShowAd() {
    }

    /**
     * Overload carrying the ad state and a placement id, separate from the no-argument onShowAd;
     * fnAdStatus may be any FNAdStatus constant, from LOAD to FAIL.
     */
    @Override
    public void onShowAd(FNAdStatus fnAdStatus, String posId) {
    }

    @Override
    public void onReportAdjustEvent(String eventType) {
    }

    @Override
    public void getPriceList(List<String> list) {
    }

    @Override
    public void onReportError(FNErrorData fnErrorData) {
    }

    /**
     * Revenue arrives as a double with its currency in a separate string; nothing is rounded or
     * converted here.
     */
    @Override
    public void onADRevenue(String adSource, double revenue, String currency, String adUnit, String adType) {
    }

    @Override
    public void onLoadAd() {
    }

    @Override
    public void onPreLoadRewardVideo() {
    }

    @Override
    public void onPay(int cash, int paynum) {
    }

    /**
     * This and the next three methods are the IAnalysisProvider additions beyond IFNPlugin;
     * arguments bind by position, so the first string of the play callbacks is the interface's
     * adPlacement and the second its adNetwork.
     */
    @Override
    public void onADVideoButtonShow(String adUnit) {
    }

    @Override
    public void onADVideoPlayStart(String adUnit, String unitName) {
    }

    @Override
    public void onADVideoPlayComplete(String adUnit, String unitName) {
    }

    /**
     * eventData is passed through untouched, and nothing here checks it for null before a subclass
     * sees it.
     */
    @Override
    public void onLogEvent(int event, JSONObject eventData) {
    }
}
