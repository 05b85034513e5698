/*
 * Hosts the act purchase flow in one activity. launch starts it from the game activity with the
 * order info, and onCreate shows a V3 or older act fragment and records the show events. Static
 * helpers switch fragments, show or hide loading, and end the flow. Each outcome (success, failure
 * or cancel) is posted to the UI thread, stops the checkout order poll and the custom-tabs watch,
 * and reports once to the callback held by FayDeckManager before finishing the UI.
 * sRunningActivity lets these helpers find the host when no activity is passed, and
 * pendingFinishAfterCustomTabsClose defers a finish until onResume or onNewIntent.
 */
package com.fensatec.sdk.overseas.fay;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.common.widget.customtabs.CustomTabsSupport;
import com.fensatec.event.EventManager;
import com.fensatec.liboversea.R;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.sdk.overseas.fay.fayact.FayActFragment;
import com.fensatec.sdk.overseas.fay.fayactv3.FayActV3Fragment;
import com.fensatec.sdk.overseas.fay.fayweb.FayWebFragment;

import java.io.Serializable;

public class FayDeckActivity extends FragmentActivity {
    private static final String TAG = FayDeckActivity.class.getSimpleName();
    public static final String DEFAULT_CURRENCY = "USD";
    public static final String P_TYPE = "p_type";
    public static final String ORDER_INFO = "orderInfo";
    public static final String WEB_URL = "web_url";
    
    /**
     * Immersive sticky full-screen flags. They are applied on create and applied again whenever
     * the fullscreen flag is cleared.
     */
    public static final int SYSTEM_UI_HIDE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Set in onCreate and onResume. onDestroy clears it only if it still points to this instance,
     * so an older host being destroyed does not clear a newer one.
     */
    private static FayDeckActivity sRunningActivity;
    /**
     * Set when finishCheckoutUi closes a custom tab instead of finishing at once.
     * finishAfterCustomTabsClosed consumes it.
     */
    private boolean pendingFinishAfterCustomTabsClose;

    public static void launch(FNActOrderInfo orderInfo) {
        Activity activity = FNContext.getInstance().getGameActivity();
        // Without a game activity there is nothing to start from, so the error goes straight to
        // the callback with code -1.
        if (activity == null) {
            FayDeckManager.getInstance().getFayCallback().onError(-1, "activity is null");
            return;
        }
        Intent intent = new Intent(activity, FayDeckActivity.class);
        intent.putExtra(ORDER_INFO, orderInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so that the static helpers and isHostStarted can reach this host from
        // the start.
        sRunningActivity = this;
        CustomTabsSupport.warmup(this);
        setupWindow();
        setContentView(R.layout.fn_overseas_activity_fay);
        ScreenAdapter.enableEdgeToEdge(this);

        FNActOrderInfo orderInfo = getOrderInfoFromIntent();
        // If the order info is missing or of the wrong type, the activity ends at once and records
        // a cancel step with value 0 instead of the show step.
        if (orderInfo == null) {
            FNLog.e(TAG, "OrderInfo is null, finishing activity");
            finish();
            FNDataMissions.addPurchaseStepMission(4, "act_view_cancel", 0);
            return;
        }
        // Order start is reported only on a first creation, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            FNOrderResult.getInstance().onOrderStart(orderInfo, FayDeckManager.getInstance().getIabPType());
        } else {
            // The fragment manager restores the act fragment and back stack, and the show events
            // were already recorded.
            return;
        }

        Fragment actFragment;
        if (FNPFeature.getInstance().isV3()) {
            actFragment = new FayActV3Fragment();
        } else {
            actFragment = new FayActFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(ORDER_INFO, orderInfo);
        actFragment.setArguments(bundle);
        replaceFragment(FayDeckActivity.this, actFragment);

        // Uses the manager's IAB p-type unless the act fragment supplies its own default.
        int defaultPType = FayDeckManager.getInstance().getIabPType();
        if (actFragment instanceof FayDeckContract.FayActView) {
            defaultPType = ((FayDeckContract.FayActView) actFragment).getDefaultPType();
        }

        // The show event carries the chosen p-type and the order. It is followed by the show step
        // with value 1.
        EventManager.getInstance().onFayEvent("bonus_act_view_show", defaultPType, orderInfo);
        FNDataMissions.addPurchaseStepMission(4, "act_view_show", 1);
    }

    /**
     * True only while a host is registered and its lifecycle is at least STARTED.
     */
    static boolean isHostStarted() {
        return sRunningActivity != null
                && sRunningActivity.getLifecycle()
                .getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED);
    }

    private void setupWindow() {
        // The short-edges cutout mode exists only from API 28, so the window is laid out into the
        // cutout only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }
        // 首次全屏
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_HIDE);
        // 监听全屏
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // Any change that clears the fullscreen flag puts all of the hide flags back.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {//判断状态栏是否显示
                getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_HIDE);
            }
        });
    }

    private FNActOrderInfo getOrderInfoFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return null;

        Serializable serializable = intent.getSerializableExtra(ORDER_INFO);
        // A missing extra and an extra of another type both yield null.
        if (!(serializable instanceof FNActOrderInfo)) return null;

        return (FNActOrderInfo) serializable;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this running instance completes a deferred finish, just as
        // onResume does.
        finishAfterCustomTabsClosed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While a custom-tabs checkout is flagged but the tab is no longer open, polling is not
        // resumed here.
        if (FayDeckManager.getInstance().isCustomTabsCheckout && !FayDeckManager.getInstance().isCustomTabsStillOpen()) {
            FNLog.d(TAG, "onStart >> skip resume waiting_custom_tabs");
            return;
        }
        // 回到前台时恢复 Checkout 订单轮询
        FayDeckManager.getInstance().resumeCheckoutOrderPollOnForeground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this instance again as the running host each time it resumes.
        sRunningActivity = this;
        finishAfterCustomTabsClosed();
    }

    @Override
    protected void onStop() {
        // Polling pauses on stop only when no custom tab is showing. While a tab covers the
        // activity, the poll keeps running.
        if (!CustomTabsSupport.isShowing()) {
            FayDeckManager.getInstance().pauseCheckoutOrderPollOnBackground();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (sRunningActivity == this) {
            sRunningActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FNLog.v(TAG, "onBackPressed >>");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fay_frame_layout);
        // A web fragment in the frame never leads to cancel. Back pops it and settles the
        // checkout, which queries the order.
        if (fragment instanceof FayWebFragment) {
            closeWebThenResumeQuery(this);
            return;
        }
        // Back presses within 2000 ms of the manager's lastClickTime are ignored.
        if (System.currentTimeMillis() - FayDeckManager.getInstance().lastClickTime < 2000L) {
            FNLog.w(TAG, "onBackPressed clicked too fast");
            return;
        }

        // With more than one back stack entry, back pops the top one. With one or none, back
        // cancels the flow instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            FNLog.v(TAG, "onBackPressed >> onFayCancel");
            onFayCancel(FayDeckActivity.this);
        }
    }

    /******** Fragment切换逻辑开始 ********/
    public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment != null && activity != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fay_frame_layout, fragment, fragment.getClass().getSimpleName());
            // Every fragment is added to the back stack except a web fragment outside V3.
            if (!(fragment instanceof FayWebFragment) || FNPFeature.getInstance().isV3()) {
                transaction.addToBackStack(null);
            }
            // commitAllowingStateLoss lets the switch happen even after state has been saved, but
            // the switch is lost if the activity is then restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /******** Fragment切换逻辑结束 ********/

    public static void closeWebThenResumeQuery(FragmentActivity activity) {
        FNLog.i(TAG, "closeWebThenResumeQuery");
        if (activity == null) {
            return;
        }
        popWebFragmentIfShowing(activity);
        // Runs whether or not a web fragment was popped.
        settleAfterLeavingCheckout(activity);
    }

    /**
     * Stops resume listening, then blocks confirm-pay and shows loading before the manager queries
     * the order. The pay button is therefore blocked and loading shown while the result is
     * pending.
     */
    static void settleAfterLeavingCheckout(FragmentActivity activity) {
        FayDeckManager.getInstance().isListeningResume = false;
        blockConfirmPayAfterCheckout(activity);
        showCheckoutLoading(activity);
        FayDeckManager.getInstance().queryAfterCheckoutResume(activity, true);
    }

    static void blockConfirmPayAfterCheckout(FragmentActivity activity) {
        // When the frame holds no act fragment, such as a web fragment or nothing at all, the
        // block is recorded on the manager instead.
        Fragment fragment = findContentFragment(activity);
        if (fragment instanceof FayDeckContract.FayActView) {
            ((FayDeckContract.FayActView) fragment).blockConfirmPayTemporarily();
        } else {
            FayDeckManager.getInstance().blockConfirmPayAfterCheckout();
        }
    }

    private static Fragment findContentFragment(FragmentActivity activity) {
        if (activity == null) {
            return null;
        }
        return activity.getSupportFragmentManager().findFragmentById(R.id.fay_frame_layout);
    }

    static void showCheckoutLoading(FragmentActivity activity) {
        Fragment fragment = findContentFragment(activity);
        if (fragment instanceof FayDeckContract.FayActView) {
            ((FayDeckContract.FayActView) fragment).showLoading();
        } else if (fragment instanceof FayDeckContract.FayWebView) {
            ((FayDeckContract.FayWebView) fragment).showLoading();
        }
    }

    /**
     * Hides loading on whichever of the two view types is in the frame. Anything else is left as
     * it is, including a null activity.
     */
    static void hideActLoading(FragmentActivity activity) {
        Fragment fragment = findContentFragment(activity);
        if (fragment instanceof FayDeckContract.FayActView) {
            ((FayDeckContract.FayActView) fragment).hideLoading();
        }

        if (fragment instanceof FayDeckContract.FayWebView) {
            ((FayDeckContract.FayWebView) fragment).hideLoading();
        }
    }

    public static boolean popWebFragmentIfShowing(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fay_frame_layout);
        if (!(fragment instanceof FayWebFragment)) {
            return false;
        }
        // Pops only when an entry below the web fragment remains. With one entry or none, it
        // returns false and leaves the fragment in place.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            return false;
        }
        // popBackStackImmediate runs the pop synchronously, so the caller sees the lower fragment
        // in the frame as soon as this call returns.
        fragmentManager.popBackStackImmediate();
        return true;
    }

    public static void onFaySuccess(FragmentActivity activity, FNOrderResult result) {
        FNLog.i(TAG, "onFaySuccess >> result:" + result);
        // Posted to the UI thread so that any thread can report an outcome. It is handled after
        // the UI work already queued.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FayDeckManager.getInstance().stopCheckoutOrderPoll();
                FayDeckManager.getInstance().stopCustomTabsForegroundWatch();
                FragmentActivity target = activity;
                // With no activity passed, the registered host is used, and it may itself be null.
                // The helpers below then return without acting.
                if (target == null) {
                    target = FayDeckActivity.getRunningActivity();
                }
                FayDeckActivity.hideActLoading(target);
                FayDeckManager.getInstance().clearIabFallback();
                IFNCallback<FNOrderResult> fayCallback = FayDeckManager.getInstance().getFayCallback();
                // If the callback was already cleared, for example by an earlier outcome, nothing
                // more happens and the UI is not finished.
                if (fayCallback == null) {
                    FNLog.e(TAG, "fayCallback is null");
                    return;
                }
                fayCallback.onSuccess(result);
                // Cleared after the call so that a later success, failure or cancel finds no
                // callback and reports nothing.
                FayDeckManager.getInstance().setFayCallback(null);
                FayDeckActivity.finishCheckoutUi(target);
            }
        });

    }

    public static void onFayFailed(FragmentActivity activity, int code, String message) {
        FNLog.e(TAG, "onFayFailed >> code:" + code + ", message:" + message);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FayDeckManager.getInstance().stopCheckoutOrderPoll();
                FayDeckManager.getInstance().stopCustomTabsForegroundWatch();
                FragmentActivity target = activity;
                if (target == null) {
                    target = FayDeckActivity.getRunningActivity();
                }

                // When the switch to the Google Play fallback succeeds, it takes over: loading
                // stays, no callback is made and nothing is finished here.
                if (FayDeckManager.getInstance().tryFallbackToGooglePlay(target)) {
                    return;
                }
                FayDeckActivity.hideActLoading(target);
                FayDeckManager.getInstance().clearIabFallback();
                IFNCallback<FNOrderResult> fayCallback = FayDeckManager.getInstance().getFayCallback();
                if (fayCallback == null) {
                    FNLog.e(TAG, "fayCallback is null");
                    return;
                }
                fayCallback.onError(code, message);
                FayDeckManager.getInstance().setFayCallback(null);
                FayDeckActivity.finishCheckoutUi(target);
            }
        });

    }

    public static void onFayCancel(FragmentActivity activity) {
        onFayCancel(activity, true);
    }

    /**
     * With allowQueryOrFallback false, the Google Play fallback is skipped and the flow cancels
     * outright. The one-argument overload passes true.
     */
    public static void onFayCancel(FragmentActivity activity, boolean allowQueryOrFallback) {
        FNLog.w(TAG, "onFayCancel >> allow_query_or_fallback:" + allowQueryOrFallback);
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                FayDeckManager manager = FayDeckManager.getInstance();
                manager.stopCheckoutOrderPoll();
                manager.stopCustomTabsForegroundWatch();
                FragmentActivity target = activity;
                if (target == null) {
                    target = FayDeckActivity.getRunningActivity();
                }

                if (allowQueryOrFallback && manager.tryFallbackToGooglePlay(target)) {
                    return;
                }
                FayDeckActivity.hideActLoading(target);
                manager.clearIabFallback();
                IFNCallback<FNOrderResult> fayCallback = manager.getFayCallback();
                if (fayCallback == null) {
                    FNLog.e(TAG, "fayCallback is null");
                    return;
                }
                fayCallback.onCancel();
                manager.setFayCallback(null);
                FayDeckActivity.finishCheckoutUi(target);
            }
        });

    }

    static void finishCheckoutUi(FragmentActivity activity) {
        if (activity == null) {
            FNLog.w(TAG, "finishCheckoutUi >> target_null");
            return;
        }
        // A FayDeckActivity that is not resumed may have a custom tab in front of it. The finish
        // is marked pending and the tab is closed, and the activity finishes when it returns
        // through onResume or onNewIntent.
        if (activity instanceof FayDeckActivity && !isActivityResumed(activity)) {
            FayDeckActivity fayActivity = (FayDeckActivity) activity;
            fayActivity.pendingFinishAfterCustomTabsClose = true;
            if (CustomTabsSupport.close(fayActivity)) {
                return;
            }
            // If no tab was closed, the flag is reset and the activity finishes at once.
            fayActivity.pendingFinishAfterCustomTabsClose = false;
            fayActivity.finish();
            return;
        }
        activity.finish();
    }

    private static boolean isActivityResumed(FragmentActivity activity) {
        // True only in the RESUMED state. STARTED or any lower state counts as not resumed.
        return activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private void finishAfterCustomTabsClosed() {
        // Clears the flag before finishing, so each pending flag leads to at most one finish.
        if (!pendingFinishAfterCustomTabsClose) {
            return;
        }
        pendingFinishAfterCustomTabsClose = false;
        FNLog.i(TAG, "finishAfterCustomTabsClosed");
        finish();
    }

    static FragmentActivity getRunningActivity() {
        return sRunningActivity;
    }
}
