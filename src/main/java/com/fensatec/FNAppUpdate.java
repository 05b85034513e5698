package com.fensatec;

import com.fensatec.common.log.FNLog;

/**
 * App update check, run once the device ids are ready. This build has no update flow: the
 * force-update request is never sent and the check only logs.
 */
public class FNAppUpdate {
    private static final String TAG = FNAppUpdate.class.getSimpleName();

    private FNAppUpdate() {
    }

    public static void checkUpdate() {
        FNLog.d(TAG, "checkUpdate >> no update check in this build");
    }
}
