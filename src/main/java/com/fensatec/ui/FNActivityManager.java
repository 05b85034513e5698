/*
 * Process-wide singleton that resolves the Activity used for SDK UI: a registered IFNActivity
 * handler takes precedence, otherwise the game activity from FNContext is used.
 */
package com.fensatec.ui;

import android.app.Activity;

import com.fensatec.FNContext;
import com.fensatec.protocol.IFNActivity;

/**
 * @Description: Activity管理类
 */
public class FNActivityManager {
    private FNActivityManager() {
    }

    public static FNActivityManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private IFNActivity activityHandler;

    /**
     * Clearing the handler with emptyActivityHandler restores the game-activity fallback.
     */
    public Activity getActivity() {
        if (activityHandler != null) {
            return activityHandler.getActivity();
        }
        return FNContext.getInstance().getGameActivity();
    }

    public void emptyActivityHandler() {
        this.activityHandler = null;
    }

    public void setActivityHandler(IFNActivity activityHandler) {
        this.activityHandler = activityHandler;
    }

    private static class SingletonHolder {

        private static final FNActivityManager INSTANCE = new FNActivityManager();
    }
}
