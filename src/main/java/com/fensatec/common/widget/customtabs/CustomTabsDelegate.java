/*
 * Opens web pages in a Custom Tab from a resolved browser provider, keeping one process-wide
 * service connection and session in static fields. Both warmup and launch resolve a provider
 * package and call bind, which connects asynchronously. When the connection arrives, CONNECTION
 * stores the client and creates a session registered with TAB_CALLBACK. launch builds the
 * CustomTabsIntent on that session if it already exists, applies each option only when it is set,
 * and starts the intent through IntentLaunch. Tab hidden and shown events are posted to the main
 * thread and forwarded to CustomTabsSupport, which owns the visibility state.
 */
package com.fensatec.common.widget.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.IntentLaunch;

import java.util.Collections;
import java.util.List;

/**
 * Custom Tabs 接入层。统一处理 Provider 绑定、CustomTabsSession、
 * CustomTabsIntent 构建与外开拉起；可选配置通过反射应用，不支持时静默跳过。
 */
final class CustomTabsDelegate {

    private static final String TAG = "CustomTabsDelegate";
    /**
     * Main-thread handler used to forward tab events, so CustomTabsSupport and its listener run on
     * the main thread whatever thread the browser callback arrives on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Client from the current connection. It is set in onCustomTabsServiceConnected and cleared on
     * disconnect or when bind switches to another provider.
     */
    private static volatile CustomTabsClient sClient;
    /**
     * Session tied to TAB_CALLBACK. It stays null until the connection delivers a client, or when
     * newSession fails; buildIntent reads it once per launch.
     */
    private static volatile CustomTabsSession sSession;
    /**
     * True from a bind request until the bind fails or the service disconnects. A successful
     * connection does not clear it, so bind treats either this flag or a client as already handled
     * for the same package.
     */
    private static volatile boolean sBinding;
    /** Provider package of the last bind attempt and the context it was bound with. */
    private static volatile String sPackage;
    private static volatile Context sBoundContext;

    /** 回调：接收 TAB_HIDDEN / TAB_SHOWN 事件。 */
    private static final CustomTabsCallback TAB_CALLBACK = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            FNLog.i(TAG, "onNavigationEvent >> event:" + navigationEventName(navigationEvent));
            // Only hidden and shown events change visibility state; every other navigation event
            // is just logged.
            if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        CustomTabsSupport.dispatchTabHidden();
                    }
                });
            } else if (navigationEvent == CustomTabsCallback.TAB_SHOWN) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        CustomTabsSupport.dispatchTabShown();
                    }
                });
            }
        }
    };

    private static final CustomTabsServiceConnection CONNECTION = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            sClient = client;
            try {
                // Flag 0 requests a plain warmup. If this or newSession throws, sClient stays set
                // but sSession is null, and ensureSession retries on the next launch.
                client.warmup(0L);
                sSession = client.newSession(TAB_CALLBACK);
                FNLog.i(TAG, "onCustomTabsServiceConnected >> pkg:"
                        + name.getPackageName() + " session:" + (sSession != null));
            } catch (Throwable t) {
                sSession = null;
                FNLog.w(TAG, "onCustomTabsServiceConnected >> session_failed:" + t);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FNLog.w(TAG, "onServiceDisconnected >>");
            // sPackage and sBoundContext are kept, so the next bind for the same package sees no
            // client and no pending bind, and connects again.
            sClient = null;
            sSession = null;
            sBinding = false;
        }
    };

    private CustomTabsDelegate() {
    }

    /**
     * Binds through the application context when there is one, so the connection does not hang on
     * the caller's activity. When no provider resolves, nothing happens, because bind ignores an
     * empty package.
     */
    static void warmup(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        String pkg = findProviderPackage(app, null);
        bind(app, pkg);
    }

    /**
     * Resolves a provider without any preference and reports whether some package was found.
     */
    static boolean hasProvider(Context context) {
        String pkg = findProviderPackage(context, null);
        FNLog.d(TAG, "hasProvider >> package:" + pkg);
        return !isEmpty(pkg);
    }

    /**
     * Returns false only when no provider resolves; otherwise it returns whatever
     * IntentLaunch.startExternalActivity returns. Because bind connects asynchronously, a launch
     * right after the first bind can find sSession still null and open a tab that sends no session
     * events.
     */
    static boolean launch(Context context, Uri uri, CustomTabsOptions options) {
        if (options == null) {
            // A null options falls back to DEFAULT, so the accessors below are never called on
            // null.
            options = CustomTabsOptions.DEFAULT;
        }
        String pkg = findProviderPackage(context, options.preferredPackage());
        if (isEmpty(pkg)) {
            FNLog.w(TAG, "launch >> no_provider");
            return false;
        }

        Context app = context.getApplicationContext();
        bind(app == null ? context : app, pkg);
        // Recovers a session when a client is already connected but session creation failed
        // earlier.
        ensureSession();

        CustomTabsIntent intent = buildIntent(context, options);
        // Pinning the resolved package keeps the intent from being handled by a different browser
        // or a chooser.
        intent.intent.setPackage(pkg);
        intent.intent.setData(uri);

        FNLog.i(TAG, "launch >> session_attached:" + (sSession != null) + " package:" + pkg);
        return IntentLaunch.startExternalActivity(context, intent.intent);
    }

    /**
     * Acts only when a client exists and no session does. With no client, it leaves session
     * creation to the pending connection.
     */
    private static void ensureSession() {
        CustomTabsClient client = sClient;
        if (client != null && sSession == null) {
            try {
                sSession = client.newSession(TAB_CALLBACK);
                FNLog.i(TAG, "ensureSession >> session:" + (sSession != null));
            } catch (Throwable t) {
                sSession = null;
                FNLog.w(TAG, "ensureSession >> failed:" + t);
            }
        }
    }

    /**
     * Restarts the host's own activity class with CLEAR_TOP and SINGLE_TOP, which brings an
     * existing instance to the front and removes the activities above it in its task. Always
     * returns true; exceptions from startActivity reach the caller.
     */
    static boolean close(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        return true;
    }

    private static void bind(Context context, String pkg) {
        // Returns silently when already connected or when a bind is in flight for the same package.
        if (context == null || isEmpty(pkg)) {
            return;
        }
        // Example: after bind(ctx, a), sPackage is a. A second bind(ctx, a) returns here while
        // connected or binding, while bind(ctx, b) falls through and replaces the connection.
        boolean samePackage = pkg.equals(sPackage);
        if (samePackage && (sClient != null || sBinding)) {
            return;
        }
        if (!samePackage && sBoundContext != null) {
            // A different provider was resolved: drop the old connection so its session is not reused.
            try {
                // unbindService throws when this connection was never registered, for example
                // after a failed bind, so that error is only logged.
                sBoundContext.unbindService(CONNECTION);
            } catch (Throwable t) {
                FNLog.d(TAG, "bind >> unbind_skip:" + t);
            }
            sClient = null;
            sSession = null;
            sBoundContext = null;
        }
        sPackage = pkg;
        sBoundContext = context;
        // Set before the call, so a later bind for the same package made during connection returns
        // early; it is reset when the system refuses the bind.
        sBinding = true;
        boolean bound = CustomTabsClient.bindCustomTabsService(context, pkg, CONNECTION);
        if (!bound) {
            sBinding = false;
            FNLog.w(TAG, "bind >> failed package:" + pkg);
        } else {
            FNLog.i(TAG, "bind >> package:" + pkg);
        }
    }

    /**
     * A builder made from the session links the tab to TAB_CALLBACK; without a session the tab
     * still opens but sends no events. Fixed settings come first. Each optional setting is then
     * applied only when set and skipped on error, so one unsupported option does not stop the
     * launch.
     */
    private static CustomTabsIntent buildIntent(Context context, CustomTabsOptions options) {
        CustomTabsIntent.Builder builder;
        CustomTabsSession session = sSession;
        if (session != null) {
            builder = new CustomTabsIntent.Builder(session);
        } else {
            builder = new CustomTabsIntent.Builder();
        }

        builder.setShowTitle(options.showTitle());
        builder.setUrlBarHidingEnabled(options.urlBarHidingEnabled());

        applyColors(builder, options);
        applyOptionalInt(builder, "setColorScheme", options.colorScheme());
        applyOptionalInt(builder, "setShareState", options.shareState());
        applyOptionalBoolean(builder, "setInstantAppsEnabled", options.instantAppsEnabled());
        applyOptionalBoolean(builder, "setSendToExternalDefaultHandlerEnabled", options.sendToExternalDefaultHandler());
        applyOptionalBoolean(builder, "setShareIdentityEnabled", options.shareIdentityEnabled());
        applyOptionalBoolean(builder, "setBookmarksButtonEnabled", options.bookmarksButtonEnabled());
        applyOptionalBoolean(builder, "setDownloadButtonEnabled", options.downloadButtonEnabled());
        applyOptionalInt(builder, "setCloseButtonPosition", options.closeButtonPosition());
        applyPartialHeight(builder, options);
        applyAnimations(context, builder, options);

        return builder.build();
    }

    /**
     * Puts only the colors that were given into the default scheme; with neither color set, the
     * browser keeps its own.
     */
    private static void applyColors(CustomTabsIntent.Builder builder, CustomTabsOptions options) {
        if (options.toolbarColor() == null && options.navigationBarColor() == null) {
            return;
        }
        try {
            CustomTabColorSchemeParams.Builder params = new CustomTabColorSchemeParams.Builder();
            if (options.toolbarColor() != null) {
                params.setToolbarColor(options.toolbarColor());
            }
            if (options.navigationBarColor() != null) {
                params.setNavigationBarColor(options.navigationBarColor());
            }
            builder.setDefaultColorSchemeParams(params.build());
        } catch (Throwable t) {
            FNLog.d(TAG, "applyColors >> skip:" + t);
        }
    }

    /**
     * A height of zero or less means no partial tab. The options' own behavior codes are
     * translated to CustomTabsIntent constants: UNSET uses the one-argument call, and any other
     * value, for example 7, falls to ACTIVITY_HEIGHT_DEFAULT.
     */
    private static void applyPartialHeight(CustomTabsIntent.Builder builder, CustomTabsOptions options) {
        if (options.initialActivityHeightPx() <= 0) {
            return;
        }
        try {
            int heightPx = options.initialActivityHeightPx();
            int behavior = options.activityHeightResizeBehavior();
            if (behavior == CustomTabsOptions.UNSET) {
                builder.setInitialActivityHeightPx(heightPx);
            } else if (behavior == CustomTabsOptions.ACTIVITY_HEIGHT_ADJUSTABLE) {
                builder.setInitialActivityHeightPx(heightPx, CustomTabsIntent.ACTIVITY_HEIGHT_ADJUSTABLE);
            } else if (behavior == CustomTabsOptions.ACTIVITY_HEIGHT_FIXED) {
                builder.setInitialActivityHeightPx(heightPx, CustomTabsIntent.ACTIVITY_HEIGHT_FIXED);
            } else {
                builder.setInitialActivityHeightPx(heightPx, CustomTabsIntent.ACTIVITY_HEIGHT_DEFAULT);
            }
        } catch (Throwable t) {
            FNLog.d(TAG, "applyPartialHeight >> skip:" + t);
        }
    }

    /**
     * Zero resource ids mean no animation. Each pair is applied when either of its ids is
     * non-zero, and a null context skips both pairs.
     */
    private static void applyAnimations(Context context, CustomTabsIntent.Builder builder, CustomTabsOptions options) {
        if (context == null) {
            return;
        }
        if (options.startEnterAnim() != 0 || options.startExitAnim() != 0) {
            try {
                builder.setStartAnimations(context, options.startEnterAnim(), options.startExitAnim());
            } catch (Throwable t) {
                FNLog.d(TAG, "setStartAnimations >> skip:" + t);
            }
        }
        if (options.exitEnterAnim() != 0 || options.exitExitAnim() != 0) {
            try {
                builder.setExitAnimations(context, options.exitEnterAnim(), options.exitExitAnim());
            } catch (Throwable t) {
                FNLog.d(TAG, "setExitAnimations >> skip:" + t);
            }
        }
    }

    /**
     * Looks the setter up by name with an int parameter and invokes it, so a builder method
     * missing from the linked androidx version is only logged and skipped. UNSET is never passed;
     * any other value goes through unchanged and must therefore be a valid CustomTabsIntent
     * constant.
     */
    private static void applyOptionalInt(CustomTabsIntent.Builder builder, String method, int value) {
        if (value == CustomTabsOptions.UNSET) {
            return;
        }
        try {
            CustomTabsIntent.Builder.class.getMethod(method, int.class).invoke(builder, value);
        } catch (Throwable t) {
            FNLog.d(TAG, method + " >> skip:" + t);
        }
    }

    /**
     * Uses the same lookup with a boolean parameter. invoke unboxes the Boolean, and null leaves
     * the browser default.
     */
    private static void applyOptionalBoolean(CustomTabsIntent.Builder builder, String method, Boolean value) {
        if (value == null) {
            return;
        }
        try {
            CustomTabsIntent.Builder.class.getMethod(method, boolean.class).invoke(builder, value);
        } catch (Throwable t) {
            FNLog.d(TAG, method + " >> skip:" + t);
        }
    }

    /**
     * First asks CustomTabsClient.getPackageName, passing the preferred package as the only
     * candidate when one is given. If that yields nothing, it resolves a service for the Custom
     * Tabs service action, limited to the preferred package when set. When a preference still
     * finds nothing, the search repeats once without it; without a preference, the result is null.
     */
    private static String findProviderPackage(Context context, String preferredPackage) {
        List<String> preferred = preferredPackage == null || preferredPackage.length() == 0
                ? null : Collections.singletonList(preferredPackage);
        String pkg = CustomTabsClient.getPackageName(context, preferred);
        if (!isEmpty(pkg)) {
            return pkg;
        }
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        if (!isEmpty(preferredPackage)) {
            intent.setPackage(preferredPackage);
        }
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info != null && info.serviceInfo != null) {
            FNLog.d(TAG, "findProviderPackage >> resolveService:" + info.serviceInfo.packageName);
            return info.serviceInfo.packageName;
        }
        return TextUtils.isEmpty(preferredPackage) ? null : findProviderPackage(context, null);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Turns event codes into names for logs; unknown codes are printed as plain numbers.
     */
    private static String navigationEventName(int event) {
        switch (event) {
            case 1: return "NAVIGATION_STARTED";
            case 2: return "NAVIGATION_FINISHED";
            case 3: return "NAVIGATION_FAILED";
            case 4: return "NAVIGATION_ABORTED";
            case 5: return "TAB_SHOWN";
            case 6: return "TAB_HIDDEN";
            default: return String.valueOf(event);
        }
    }

    /**
     * Reads the volatile session field: true only when a connection produced a session that has
     * not been cleared since.
     */
    static boolean hasSession() {
        return sSession != null;
    }
}
