package com.fensatec.missions;

import android.util.Log;

import com.fensatec.common.log.FNLog;

/**
 * Reports an exception caught inside the SDK. There is no crash endpoint, so it is logged only.
 */
public class FNReportException {
    private static final String TAG = "FNReportException";

    public static void Report(Throwable e) {
        if (e == null) {
            return;
        }
        FNLog.e(TAG, "Report >> " + Log.getStackTraceString(e));
    }
}
