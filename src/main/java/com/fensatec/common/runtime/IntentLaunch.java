/*
 * Turns URI strings into Intents and starts them as activities, reporting failure as a boolean
 * instead of throwing. parseBrowsableUri parses with the intent: scheme rules; for intent: input
 * it adds the BROWSABLE category and clears the explicit component and selector.
 * startExternalActivity can clear the target the same way and adds FLAG_ACTIVITY_NEW_TASK when no
 * Activity is found in the context's wrapper chain. When clearing, it also calls
 * removeLaunchSecurityProtection by reflection if Intent has it.
 */
package com.fensatec.common.runtime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

public final class IntentLaunch {
    private static final String TAG = "IntentLaunch";

    private IntentLaunch() {
    }

    /**
     * The one-argument form clears the target by default.
     */
    public static Intent parseBrowsableUri(String uri) throws Exception {
        return parseBrowsableUri(uri, true);
    }

    // 解析 URI 到 Intent。
    // 当 clearTarget=true 且输入是 intent: 时，补 BROWSABLE 并清理 component/selector。
    public static Intent parseBrowsableUri(String uri, boolean clearTarget) throws Exception {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        // Malformed input makes Intent.parseUri throw, and that exception reaches the caller. A
        // string that is not intent: is still parsed, but it is never sanitized.
        Intent viewIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        boolean isIntentUri = isIntentSchemeUri(uri);
        if (isIntentUri && clearTarget) {
            sanitizeIntentUri(viewIntent, true);
        }

        return viewIntent;
    }

    private static boolean isIntentSchemeUri(String uri) {
        // Compares the first seven characters without regard to case, so "INTENT:" matches, and a
        // shorter string returns false.
        return uri.regionMatches(true, 0, "intent:", 0, 7);
    }

    // 创建纯 VIEW Intent（scheme URI）。
    // 说明：
    // 1) 不改 category。
    // 2) 不改 component/selector。
    // 3) URI 为空时返回 null（不抛异常）。
    public static Intent createViewIntent(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * BROWSABLE is added whatever the flag is; only the component and selector depend on
     * clearTarget.
     */
    public static void sanitizeIntentUri(Intent intent, boolean clearTarget) {
        if (intent == null) {
            return;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (clearTarget) {
            intent.setComponent(null);
            intent.setSelector(null);
        }
    }

    @Deprecated
    public static void sanitizeForExternalLaunch(Intent intent) {
        sanitizeIntentUri(intent, true);
    }

    @Deprecated
    public static void sanitizeForExternalLaunch(Intent intent, boolean sanitizeIntentScheme) {
        sanitizeIntentUri(intent, sanitizeIntentScheme);
    }

    // 统一拉起入口：
    // 1) 仅在显式 clearTarget=true 时清理 component/selector。
    // 2) 根据 context 决定是否补 FLAG_ACTIVITY_NEW_TASK。
    // 3) 仅在 clearTarget=true 时，通过反射调用 removeLaunchSecurityProtection（若存在）。
    // 4) 捕获 ActivityNotFound/其余异常，返回 false，不向上抛出。
    public static boolean startExternalActivity(Context context, Intent intent) {
        return startExternalActivity(context, intent, false);
    }

    /**
     * Unlike parseBrowsableUri, clearing the target here does not add BROWSABLE. The NEW_TASK flag
     * is added before startActivity because a context with no Activity in it needs that flag to
     * launch.
     */
    public static boolean startExternalActivity(Context context, Intent intent, boolean clearTarget) {
        if (context == null || intent == null) {
            FNLog.w(TAG, "startExternalActivity >> context_or_intent_null");
            return false;
        }

        if (clearTarget) {
            intent.setComponent(null);
            intent.setSelector(null);
        }

        ensureNewTaskIfNeeded(context, intent);
        if (clearTarget) {
            removeLaunchSecurityProtectionCompat(intent);
        }

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            FNLog.e(TAG, "startExternalActivity >> activity_not_found:" + e.getMessage());
            return false;
        } catch (Exception e) {
            FNLog.e(TAG, "startExternalActivity >> error:" + e);
            return false;
        }
    }

    // 判断 Context 是否为 Activity（或其包裹链中包含 Activity）。
    public static boolean isActivityContext(Context context) {
        Context current = context;
        // Walks down the getBaseContext chain. The self-reference check stops a wrapper that is
        // its own base from looping forever, and a null base ends the loop because null is never
        // an instance of ContextWrapper.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return true;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                break;
            }
            current = base;
        }
        return current instanceof Activity;
    }

    // 当 context 非 Activity 时，确保 Intent 带 FLAG_ACTIVITY_NEW_TASK，避免崩溃。
    public static void ensureNewTaskIfNeeded(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (!isActivityContext(context)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FNLog.d(TAG, "ensureNewTaskIfNeeded >> add FLAG_ACTIVITY_NEW_TASK");
        }
    }

    // 通过反射调用 removeLaunchSecurityProtection，方法不存在或调用失败时跳过。
    public static void removeLaunchSecurityProtectionCompat(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // getMethod throws when the platform Intent has no such method; the Throwable catch
            // turns that, and any invoke failure, into a debug log so the launch still goes ahead.
            java.lang.reflect.Method m = Intent.class.getMethod("removeLaunchSecurityProtection");
            m.invoke(intent);
        } catch (Throwable t) {
            FNLog.d(TAG, "removeLaunchSecurityProtectionCompat >> skip:" + t.getClass().getSimpleName());
        }
    }
}
