package com.fensatec.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

public class ToastUtil {

    private static final String TAG = "ToastUtil";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows a short toast with the application context. Safe to call from any thread: the toast is
     * always posted to the main looper.
     */
    public static void toast(final String msg) {
        final Context context = FNContext.getInstance().getApplicationContext();
        if (context == null) {
            FNLog.e(TAG, "toast >> no application context, msg:" + msg);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
