/*
 * Singleton that forwards activity results to one registered IFNActivityResult handler; setting a
 * new handler replaces the old one.
 */
package com.fensatec.ui;

import android.content.Intent;

import com.fensatec.protocol.IFNActivityResult;

/**
 * @Description: ActivityResult管理类
 */
public class FNActivityResultManager {
    private FNActivityResultManager() {
    }

    public static FNActivityResultManager getInstance() {
        return FNActivityResultManager.SingletonHolder.INSTANCE;
    }

    private IFNActivityResult activityResultHandler;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no handler registered the result is silently dropped, so a handler must be set
        // before the result arrives.
        if (activityResultHandler != null) {
            activityResultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void emptyActivityResultHandler() {
        this.activityResultHandler = null;
    }

    public void setActivityResultHandler(IFNActivityResult activityResultHandler) {
        this.activityResultHandler = activityResultHandler;
    }

    /**
     * The holder class defers creating the instance until getInstance first runs.
     */
    private static class SingletonHolder {

        private static final FNActivityResultManager INSTANCE = new FNActivityResultManager();
    }
}
