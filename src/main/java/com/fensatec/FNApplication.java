/*
 * Application base class that starts the SDK: attachBaseContext records the base context for
 * getAppContext, and onCreate runs the one-time SDK setup (config flags first, then FNContext's
 * application-create step) and then logs the app's signing-certificate digests.
 * onApplicationCreate is public and guarded by a static flag, so any later call returns at once.
 */
package com.fensatec;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.fensatec.common.algorithm.SignaturesUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.game.channel.FNChannelApplication;

// 游戏Application 基类
public class FNApplication extends FNChannelApplication {

    private static final String TAG = FNApplication.class.getSimpleName();
    /**
     * Static, so the guard holds across every instance and caller.
     */
    private static boolean isApplicationOnCreateCalled = false;
    private static Context appCtx = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.d(TAG, "attachBaseContext");
        appCtx = base;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        super.onCreate();
        onApplicationCreate(this);

        FNLog.i("Signatures MD5:" + SignaturesUtil.getMD5(this));
        FNLog.i("Signatures SHA1:" + SignaturesUtil.getSHA1(this));
        FNLog.i("Signatures SHA256:" + SignaturesUtil.getSHA256(this));
        FNLog.i("Signatures KeyHash:" + SignaturesUtil.getKeyHash(this));
    }

    /**
     * 初始化SDK Application生命周期
     */
    public void onApplicationCreate(Application application) {

        if (isApplicationOnCreateCalled) {
            return;
        }

        // Fallback for when attachBaseContext has not run; the Application itself then serves as
        // the stored context.
        if(appCtx == null) {
            appCtx = application;
        }
        isApplicationOnCreateCalled = true;
        Log.e(TAG, "FN application created");

        // 初始化配置参数
        ConfigHelp.initFlags(application);

        // SDK初始化
        FNContext.getInstance().onLifecycleApplicationCreate(application);
    }

    /**
     * Null until attachBaseContext or onApplicationCreate has stored a context.
     */
    public static Context getAppContext() {
        return appCtx;
    }
}
