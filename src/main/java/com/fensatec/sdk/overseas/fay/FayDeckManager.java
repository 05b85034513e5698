/*
 * Runs the Fay purchase flow and tracks a checkout that runs in a Custom Tabs browser tab. PayView
 * chooses between direct store billing and the Fay checkout, using a server act-info mission to
 * decide. While the tab is open, a 500 ms watch reads the app's tasks through ActivityManager and
 * reflection to tell whether the browser still covers the host. An order-status poll carries a
 * sequence number so that stale results are dropped, pauses in the background and resumes in the
 * foreground. When the tab is judged gone, control passes to FayDeckActivity, and a Google Play
 * fallback is armed by markThirdPartyCheckout.
 */
package com.fensatec.sdk.overseas.fay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fensatec.FNContext;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.widget.customtabs.CustomTabsSupport;
import com.fensatec.event.EventManager;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.FNPurchaseViewManager;
import com.fensatec.purchase.IFNPurchaseView;
import com.fensatec.store.StoreManager;
import com.fensatec.util.FNUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Once init has registered this single instance, FNPurchaseViewManager routes PayView and
 * fetchStatus here. The mutable fields are shared by handler runnables, tab-visibility events and
 * network callbacks, and none of them is synchronized.
 */
public class FayDeckManager implements IFNPurchaseView {
    private static final String TAG = "FayDeckManager";

    /**
     * Used as the delay before reporting a cancel when a new intent arrives with a callback set
     * but no order id.
     */
    public static final long CHECKOUT_QUERY_DELAY_MS = 1000L;
    public static final long CLICK_INTERVAL = 2000L;
    /** Block repeat confirm-pay taps right after leaving checkout in Fay. */
    public static final long CONFIRM_BLOCK_AFTER_CHECKOUT_MS = 3000L;

    /**
     * Time to wait after the host resumes before deciding whether the tab has really gone, because
     * the tab may not be on the task stack yet.
     */
    private static final long CUSTOM_TABS_SHOWN_WAIT_MS = 1000L;
    /**
     * During this window after launch, a tab that has not yet been seen on the stack is not
     * treated as dismissed.
     */
    private static final long CUSTOM_TABS_LAUNCH_GRACE_MS = 1500L;
    /**
     * Period of the task watch tick that startCustomTabsTaskWatch reposts.
     */
    private static final long TASK_FOREGROUND_WATCH_MS = 500L;
    /**
     * These two static fields cache the reflective lookup of the task visibility field. The flag
     * is set even when no field is found, so a failed lookup is not retried and later calls return
     * null.
     */
    private static boolean taskVisibleFieldResolved;
    private static Field taskVisibleField;
    /**
     * Holds the elapsedRealtime at watch start, which the tick compares against
     * CUSTOM_TABS_LAUNCH_GRACE_MS.
     */
    private long customTabsLaunchedElapsed;
    /**
     * Becomes true once the tab is reported visible or a browser is on top of a host task. Until
     * then, ticks inside the launch grace period do nothing.
     */
    private boolean customTabsSeenOnStack;
    /**
     * Non-null while a delayed settle check is pending. The tick uses this to avoid scheduling a
     * second check.
     */
    private Runnable customTabsVisibilityRunnable;
    private Runnable taskForegroundWatchRunnable;
    /**
     * These two fields hold the last logged foreground and browser-on-top values, so the watch
     * logs only when one of them changes.
     */
    private Boolean lastTaskForeground;
    private Boolean lastBrowserOnTop;
    /**
     * Deadline on the elapsedRealtime clock, set by blockConfirmPayAfterCheckout.
     */
    private long confirmBlockedUntilElapsed;

    /**
     * When true, a new intent on the host is treated as a return from checkout and its outcome is
     * resolved.
     */
    public boolean isListeningResume = false;
    /**
     * Gates every tab listener, the watch ticks and the settle path, which all return early once
     * this is false.
     */
    public boolean isCustomTabsCheckout = false;
    public long lastClickTime = 0;

    /**
     * The next four fields form the fallback state. markThirdPartyCheckout arms it and
     * clearIabFallback resets it, and iabFallbackTried limits each arming to one attempt.
     */
    private FNOrderInfo iabFallbackOrderInfo;
    private boolean hasGooglePlayInPayList;
    private boolean thirdPartyCheckoutPending;
    private boolean iabFallbackTried;
    /**
     * Set only after the act-info mission succeeds. While it is null, the query callbacks drop
     * order results instead of reporting them.
     */
    private IFNCallback<FNOrderResult> mFayCallback;

    /**
     * checkout 订单状态轮询。
     */
    public static final long ORDER_POLL_MAX_MS = 600_000L;
    /**
     * An error code of 0 is treated as "unpaid" and retried after 1 500 ms. Any other code waits 3
     * 000 ms.
     */
    public static final long ORDER_POLL_UNPAID_INTERVAL_MS = 1_500L;
    public static final long ORDER_POLL_ERROR_INTERVAL_MS = 3_000L;
    private boolean checkoutPolling;
    /** Timer cleared for background; allow resume on foreground without poke. */
    private boolean checkoutPollPaused;
    /**
     * Not reset on resume or poke, so the 600 000 ms limit counts time spent paused in the
     * background as well.
     */
    private long checkoutPollStartedElapsed;
    /**
     * Generation counter. Stop, pause and poke each increment it, and a query whose captured seq
     * no longer matches ignores its result and schedules nothing.
     */
    private int checkoutPollSeq;
    /**
     * Pending delayed query, which removeCheckoutPollCallbacks cancels.
     */
    private Runnable checkoutPollRunnable;

    /**
     * Holder idiom: the instance is created on first getInstance call, guarded by class
     * initialization.
     */
    private static class SingletonHolder {
        private static final FayDeckManager INSTANCE = new FayDeckManager();
    }

    public static FayDeckManager getInstance() {
        return FayDeckManager.SingletonHolder.INSTANCE;
    }

    private FayDeckManager() {
    }

    /**
     * Must run before checkout starts so that tab-visibility events and PayView calls reach this
     * instance. The listener reacts only while isCustomTabsCheckout is true.
     */
    public void init() {
        FNPurchaseViewManager.getInstance().registerPurchaseView(this);
        CustomTabsSupport.setOnTabVisibilityListener(new CustomTabsSupport.OnTabVisibilityListener() {
            @Override
            public void onTabHidden() {
                // Events that arrive outside a tab checkout are ignored.
                if (!isCustomTabsCheckout) {
                    return;
                }
                boolean host = FayDeckActivity.isHostStarted();
                FNLog.i(TAG, "onTabHidden >> host_started:" + host + " still_open:" + isCustomTabsStillOpen());
                // Settles only when the host activity is started and no tab or browser is found.
                // Otherwise the tab was covered or the app went to the background, so polling is
                // paused.
                if (host && !isCustomTabsStillOpen()) {
                    settleCustomTabsIfDismissed();
                } else {
                    // Chrome 遮盖/切后台：暂停轮询，前台回来时恢复。
                    pauseCheckoutOrderPollOnBackground();
                }
            }

            @Override
            public void onTabShown() {
                if (!isCustomTabsCheckout) {
                    return;
                }
                FNLog.i(TAG, "onTabShown >>");
                // Marks the tab as seen and cancels any pending settle check, so a tab that
                // appears late after a host resume is not mistaken for a closed one.
                customTabsSeenOnStack = true;
                cancelCustomTabsVisibilityWait();
                // 回到 checkout 前台：恢复轮询。
                resumeCheckoutOrderPollOnForeground();
            }
        });
        Context ctx = FNContext.getInstance().getApplicationContext();
        // Warmup is skipped when no application context is available yet.
        if (ctx != null) {
            CustomTabsSupport.warmup(ctx);
        }
    }

    public void onActivityNewIntent(@Nullable Intent intent) {
        // A launcher intent (ACTION_MAIN with CATEGORY_LAUNCHER) during a tab checkout means the
        // user reopened the app from its icon. A tab that is still open only resumes polling;
        // otherwise the checkout is settled.
        if (isCustomTabsCheckout && isLauncherIntent(intent)) {
            if (isCustomTabsStillOpen()) {
                FNLog.i(TAG, "onActivityNewIntent >> launcher_tab_still_open resume_poll");
                resumeCheckoutOrderPollOnForeground();
                return;
            }
            FNLog.i(TAG, "onActivityNewIntent >> launcher_tab_gone settle");
            settleCustomTabsIfDismissed();
            return;
        }
        if (isListeningResume) {
            // In V3, the return intent's data URI carries a source and a status query parameter,
            // which are read first.
            if (FNPFeature.getInstance().isV3()) {
                String dataString = null;
                if (intent != null) {
                    dataString = intent.getDataString();
                }
                FNLog.i(TAG, "onActivityNewIntent >> dataString:" + dataString);
                Uri uri = null;
                if (intent != null) {
                    uri = intent.getData();
                }

                if (uri != null) {
                    FNLog.i(TAG, "onActivityNewIntent >> query:" + uri.getQuery());
                    String source = uri.getQueryParameter("source");
                    FNLog.i(TAG, "onActivityNewIntent >> source:" + source);
                    String status = uri.getQueryParameter("status");
                    FNLog.i(TAG, "onActivityNewIntent >> status:" + status);
                    // Success queries the order, while cancel and fail report directly. Any other
                    // status also ends listening without reporting anything, because the code
                    // falls through to clearing the flag and returning.
                    if ("appcharge".equals(source) && !TextUtils.isEmpty(status)) {
                        switch (status) {
                            case AppChargeOrderStatus.SUCCESS:
                                FNLog.i(TAG, "onActivityNewIntent >> appcharge_success query_order");
                                queryAfterCheckoutResume(null, true);
                                break;
                            case AppChargeOrderStatus.CANCEL:
                                FNLog.i(TAG, "onActivityNewIntent >> appcharge_cancel");
                                isListeningResume = false;
                                FNOrderResult.getInstance().onOrderCanceled();
                                FayDeckActivity.onFayCancel(null, false);
                                break;
                            case AppChargeOrderStatus.FAIL:
                                FNOrderResult.getInstance().onOrderFailed();
                                FayDeckActivity.onFayFailed(null, 0, "pay fail");
                                break;
                            default:
                                break;
                        }
                        isListeningResume = false;
                        return;
                    }
                }
            }
            // With a tab checkout, the decision goes to onCustomTabsHostResumed, and
            // isListeningResume is left unchanged here.
            if (isCustomTabsCheckout) {
                FNLog.i(TAG, "onActivityNewIntent >> custom_tabs_host showing:" + CustomTabsSupport.isShowing()
                        + " tab_visible:" + CustomTabsSupport.isTabVisible());
                onCustomTabsHostResumed();
                return;
            }

            // Passing true means an unpaid result is reported as a failure, and listening ends
            // right after the query is sent.
            queryAfterCheckoutResume(null, true);
            isListeningResume = false;
        } else if (mFayCallback != null && !TextUtils.isEmpty(FNOrderResult.getInstance().orderid)) {
            if (isCustomTabsCheckout) {
                FNLog.i(TAG, "onActivityNewIntent >> query_pending_custom_tabs");
                onCustomTabsHostResumed();
                return;
            }
            FNLog.i(TAG, "onActivityNewIntent >> query_pending_order");
            queryAfterCheckoutResume(null, true);
        } else if (mFayCallback != null) {
            // With a callback but no order id, a cancel is reported after CHECKOUT_QUERY_DELAY_MS.
            // The runnable does not recheck state when it fires.
            FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FNOrderResult.getInstance().onOrderCanceled();
                    FayDeckActivity.onFayCancel(null);
                }
            }, CHECKOUT_QUERY_DELAY_MS);
        }
    }

    private boolean isLauncherIntent(@Nullable Intent intent) {
        // Both the MAIN action and the LAUNCHER category are required; a null intent returns
        // false.
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())) {
            return false;
        }
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    public void onCustomTabsHostResumed() {
        // If the tab is still open, polling resumes. Otherwise a delayed check decides between
        // settling and pausing.
        if (!isCustomTabsCheckout) {
            return;
        }
        if (isCustomTabsStillOpen()) {
            FNLog.i(TAG, "onCustomTabsHostResumed >> tab_still_open resume_poll");
            customTabsSeenOnStack = true;
            cancelCustomTabsVisibilityWait();
            resumeCheckoutOrderPollOnForeground();
            return;
        }
        FNLog.i(TAG, "onCustomTabsHostResumed >> wait_tab_shown");
        waitCustomTabsShownThenSettle();
    }

    /**
     * resume 时 CCT 可能尚未入任务栈：短延迟后再判定。
     */
    private void waitCustomTabsShownThenSettle() {
        // Replaces any earlier pending check, so at most one delayed check exists at a time.
        cancelCustomTabsVisibilityWait();
        customTabsVisibilityRunnable = new Runnable() {
            @Override
            public void run() {
                customTabsVisibilityRunnable = null;
                if (!isCustomTabsCheckout) {
                    return;
                }
                Boolean fg = readHostTaskVisible();
                // Only a definite false pauses. Null, meaning task visibility could not be read,
                // falls through to the tab check.
                if (fg != null && !fg) {
                    FNLog.i(TAG, "waitCustomTabsShownThenSettle >> background pause");
                    pauseCheckoutOrderPollOnBackground();
                    return;
                }
                if (isCustomTabsStillOpen()) {
                    FNLog.i(TAG, "waitCustomTabsShownThenSettle >> tab_still_open resume_poll");
                    customTabsSeenOnStack = true;
                    resumeCheckoutOrderPollOnForeground();
                    return;
                }
                FNLog.i(TAG, "waitCustomTabsShownThenSettle >> settle");
                settleCustomTabsIfDismissed();
            }
        };
        FNContext.getInstance().getUiThreadHandler().postDelayed(customTabsVisibilityRunnable, CUSTOM_TABS_SHOWN_WAIT_MS);
    }

    private void cancelCustomTabsVisibilityWait() {
        // Safe to call repeatedly, because it does nothing once the runnable has been cleared.
        if (customTabsVisibilityRunnable == null) {
            return;
        }
        FNContext.getInstance().getUiThreadHandler().removeCallbacks(customTabsVisibilityRunnable);
        customTabsVisibilityRunnable = null;
    }

    public void settleCustomTabsIfDismissed() {
        // The order matters: the watch is stopped first so no tick re-enters, then the poll is
        // stopped, and only then is FayDeckActivity asked to settle. A tab that is still open
        // skips all of this.
        if (!isCustomTabsCheckout) {
            return;
        }
        if (isCustomTabsStillOpen()) {
            FNLog.i(TAG, "settleCustomTabsIfDismissed >> skip tab_still_open");
            return;
        }
        FNLog.i(TAG, "settleCustomTabsIfDismissed >>");
        stopCustomTabsForegroundWatch();
        stopCheckoutOrderPoll();
        isCustomTabsCheckout = false;
        CustomTabsSupport.markDismissed();
        FayDeckActivity.settleAfterLeavingCheckout(FayDeckActivity.getRunningActivity());
    }

    /** 回调未达时，是否仍应视为仍在 Chrome checkout。 */
    public boolean isCustomTabsStillOpen() {
        // Either signal alone counts as open: a tab visibility report, or any app task whose top
        // activity belongs to another package.
        return CustomTabsSupport.isTabVisible() || isBrowserOnTopOfHostTask();
    }

    public void startCustomTabsTaskWatch() {
        // Call this after isCustomTabsCheckout is set. The first tick is posted immediately, and
        // if the flag is false at that point, the tick clears the runnable and the watch ends.
        stopCustomTabsTaskWatch();
        // A tab that is already visible at launch counts as seen, which skips the launch grace
        // check.
        customTabsSeenOnStack = CustomTabsSupport.isTabVisible() || isBrowserOnTopOfHostTask();
        customTabsLaunchedElapsed = SystemClock.elapsedRealtime();
        lastTaskForeground = null;
        lastBrowserOnTop = null;
        taskForegroundWatchRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isCustomTabsCheckout) {
                    taskForegroundWatchRunnable = null;
                    return;
                }
                applyCustomTabsTaskWatchTick();
                // Reposts only if the tick did not stop the watch, since settling nulls this
                // runnable through stopCustomTabsTaskWatch.
                if (taskForegroundWatchRunnable != null) {
                    FNContext.getInstance().getUiThreadHandler().postDelayed(taskForegroundWatchRunnable, TASK_FOREGROUND_WATCH_MS);
                }
            }
        };
        FNContext.getInstance().getUiThreadHandler().post(taskForegroundWatchRunnable);
    }

    public void stopCustomTabsForegroundWatch() {
        // Also clears isCustomTabsCheckout but leaves polling alone. Callers that want polling
        // stopped call stopCheckoutOrderPoll separately.
        cancelCustomTabsVisibilityWait();
        stopCustomTabsTaskWatch();
        isCustomTabsCheckout = false;
    }

    private void stopCustomTabsTaskWatch() {
        if (taskForegroundWatchRunnable == null) {
            return;
        }
        FNContext.getInstance().getUiThreadHandler().removeCallbacks(taskForegroundWatchRunnable);
        taskForegroundWatchRunnable = null;
        lastTaskForeground = null;
        lastBrowserOnTop = null;
    }

    private void applyCustomTabsTaskWatchTick() {
        // Decision order for each tick. Unreadable visibility does nothing, background pauses, an
        // open tab resumes, and an unseen tab inside the grace period waits. A stopped host
        // settles at once, and otherwise a delayed check is scheduled.
        boolean browserTop = isBrowserOnTopOfHostTask();
        if (browserTop || CustomTabsSupport.isTabVisible()) {
            customTabsSeenOnStack = true;
        }
        Boolean fg = readHostTaskVisible();
        if (fg == null) {
            return;
        }
        // Logging only; the values are stored so that the next tick logs only on a change.
        if (lastTaskForeground == null || lastTaskForeground != fg
                || lastBrowserOnTop == null || lastBrowserOnTop != browserTop) {
            FNLog.i(TAG, "taskWatch >> foreground:" + fg + " browser_top:" + browserTop
                    + " tab_visible:" + CustomTabsSupport.isTabVisible());
            lastTaskForeground = fg;
            lastBrowserOnTop = browserTop;
        }
        if (!fg) {
            pauseCheckoutOrderPollOnBackground();
            return;
        }

        if (isCustomTabsStillOpen()) {
            cancelCustomTabsVisibilityWait();
            resumeCheckoutOrderPollOnForeground();
            return;
        }

        // Example: a launch at 10 000 ms and a tick at 11 200 ms gives 1 200 < 1 500, so the tick
        // is in grace; a tick at 11 600 ms is past it.
        boolean inLaunchGrace = SystemClock.elapsedRealtime() - customTabsLaunchedElapsed < CUSTOM_TABS_LAUNCH_GRACE_MS;
        if (!customTabsSeenOnStack && inLaunchGrace) {
            return;
        }

        // When the host is not started, nothing will resume it to trigger a later check, so the
        // checkout settles right away.
        if (!FayDeckActivity.isHostStarted()) {
            settleCustomTabsIfDismissed();
            return;
        }

        // A check that is already pending is not restarted, so its 1 000 ms timer keeps running
        // across ticks.
        if (customTabsVisibilityRunnable == null) {
            waitCustomTabsShownThenSettle();
        }
    }

    /**
     * Returns true as soon as any app task reads as visible. Returns false if at least one task
     * could be read and none was visible. Returns null when there are no tasks, none could be
     * read, or any error is thrown.
     */
    @Nullable
    private Boolean readHostTaskVisible() {
        Context ctx = FNContext.getInstance().getApplicationContext();
        if (ctx == null) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null || tasks.isEmpty()) {
                return null;
            }
            boolean sawBackground = false;
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RecentTaskInfo info = tasks.get(i).getTaskInfo();
                Boolean visible = readRecentTaskVisible(info);
                if (visible == null) {
                    continue;
                }
                if (visible) {
                    return true;
                }
                sawBackground = true;
            }
            return sawBackground ? Boolean.FALSE : null;
        } catch (Throwable e) {
            FNLog.d(TAG, "readHostTaskVisible >> skip:" + e);
            return null;
        }
    }

    /**
     * Returns null for a null info, a missing field, a non-Boolean value or a failed reflective
     * read.
     */
    @Nullable
    private Boolean readRecentTaskVisible(@Nullable ActivityManager.RecentTaskInfo info) {
        if (info == null) {
            return null;
        }
        Field f = resolveTaskVisibleField(info);
        if (f == null) {
            return null;
        }
        try {
            Object v = f.get(info);
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Walks up the class hierarchy, trying the public field first and then a declared field made
     * accessible. The outcome, including null, is cached in static fields from the first class
     * looked at.
     */
    @Nullable
    private static Field resolveTaskVisibleField(@NonNull Object info) {
        if (taskVisibleFieldResolved) {
            return taskVisibleField;
        }
        for (Class<?> c = info.getClass(); c != null; c = c.getSuperclass()) {
            try {
                taskVisibleField = c.getField("isVisible");
                break;
            } catch (NoSuchFieldException ignored) {
            }
            try {
                Field f = c.getDeclaredField("isVisible");
                f.setAccessible(true);
                taskVisibleField = f;
                break;
            } catch (NoSuchFieldException ignored) {
            }
        }
        taskVisibleFieldResolved = true;
        return taskVisibleField;
    }

    /** True when a task of this app has another package's activity on top (e.g. the Custom Tabs browser). */
    private boolean isBrowserOnTopOfHostTask() {
        // A missing context, a missing ActivityManager or any thrown error all give false. Tasks
        // with no top activity are skipped.
        Context ctx = FNContext.getInstance().getApplicationContext();
        if (ctx == null) {
            return false;
        }
        String hostPkg = ctx.getPackageName();
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null) {
                return false;
            }
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RecentTaskInfo info = tasks.get(i).getTaskInfo();
                if (info == null || info.topActivity == null) {
                    continue;
                }
                if (!hostPkg.equals(info.topActivity.getPackageName())) {
                    return true;
                }
            }
        } catch (Throwable e) {
            FNLog.d(TAG, "isBrowserOnTopOfHostTask >> skip:" + e);
        }
        return false;
    }

    public void blockConfirmPayAfterCheckout() {
        // Example: called at 50 000 ms, it sets the deadline to 53 000, and isConfirmPayBlocked
        // returns true until elapsedRealtime reaches 53 000.
        confirmBlockedUntilElapsed = SystemClock.elapsedRealtime() + CONFIRM_BLOCK_AFTER_CHECKOUT_MS;
        FNLog.d(TAG, "blockConfirmPayAfterCheckout >> ms:" + CONFIRM_BLOCK_AFTER_CHECKOUT_MS);
    }

    public boolean isConfirmPayBlocked() {
        return SystemClock.elapsedRealtime() < confirmBlockedUntilElapsed;
    }

    /** 进入 checkout 后开始轮询订单状态，未支付时按间隔重试，超时停止。 */
    public void startCheckoutOrderPoll() {
        // The stop bumps the seq, so callbacks from any earlier run are dropped. With an empty
        // order id, polling stays off.
        stopCheckoutOrderPoll();
        if (TextUtils.isEmpty(FNOrderResult.getInstance().orderid)) {
            FNLog.w(TAG, "startCheckoutOrderPoll >> skip empty_orderid");
            return;
        }
        checkoutPolling = true;
        checkoutPollStartedElapsed = SystemClock.elapsedRealtime();
        int seq = checkoutPollSeq;
        FNLog.i(TAG, "startCheckoutOrderPoll >> seq:" + seq + " orderid:" + FNOrderResult.getInstance().orderid);
        queryCheckoutPoll(seq);
    }

    public void stopCheckoutOrderPoll() {
        // Clears both the polling and paused states, so a later resume has nothing to continue.
        if (checkoutPolling || checkoutPollPaused) {
            FNLog.d(TAG, "stopCheckoutOrderPoll >> seq:" + checkoutPollSeq);
        }
        checkoutPolling = false;
        checkoutPollPaused = false;
        checkoutPollSeq++;
        removeCheckoutPollCallbacks();
    }

    /**
     * Stop timer while in background.
     * Resume on foreground via {@link #resumeCheckoutOrderPollOnForeground()}.
     */
    public void pauseCheckoutOrderPollOnBackground() {
        // Acts only while actively polling. Bumping the seq makes an in-flight query's result be
        // ignored while paused.
        if (!checkoutPolling) {
            return;
        }
        FNLog.i(TAG, "pauseCheckoutOrderPollOnBackground >> seq:" + checkoutPollSeq);
        checkoutPollSeq++;
        checkoutPolling = false;
        checkoutPollPaused = true;
        removeCheckoutPollCallbacks();
    }

    public void resumeCheckoutOrderPollOnForeground() {
        // Only continues a paused poll. The paused flag is cleared even when the order id or
        // callback is missing, which leaves polling fully stopped in that case.
        if (!checkoutPollPaused) {
            return;
        }
        checkoutPollPaused = false;
        if (TextUtils.isEmpty(FNOrderResult.getInstance().orderid) || getFayCallback() == null) {
            FNLog.w(TAG, "resumeCheckoutOrderPollOnForeground >> skip");
            return;
        }
        checkoutPolling = true;
        // Reuses the seq that pause already bumped, and keeps the original start time.
        int seq = checkoutPollSeq;
        FNLog.i(TAG, "resumeCheckoutOrderPollOnForeground >> seq:" + seq);
        queryCheckoutPoll(seq);
    }

    /**
     * Query right away with a new seq. Starts polling if not polling; skipped while paused.
     */
    public void pokeCheckoutOrderPoll() {
        // While paused, a poke is ignored, because only a foreground resume restarts the poll.
        if (checkoutPollPaused) {
            FNLog.d(TAG, "pokeCheckoutOrderPoll >> skip paused");
            return;
        }
        if (!checkoutPolling) {
            startCheckoutOrderPoll();
            return;
        }
        // Cancels the pending timer, and the new seq drops any query still in flight.
        removeCheckoutPollCallbacks();
        int seq = ++checkoutPollSeq;
        FNLog.d(TAG, "pokeCheckoutOrderPoll >> seq:" + seq);
        queryCheckoutPoll(seq);
    }

    private void removeCheckoutPollCallbacks() {
        if (checkoutPollRunnable == null) {
            return;
        }
        FNContext.getInstance().getUiThreadHandler().removeCallbacks(checkoutPollRunnable);
        checkoutPollRunnable = null;
    }

    private void queryCheckoutPoll(final int seq) {
        // Each attempt first checks that its generation is still current, then checks the overall
        // time limit.
        if (!isCheckoutPollActive(seq)) {
            return;
        }
        // Example: with a start at 0, a retry due at 600 500 ms hits the limit and stops polling,
        // leaving the checkout open.
        if (SystemClock.elapsedRealtime() - checkoutPollStartedElapsed >= ORDER_POLL_MAX_MS) {
            FNLog.i(TAG, "queryCheckoutPoll >> timeout seq:" + seq + " keep_checkout_until_close");
            stopCheckoutOrderPoll();
            return;
        }
        new FayDeckModel().queryOrderStatus(new IFNSysCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (!isCheckoutPollActive(seq)) {
                    return;
                }
                FNLog.i(TAG, "queryCheckoutPoll >> paid seq:" + seq);
                // Success ends the resume listening and schedules no further query. The result is
                // reported only if a Fay callback is set.
                isListeningResume = false;
                if (getFayCallback() == null) {
                    return;
                }
                FNOrderResult.getInstance().onOrderSuccess();
                FayDeckActivity.onFaySuccess(null, FNOrderResult.getInstance());
            }

            @Override
            public void onError(int code, String msg) {
                if (!isCheckoutPollActive(seq)) {
                    return;
                }
                // Code 0 counts as unpaid and retries sooner: 1 500 ms versus 3 000 ms for other
                // errors.
                long delay = code == 0
                        ? ORDER_POLL_UNPAID_INTERVAL_MS
                        : ORDER_POLL_ERROR_INTERVAL_MS;
                FNLog.d(TAG, "queryCheckoutPoll >> retry seq:" + seq + " code:" + code + " delay_ms:" + delay);
                scheduleCheckoutPoll(seq, delay);
            }
        });
    }

    private void scheduleCheckoutPoll(final int seq, long delayMs) {
        // Replaces any pending query. The scheduled run checks the seq again, so a stale run does
        // nothing.
        removeCheckoutPollCallbacks();
        checkoutPollRunnable = new Runnable() {
            @Override
            public void run() {
                queryCheckoutPoll(seq);
            }
        };
        FNContext.getInstance().getUiThreadHandler().postDelayed(checkoutPollRunnable, delayMs);
    }

    /**
     * Query the order status after the user returns from checkout.
     *
     * @param activity       host activity, or null to use the running one
     * @param settleIfUnpaid true: report failure when unpaid; false: keep checkout open when unpaid
     */
    public void queryAfterCheckoutResume(@Nullable FragmentActivity activity, boolean settleIfUnpaid) {
        FNLog.d(TAG, "queryAfterCheckoutResume >> settle_if_unpaid:" + settleIfUnpaid);
        // The host is resolved when the query is sent, not when its result arrives. Both results
        // are dropped if the Fay callback has been cleared by then.
        FragmentActivity host = activity == null ? FayDeckActivity.getRunningActivity() : activity;
        new FayDeckModel().queryOrderStatus(new IFNSysCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (getFayCallback() == null) {
                    return;
                }
                FNOrderResult.getInstance().onOrderSuccess();
                FayDeckActivity.onFaySuccess(host, FNOrderResult.getInstance());
            }

            @Override
            public void onError(int code, String msg) {
                if (getFayCallback() == null) {
                    return;
                }
                if (!settleIfUnpaid) {
                    FNLog.i(TAG, "queryAfterCheckoutResume >> unpaid_keep_checkout code:" + code + " msg:" + msg);
                    return;
                }
                FNOrderResult.getInstance().onOrderFailed();
                FayDeckActivity.onFayFailed(host, code, msg);
            }
        });
    }

    public void markThirdPartyCheckout(FNOrderInfo orderInfo, boolean hasGooglePlay) {
        // Arms one fallback attempt for this order and records whether Google Play was among the
        // pay options.
        iabFallbackOrderInfo = orderInfo;
        hasGooglePlayInPayList = hasGooglePlay;
        thirdPartyCheckoutPending = true;
        iabFallbackTried = false;
        FNLog.d(TAG, "markThirdPartyCheckout >> has_gop:" + hasGooglePlay);
    }

    /**
     * 外链 checkout 未完成时改走 Google Play IAB。
     */
    public boolean tryFallbackToGooglePlay(@Nullable FragmentActivity activity) {
        // Polling stops even when the fallback is declined. The checks that follow make this a
        // one-shot action per markThirdPartyCheckout.
        stopCheckoutOrderPoll();
        if (iabFallbackTried || !thirdPartyCheckoutPending) {
            return false;
        }
        if (!canUseGooglePlayIab()) {
            return false;
        }
        FragmentActivity host = usableCheckoutHost(activity);
        // Both flags are set before launching, so re-entry returns false.
        iabFallbackTried = true;
        thirdPartyCheckoutPending = false;
        if (host != null) {
            FayDeckActivity.hideActLoading(host);
        }
        FNLog.i(TAG, "tryFallbackToGooglePlay >> start host_null:" + (host == null));
        EventManager.getInstance().onFayEvent(
                FayDeckManager.Event.BONUS_ACT_TYPE_CONFIRM,
                11,
                iabFallbackOrderInfo
        );
        Runnable launchIab = () -> launchGooglePlayFallback(host);
        // When the host is live and popWebFragmentIfShowing returns true, the launch is posted to
        // the decor view so it runs after the pop. Otherwise the launch runs at once.
        if (host == null || !FayDeckActivity.popWebFragmentIfShowing(host) || host.getWindow() == null) {
            launchIab.run();
        } else {
            host.getWindow().getDecorView().post(launchIab);
        }
        return true;
    }

    /**
     * Prefers the given activity, then the running one, each only if it is not finishing. Returns
     * null if neither qualifies.
     */
    @Nullable
    private static FragmentActivity usableCheckoutHost(@Nullable FragmentActivity activity) {
        if (isUsableActivity(activity)) {
            return activity;
        }
        FragmentActivity running = FayDeckActivity.getRunningActivity();
        return isUsableActivity(running) ? running : null;
    }

    private static boolean isUsableActivity(@Nullable FragmentActivity activity) {
        return activity != null && !activity.isFinishing();
    }

    private void launchGooglePlayFallback(@Nullable FragmentActivity activity) {
        // Every outcome goes through FayDeckActivity with the possibly null host chosen earlier.
        new FayDeckModel().fayIab(iabFallbackOrderInfo, new IFNCallback<FNOrderResult>() {
            @Override
            public void onSuccess(FNOrderResult data) {
                FayDeckActivity.onFaySuccess(activity, data);
            }

            @Override
            public void onCancel() {
                FayDeckActivity.onFayCancel(activity);
            }

            @Override
            public void onError(int code, String msg) {
                FayDeckActivity.onFayFailed(activity, code, msg);
            }
        });
    }

    private boolean canUseGooglePlayIab() {
        // Checks run in this order, and each failure is logged: uco is 1, an order exists, an act
        // order is not in mode 1, Google Play was offered, and the IAB type is 11.
        if (!isUcoGooglePlayFallback()) {
            return false;
        }
        if (iabFallbackOrderInfo == null) {
            FNLog.i(TAG, "tryFallbackToGooglePlay >> skip no_order");
            return false;
        }
        if (iabFallbackOrderInfo instanceof FNActOrderInfo
                && ((FNActOrderInfo) iabFallbackOrderInfo).getMode() == 1) {
            FNLog.i(TAG, "tryFallbackToGooglePlay >> skip mode_disable_store");
            return false;
        }
        if (!hasGooglePlayInPayList) {
            FNLog.i(TAG, "tryFallbackToGooglePlay >> skip no_gop");
            return false;
        }
        if (getIabPType() != 11) {
            FNLog.i(TAG, "tryFallbackToGooglePlay >> skip iab_ptype:" + getIabPType());
            return false;
        }
        return true;
    }

    private boolean isUcoGooglePlayFallback() {
        // Missing feature info counts as uco 0, which disables the fallback.
        JSONObject info = FNPFeature.getInstance().getInfo();
        int uco = info == null ? 0 : info.optInt("uco", 0);
        boolean ok = uco == 1;
        if (!ok) {
            FNLog.i(TAG, "tryFallbackToGooglePlay >> skip uco:" + uco);
        }
        return ok;
    }

    /**
     * All state from any earlier checkout is reset first. Only an enabled feature with an "inapp"
     * act order whose status is not 0 reaches the act-info path; every other case uses direct IAB.
     */
    @Override
    public void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        FNLog.d(TAG, "PayView >> orderInfo: " + orderInfo);
        stopCheckoutOrderPoll();
        stopCustomTabsForegroundWatch();
        isListeningResume = false;
        isCustomTabsCheckout = false;
        clearIabFallback();
        if (FNPFeature.getInstance().isEnabled() && "inapp".equals(orderInfo.getProductType())) {
            if (orderInfo instanceof FNActOrderInfo) {
                FNActOrderInfo actOrderInfo = (FNActOrderInfo) orderInfo;
                FNLog.d(TAG, "PayView >> actOrderInfo: " + actOrderInfo);
                if (actOrderInfo.getActStatus() == 0) {
                    FNLog.w(TAG, "PayView ActStatus == NOT_ENABLED");
                    FNDataMissions.addPurchaseStepMission(2, "iab_not_enabled", 0);
                    directIab(actOrderInfo, callback);
                } else {
                    FNDataMissions.addPurchaseStepMission(2, "iab_act_enabled", 1);
                    // A failed price lookup still continues, with null details, so local prices
                    // default in queryActInfo.
                    StoreManager.getInstance().getProductsInfoByPrice(Collections.singletonList(actOrderInfo.Amount),
                            new IFNSysCallback<List<FNProductDetails>>() {
                                @Override
                                public void onSuccess(List<FNProductDetails> skuDetails) {
                                    FNLog.d(TAG, "PayView getProductsInfoByPrice >> onSuccess skuDetails:" + skuDetails);
                                    queryActInfo(actOrderInfo, skuDetails, callback);
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    FNLog.e(TAG, "getProductsInfoByPrice >> code: " + code + " msg:" + msg);
                                    queryActInfo(actOrderInfo, null, callback);
                                }
                            });
                }
            } else {
                FNLog.w(TAG, "orderInfo is not FNActOrderInfo");
                directIab(orderInfo, callback);
            }
        } else {
            FNLog.w(TAG, "PayView not supported");
            FNDataMissions.addPurchaseStepMission(2, "iab_no_enabled", 0);
            directIab(orderInfo, callback);
        }
    }

    private void queryActInfo(FNActOrderInfo actOrderInfo, List<FNProductDetails> skuDetails,
                              IFNCallback<FNOrderResult> callback) {
        FNLog.d(TAG, "queryActInfo >> actOrderInfo:" + actOrderInfo + " skuDetails:" + skuDetails);
        long localMicroPrice = 0;
        String localFPrice= "";
        if (skuDetails != null && !skuDetails.isEmpty()) {
            for (FNProductDetails skuDetail : skuDetails) {
                if (skuDetail.getPrice() == actOrderInfo.Amount) {
                    localMicroPrice = skuDetail.getPriceAmountMicros();
                    localFPrice = skuDetail.getFormattedPrice();
                    break;
                }
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("pid", actOrderInfo.Pid);
        params.put("storePid", actOrderInfo.StorePid);
        params.put("price", String.valueOf(actOrderInfo.Amount));
        params.put("scene", actOrderInfo.getScene());
        params.put("mode", String.valueOf(actOrderInfo.getMode()));
        params.put("totalAmount", String.valueOf(actOrderInfo.getTotalAmount()));
        params.put("microLocalPrice", String.valueOf(localMicroPrice));
        params.put("localFPrice", localFPrice);
        params.put("groupId", actOrderInfo.getGroupId());
        FNMissions.addPayActInfoMission(params, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                FNLog.d(TAG, "PayView addPayActInfoMission >> onSuccess");
                // Success enables the feature with the server result, stores the callback that
                // gates later reporting, and opens the Fay activity.
                FNPFeature.getInstance().setEnabled(true, result);
                mFayCallback = callback;
                FNDataMissions.addPurchaseStepMission(3, "iab_act_close", 1);
                FayDeckActivity.launch(actOrderInfo);
            }

            @Override
            public void onError(int code, String msg) {
                FNLog.e(TAG, "code: " + code + " msg:" + msg);
                // Failure disables the feature and falls back to direct billing with the same
                // callback.
                FNPFeature.getInstance().setEnabled(false, new JSONObject());
                FNDataMissions.addPurchaseStepMission(3, "iab_act_close:" + code, 0);
                directIab(actOrderInfo, callback);
            }
        });
    }

    /**
     * Sends the act-info mission with no parameters only to refresh the feature's enabled state
     * and info.
     */
    @Override
    public void fetchStatus() {
        FNLog.d(TAG, "fetchStatus");
        FNMissions.addPayActInfoMission(null, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                FNLog.d(TAG, "onSuccess");
                FNPFeature.getInstance().setEnabled(true, result);
            }

            @Override
            public void onError(int code, String msg) {
                FNLog.e(TAG, "code: " + code + " msg:" + msg);
                FNPFeature.getInstance().setEnabled(false, new JSONObject());
            }
        });
    }

    /**
     * Only logs.
     */
    @Override
    public void refreshData() {
        FNLog.d(TAG, "refreshData");
    }

    public int getIabPType() {
        // "GP" and "Official" map to 11 and "OneStore" to 24; any other value, or none, gives -1.
        String gamePlatform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // Meta-data is read on every call, and a missing value is treated as the empty string.
        switch (null == gamePlatform ? "" : gamePlatform) {
            case "GP":
            case "Official":
                return 11;
            case "OneStore":
                return 24;
            default:
                return -1;
        }
    }

    /**
     * Records a skip event with the platform type, then hands the order to the purchase manager,
     * which passes through -1 when the platform is unknown.
     */
    private void directIab(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        FNLog.d(TAG, "directIab");
        int iabPType = getInstance().getIabPType();
        EventManager.getInstance().onFayEvent(
                FayDeckManager.Event.BONUS_ACT_VIEW_SKIP,
                iabPType,
                orderInfo
        );
        FNPurchaseManager.getInstance().Pay(iabPType, orderInfo, callback);
    }

    public String getString(int resId) {
        // Requires that the application context is already set.
        return FNContext.getInstance().getApplicationContext().getString(resId);
    }

    private boolean isCheckoutPollActive(int seq) {
        // Both conditions must hold: polling is active, and the seq matches the current
        // generation.
        return checkoutPolling && seq == checkoutPollSeq;
    }

    public void clearIabFallback() {
        // Disarms the fallback, so tryFallbackToGooglePlay returns false until the next
        // markThirdPartyCheckout.
        iabFallbackOrderInfo = null;
        hasGooglePlayInPayList = false;
        thirdPartyCheckoutPending = false;
        iabFallbackTried = false;
    }

    public IFNCallback<FNOrderResult> getFayCallback() {
        return mFayCallback;
    }

    public void setFayCallback(IFNCallback<FNOrderResult> callback) {
        // Setting null makes the order query callbacks drop their results.
        this.mFayCallback = callback;
    }

    /**
     * Values of the status query parameter handled in the V3 return intent.
     */
    interface AppChargeOrderStatus {
        String SUCCESS = "success";
        String CANCEL = "cancel";
        String FAIL = "fail";
    }

    /**
     * Event names passed to EventManager.onFayEvent. This class sends BONUS_ACT_VIEW_SKIP and
     * BONUS_ACT_TYPE_CONFIRM.
     */
    public interface Event {
        //活动入口展示
        String BONUS_ACT_VIEW_SHOW = "bonus_act_view_show";
        //活动入口不展示，已跳转优选单
        String BONUS_ACT_VIEW_SKIP = "bonus_act_view_skip";

        //select
        String BONUS_ACT_TYPE_SELECT = "bonus_act_type_select";
        //confirm
        String BONUS_ACT_TYPE_CONFIRM = "bonus_act_type_confirm";
    }
}
