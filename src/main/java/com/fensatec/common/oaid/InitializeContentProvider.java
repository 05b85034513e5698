/*
 * When the provider is created, registers with the analysis registry a factory that builds an
 * OaidCNProvider from the context it is given, then runs the base provider's own onCreate.
 */
package com.fensatec.common.oaid;

import android.util.Log;

import com.fensatec.BaseInitializeContentProvider;
import com.fensatec.FNContext;

/**
 * InitializeContentProvider.java
 * 初始化Fn的Content Provider
 */
public class InitializeContentProvider extends BaseInitializeContentProvider {
    @Override
    public boolean onCreate() {
        Log.d("provider","Oaid CN provider");
        FNContext.getInstance().getAnalysis().addAnalysisFactory(context -> {
            Log.d("[FN]", "[Android_CN_OAID][InitializeContentProvider]onCreate" );

            return new OaidCNProvider(context);
        });

        return super.onCreate();
    }
}
