/*
 * Measures play time in three-minute periods and passes each measured span to a reporting mission,
 * leaving out time spent paused. start arms a delayed task on the UI thread handler. When the task
 * fires, runTask takes the elapsed time minus the accumulated pause time, reports it and re-arms
 * through start. onPause and onResume do nothing unless a task is armed; they record the
 * timestamps that feed pausedTime and a background state in which both timestamps are zero.
 * onUserLogout cancels the pending task and runs one last report without re-arming. All state is
 * static, so the process has a single timer.
 */
package com.fensatec;

import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.help.EventHelp;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;

import java.util.Date;

public class FNOnlineTimer {
    private static final String TAG = "FNOnlineTimer";

    /**
     * Delay between reports, 180000 ms; runTask reports a duration only if it is no more than
     * twice this, 360000 ms.
     */
    public static final long DURATION_PERIOD = 3 * 60 * 1000L;

    /**
     * The pending task: non-null means a timer is armed. Clearing it turns onPause, onResume and
     * runTask into no-ops and lets start create a new task.
     */
    private static Runnable runnable;
    private static long tickerStartTime;
    /**
     * Milliseconds spent between an onPause and the next onResume since tickerStartTime; it is
     * subtracted from the elapsed time.
     */
    private static long pausedTime;
    private static int loginType;
    
    /**
     * Both start at -1, so the timer is not in the background state until setInBackground sets
     * them to zero.
     */
    private static long lastPauseTime = -1;
    private static long lastResumeTime = -1;

    public static void start(int loginType) {
        FNLog.d(TAG, "start >> loginType:" + loginType);
        FNOnlineTimer.loginType = loginType;
        // loginType is updated even when a task is already pending, so a repeated call only
        // changes the type used in the next report.
        if(runnable != null) return;
        runnable = new Runnable() {
            @Override
            public void run() {
                runTask(true);
            }
        };
        FNContext.getInstance().getUiThreadHandler().postDelayed(runnable, DURATION_PERIOD);
        FNLog.d(TAG, "start >> runnable:" + runnable.hashCode());
        tickerStartTime = new Date().getTime();
        pausedTime = 0;
        
        FNLog.i(TAG, "start >> isRunning!");
    }

    public static void onResume() {
        if(runnable == null) return;
        FNLog.d(TAG, "onResume >> runnable:" + runnable.hashCode());
        // runTask found the app paused at tick time and dropped the span after the pause, so
        // counting restarts from this resume.
        if(isInBackground()) {
            FNLog.d(TAG, "onResume >> 重置tickerStartTime");
            tickerStartTime = new Date().getTime();
            lastResumeTime = tickerStartTime;
        } else {
            lastResumeTime = new Date().getTime();
        }
        // Skips when no pause has been recorded yet (-1) or the background state left it at 0.
        // Example: pause at T+60 s and resume at T+90 s adds 30000 ms.
        if(lastPauseTime <= 0) return;
        long delta = lastResumeTime - lastPauseTime;
        if(delta <= 0) return;
        pausedTime += delta;
    }

    public static void onPause() {
        if(runnable == null) return;
        FNLog.d(TAG, "onPause >> runnable:" + runnable.hashCode());
        lastPauseTime = new Date().getTime();
    }
    
    private static boolean isInBackground() {
        FNLog.d(TAG, "isInBackground >>");
        // True only after setInBackground has run; the -1 start values, or any timestamp recorded
        // since, make it false.
        return (lastResumeTime == 0 && lastPauseTime == 0);
    }
    
    private static void setInBackground() {
        FNLog.d(TAG, "setInBackground >>");
        lastResumeTime = 0;
        lastPauseTime = 0;
    }

    public static void onUserLogout() {
        FNLog.d(TAG, "onUserLogout >>");
        if (runnable != null) {
            FNLog.d(TAG, "onUserLogout >> runnable:" + runnable.hashCode());
            FNContext.getInstance().getUiThreadHandler().removeCallbacks(runnable);
        }
        runTask(false);
    }

    public static void runTask(boolean isRestart) {
        FNLog.d(TAG, "runTask >>");
        if (runnable == null) return;
        FNLog.d(TAG, "runTask >> runnable:" + runnable.hashCode());
        // Cleared before any early return so that start can create a new task; a second runTask
        // before start returns at once.
        runnable = null;
        // In background nothing is reported; the timer is only re-armed when isRestart is set.
        if (isInBackground()) {
            FNLog.w(TAG, "runTask >> 处于后台，保持空转");
            if (isRestart) start(loginType);
            return;
        }
        FNLog.d(TAG, "runTask >> tickerStartTime:" + tickerStartTime + " pausedTime:" + pausedTime);
        long duration;
        // A pause later than the last resume means the app is still paused, so time is counted
        // only up to the pause. Example: start at T, pause at T+100 s, no resume gives 100000 ms;
        // the next tick then finds the background state and reports nothing.
        if (lastPauseTime > lastResumeTime) {
            FNLog.w(TAG, "runTask >> 识别处于后台 lastPauseTime:" + lastPauseTime);
            duration = lastPauseTime - tickerStartTime - pausedTime;
            setInBackground();
        } else {
            // Example: start at T, pause at T+60 s, resume at T+90 s, tick at T+180 s gives 180000
            // - 30000 = 150000 ms.
            duration = new Date().getTime() - tickerStartTime - pausedTime;
        }
        // only report durations between 1s and two periods
        if (duration >= 1000 && duration <= DURATION_PERIOD * 2) {
            // Overseas builds send the duration with the login type to two reporters; other builds
            // send only the duration to FNMissions.
            if (ConfigHelp.isOverseasEnv()) {
                FNDataMissions.addOnlineReportMission(duration, loginType);
                EventHelp.reportOnlineDayEvent(duration);
            } else {
                FNMissions.addEventReportGameTime(duration);
            }
        }
        FNLog.i(TAG, "runTask >> duration:" + duration + " pausedTime:" + pausedTime + "");
        // The posted task passes true and onUserLogout passes false; with false, runnable stays
        // null and the timer stays stopped until start is called again.
        if (isRestart) {
            start(loginType);
        } else {
            FNLog.w(TAG, "runTask >> 用户已登出，停止运行");
        }
    }
}
