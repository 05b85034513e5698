/*
 * Listens to every activity's lifecycle, picks out the main activity by a boolean FN_MAIN_ACTIVITY
 * manifest meta-data flag, and relays each step to FNLifecycleBroadcast, which hands it on to the
 * plugins. Main-activity steps also record launch, resume and pause times on the shared analysis
 * object and drive the online timer and probe manager. A start/stop counter kept on the background
 * handler thread calls the switch notifier's onShow when the first activity starts and onHide when
 * the last one stops. isMainActivity both answers and records: it caches the main class name and
 * keeps the matching activity in curMainActivity, which onActivityResumed relies on.
 */
package com.fensatec.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.FNOnlineTimer;
import com.fensatec.FNOrentation;
import com.fensatec.common.log.FNLog;
import com.fensatec.net.ProbeManager;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.report.ReportHelper;

import java.util.Date;

public class FNActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "FNActLifecb";

    /**
     * 主activity类名
     */
    private String mainActivityClassName;
    /**
     * Only changed inside Runnables posted to the background handler, so starts and stops are
     * counted one at a time on that handler's thread.
     */
    private int activityCount = 0; //Activity计数

    private Activity curMainActivity;

    public static FNActivityLifecycleCallbacks getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final FNActivityLifecycleCallbacks INSTANCE = new FNActivityLifecycleCallbacks();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isMainActivity(activity)) {
            ReportHelper.getInstance().addStepEvent(8);
            try {
                //如果没有设置gameStartTime，则使用默认时间
                if (FNContext.getInstance().getAnalysis().gameStartTime == 0) {
                    FNContext.getInstance().getAnalysis().gameStartTime = new Date().getTime();
                }
                // Launch time is kept once, while gameStartTime is overwritten again on every
                // onActivityStarted.
                if (FNContext.getInstance().getAnalysis().gameLaunchTime == 0) {
                    FNContext.getInstance().getAnalysis().gameLaunchTime = new Date().getTime();
                }

                FNLifecycleBroadcast.getInstance().onLifecycleMainActivityCreate(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FNLifecycleBroadcast.getInstance().onLifecycleActivityCreate();
        }
        FNLifecycleBroadcast.getInstance().onActivityCreate(activity, savedInstanceState, isMainActivity(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        FNContext.getInstance().getAnalysis().gameStartTime = new Date().getTime();
        // Computed on the callback thread so the cached class name and curMainActivity are touched
        // only there; the Runnable carries just the result.
        final boolean isMain = isMainActivity(activity);
        FNContext.getInstance().getBgThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The post-increment runs even when no notifier is set, keeping the count in step
                // with onActivityStopped; an old value of 0 means the first activity has just
                // started.
                if (activityCount++ == 0 && FNNotifierMgr.getSwitchLifeNotifier() != null) {
                    FNNotifierMgr.getSwitchLifeNotifier().onShow();
                }
                FNLifecycleBroadcast.getInstance().onLifecycleActivityStart();
                // These two broadcasts run on the background handler thread, unlike the other
                // broadcasts in this class, which run on the caller's thread.
                FNLifecycleBroadcast.getInstance().onActivityStart(activity, isMain);
            }
        });
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FNLifecycleBroadcast.getInstance().onLifecycleActivityResume();
        FNLifecycleBroadcast.getInstance().onActivityResume(activity, isMainActivity(activity));
        if (!isMainActivity(activity)) {
            return;
        }
        FNLog.checkDebug();
        // curMainActivity is non-null here because the isMainActivity check above just set it; an
        // orientation of -1 skips enforcement.
        if (FNOrentation.orientation != -1 && curMainActivity.getRequestedOrientation() != FNOrentation.orientation) {
            curMainActivity.setRequestedOrientation(FNOrentation.orientation);
        }
        FNContext.getInstance().getAnalysis().lastResumeTime = new Date().getTime();
        FNOnlineTimer.onResume();
        ProbeManager.getInstance().onResume();
    }


    @Override
    public void onActivityPaused(Activity activity) {
        FNLifecycleBroadcast.getInstance().onLifecycleActivityPause();
        FNLifecycleBroadcast.getInstance().onActivityPause(activity, isMainActivity(activity));
        if (!isMainActivity(activity)) {
            return;
        }
        FNContext.getInstance().getAnalysis().lastPauseTime = new Date().getTime();
        FNOnlineTimer.onPause();
        ProbeManager.getInstance().onPause();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        FNLifecycleBroadcast.getInstance().onLifecycleActivityStop();
        FNLifecycleBroadcast.getInstance().onActivityStop(activity, isMainActivity(activity));
        FNContext.getInstance().getBgThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Pre-decrement reaching 0 means the last started activity has stopped.
                if (--activityCount == 0) {
                    if (FNNotifierMgr.getSwitchLifeNotifier() == null) {
                        return;
                    }
                    FNNotifierMgr.getSwitchLifeNotifier().onHide();
                }
            }
        });
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        FNLifecycleBroadcast.getInstance().onActivityDestroy(activity, isMainActivity(activity));
        if (!isMainActivity(activity)) {
            return;
        }
        FNLifecycleBroadcast.getInstance().onLifecycleLaunchActivityDestroy();
    }

    /**
     * Until the main class name is known, each call reads this activity's manifest meta-data and
     * caches its class name if FN_MAIN_ACTIVITY is true; a lookup failure is printed and the check
     * returns false. A match also stores the activity in curMainActivity.
     */
    public boolean isMainActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        String clsname = activity.getClass().getName();
        if (TextUtils.isEmpty(mainActivityClassName)) {
            try {
                ActivityInfo info = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.getBoolean("FN_MAIN_ACTIVITY")) {
                    mainActivityClassName = clsname;
                    FNLog.i(TAG, "isMainActivity >> mainActivityClassName:" + mainActivityClassName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (clsname.equals(mainActivityClassName)) {
            curMainActivity = activity;
            return true;
        }
        return false;
    }

    public Activity getCurMainActivity() {
        if (curMainActivity != null) {
            return curMainActivity;
        }
        return null;
    }
}
