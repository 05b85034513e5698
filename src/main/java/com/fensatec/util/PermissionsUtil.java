/*
 * Checks runtime permissions for an activity and reports the result through IPermissionsResult.
 * When every permission is already granted, the answer comes at once on the calling thread.
 * Otherwise a one-shot Application lifecycle listener is registered and the system request is
 * made. The grants are then read again when that same activity next resumes or is destroyed,
 * whichever comes first. Both the first check and the later answer use getMissing, so the result
 * reflects the actual grants, not the dialog's reply.
 */
package com.fensatec.util;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    private static final String TAG = "PermissionsUtil";
    private static final int REQUEST_CODE = 0x4653;

    public interface IPermissionsResult {
        void passPermissions();

        void forbidPermissions();
    }

    /**
     * Eager singleton with no fields of its own; each call's data lives only in the variables its
     * listener captures.
     */
    private static final PermissionsUtil INSTANCE = new PermissionsUtil();

    private PermissionsUtil() {
    }

    public static PermissionsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Answers passPermissions when every permission is granted, else forbidPermissions. Missing
     * permissions are requested; the request result is not routed here, so the grants are checked
     * again when the activity resumes after the system dialog closes.
     */
    public void checkPermissions(final Activity activity, final String[] permissions, final IPermissionsResult result) {
        if (activity == null) {
            FNLog.e(TAG, "checkPermissions >> activity is null");
            // A null activity can neither be checked nor prompted, so the call is answered as a
            // refusal instead of throwing.
            result.forbidPermissions();
            return;
        }
        final List<String> missing = getMissing(activity, permissions);
        if (missing.isEmpty()) {
            result.passPermissions();
            return;
        }
        FNLog.d(TAG, "checkPermissions >> request:" + missing);
        final Application application = activity.getApplication();
        // Registered before requestPermissions so the resume after the dialog cannot be missed;
        // events from other activities are skipped by the identity check.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity) return;
                // Unregistering first makes the listener answer at most once and stops the
                // application from keeping the activity and callback alive.
                application.unregisterActivityLifecycleCallbacks(this);
                answer(activity, permissions, result);
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed != activity) return;
                // If the activity is destroyed without resuming, the caller still gets an answer,
                // based on whatever grants exist at that moment.
                application.unregisterActivityLifecycleCallbacks(this);
                answer(activity, permissions, result);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    private static void answer(Activity activity, String[] permissions, IPermissionsResult result) {
        if (getMissing(activity, permissions).isEmpty()) {
            result.passPermissions();
        } else {
            result.forbidPermissions();
        }
    }

    /**
     * A null array gives an empty list, which checkPermissions treats as everything granted.
     */
    private static List<String> getMissing(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions == null) return missing;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
