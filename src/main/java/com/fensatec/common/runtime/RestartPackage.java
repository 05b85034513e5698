package com.fensatec.common.runtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.fensatec.common.log.FNLog;
import com.fensatec.util.FNUtils;

/**
 * Restarts the app on its main activity (the one marked with FN_MAIN_ACTIVITY meta-data).
 */
public class RestartPackage {

    private static final String TAG = "RestartPackage";

    /**
     * The class name of the FN_MAIN_ACTIVITY activity, or null when none is declared.
     */
    public static String getMainActivityClass(Activity activity) {
        return FNUtils.getGameActivityClassName(activity);
    }

    /**
     * Starts mainActivityClass in a new, cleared task, finishes activity and kills this process.
     * May be called from any thread; the work runs on the main thread.
     */
    public static void killProcessRestart(final Activity activity, final String mainActivityClass) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FNLog.i(TAG, "killProcessRestart >> " + mainActivityClass);
            try {
                Intent intent = new Intent();
                intent.setClassName(activity, mainActivityClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            } catch (Throwable e) {
                FNLog.e(TAG, "killProcessRestart >> error:" + e);
            }
            Process.killProcess(Process.myPid());
        });
    }
}
