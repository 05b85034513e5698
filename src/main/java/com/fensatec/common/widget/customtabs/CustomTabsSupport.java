/*
 * Public entry point that checks arguments, wraps each delegate call so failures become a false
 * return or a log line, and forwards to CustomTabsDelegate. It tracks two flags. sShowing is set
 * by launch and cleared by markDismissed or a failed launch. sTabVisible is driven by TAB_SHOWN
 * and TAB_HIDDEN from the session callback. The delegate calls dispatchTabShown and
 * dispatchTabHidden on the main thread, and these notify one process-wide listener.
 */
package com.fensatec.common.widget.customtabs;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

/**
 * Custom Tabs（Chrome Custom Tabs）统一入口。
 *
 * <p>能力：</p>
 * <ul>
 *   <li>启动预热：{@link #warmup}</li>
 *   <li>支持性探测：{@link #isSupported}</li>
 *   <li>启动 Custom Tab（URL 字符串 / Uri，基础版与增强版 Options 重载）</li>
 *   <li>主动关闭（拉回宿主）：{@link #close}</li>
 *   <li>关闭/唤起感知：TAB_HIDDEN / TAB_SHOWN 通过 {@link OnTabVisibilityListener} 派发的状态机</li>
 * </ul>
 */
public final class CustomTabsSupport {

    /** Custom Tabs 关闭/唤起回调。TAB_HIDDEN 指 Tab 被关闭返回或移除前台。 */
    public interface OnTabVisibilityListener {

        void onTabHidden();

        void onTabShown();
    }

    private static final String TAG = "CustomTabsSupport";

    /**
     * Set by launch before the delegate runs and by TAB_SHOWN. TAB_HIDDEN leaves it set, so only
     * markDismissed, close or a failed launch clears it.
     */
    private static boolean sShowing;
    /**
     * Follows tab events only, so it stays false for a tab opened without a session.
     */
    private static boolean sTabVisible;

    /**
     * Holds a single listener; setting a new one replaces the old.
     */
    private static OnTabVisibilityListener sTabVisibilityListener;

    private CustomTabsSupport() {
    }

    /** 预热 Custom Tabs Provider（launch 时也会自动绑定）。 */
    public static void warmup(Context context) {
        if (context == null) {
            FNLog.w(TAG, "warmup >> context_null");
            return;
        }
        try {
            CustomTabsDelegate.warmup(context);
        } catch (Throwable t) {
            FNLog.w(TAG, "warmup >> failed:" + t);
        }
    }

    /** 是否存在可用的 Custom Tabs Provider。 */
    public static boolean isSupported(Context context) {
        if (context == null) {
            FNLog.w(TAG, "isSupported >> context_null");
            return false;
        }
        try {
            boolean supported = CustomTabsDelegate.hasProvider(context);
            FNLog.d(TAG, "isSupported >> supported:" + supported);
            return supported;
        } catch (Throwable t) {
            FNLog.w(TAG, "isSupported >> probe_failed:" + t);
            return false;
        }
    }

    public static boolean launch(Context context, String url) {
        return launch(context, url, CustomTabsOptions.DEFAULT);
    }

    /**
     * Builds options that differ from DEFAULT only in URL bar hiding.
     */
    public static boolean launch(Context context, String url, boolean urlBarHidingEnabled) {
        return launch(context, url, CustomTabsOptions.builder()
                .urlBarHidingEnabled(urlBarHidingEnabled)
                .build());
    }

    public static boolean launch(Context context, String url, CustomTabsOptions options) {
        // Null or empty strings are rejected before parsing; any other string is parsed without
        // validation.
        if (TextUtils.isEmpty(url)) {
            FNLog.w(TAG, "launch >> url_empty");
            return false;
        }
        return launch(context, Uri.parse(url), options);
    }

    public static boolean launch(Context context, Uri uri) {
        return launch(context, uri, CustomTabsOptions.DEFAULT);
    }

    public static boolean launch(Context context, Uri uri, boolean urlBarHidingEnabled) {
        return launch(context, uri, CustomTabsOptions.builder()
                .urlBarHidingEnabled(urlBarHidingEnabled)
                .build());
    }

    /**
     * The provider check runs first, so a missing provider returns false even for a null uri.
     */
    public static boolean launch(Context context, Uri uri, CustomTabsOptions options) {
        if (!isSupported(context)) {
            return false;
        }
        if (uri == null) {
            FNLog.w(TAG, "launch >> uri_null");
            return false;
        }
        CustomTabsOptions opts = options == null ? CustomTabsOptions.DEFAULT : options;
        try {
            // Marked showing before the launch, then reset when the delegate returns false or
            // throws, so a failed launch never leaves it set.
            sShowing = true;
            boolean ok = CustomTabsDelegate.launch(context, uri, opts);
            if (!ok) {
                sShowing = false;
            }
            FNLog.i(TAG, "launch >> launched:" + ok
                    + " session_ready:" + CustomTabsDelegate.hasSession()
                    + " url_bar_hiding:" + opts.urlBarHidingEnabled()
                    + " uri:" + uri);
            return ok;
        } catch (Throwable t) {
            sShowing = false;
            FNLog.e(TAG, "launch >> failed:" + t);
            return false;
        }
    }

    /** Session 是否已就绪。 */
    public static boolean isSessionReady() {
        return CustomTabsDelegate.hasSession();
    }

    /** 主动关闭当前 Custom Tabs（拉回宿主 Activity）。host 无效或出错时返回 false。 */
    public static boolean close(Activity host) {
        if (host == null || host.isFinishing()) {
            FNLog.w(TAG, "close >> host_invalid");
            return false;
        }
        try {
            // State is cleared before the delegate call, so it stays cleared even when bringing
            // the host back throws.
            markDismissed();
            boolean ok = CustomTabsDelegate.close(host);
            FNLog.i(TAG, "close >> closed:" + ok);
            return ok;
        } catch (Throwable t) {
            FNLog.e(TAG, "close >> failed:" + t);
            return false;
        }
    }

    /** 浏览器派发 TAB_SHOWN——Tab 重新回到前台。 */
    static void dispatchTabShown() {
        // Also sets sShowing, so a tab that reappears counts as showing again after markDismissed.
        sTabVisible = true;
        sShowing = true;
        OnTabVisibilityListener l = sTabVisibilityListener;
        if (l != null) {
            l.onTabShown();
        }
    }

    /** 浏览器派发 TAB_HIDDEN——Tab 被关闭返回/移至后台。 */
    static void dispatchTabHidden() {
        // Leaves sShowing as it is; the host decides when the tab counts as dismissed, through
        // markDismissed or close.
        sTabVisible = false;
        OnTabVisibilityListener l = sTabVisibilityListener;
        if (l != null) {
            l.onTabHidden();
        }
    }

    /** Custom Tab 是否仍被宿主“认为展示中”（仅 launch↔dismiss 维度，不代表浏览器内真实可见性）。 */
    public static boolean isShowing() {
        return sShowing;
    }

    /** Tab 事件维度：是否收到 TAB_SHOWN 且尚未收到 TAB_HIDDEN。 */
    public static boolean isTabVisible() {
        return sTabVisible;
    }

    /** 宿主通知 Custom Tab 已被关闭 / 消失（终态：既未展示、Tab 也不可见）。 */
    public static void markDismissed() {
        sShowing = false;
        sTabVisible = false;
    }

    /** 注册关闭/唤起事件监听；传 null 取消。监听器为进程级单例。 */
    public static void setOnTabVisibilityListener(OnTabVisibilityListener l) {
        sTabVisibilityListener = l;
    }
}
