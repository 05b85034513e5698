/*
 * Records login step events. Each event goes straight to FNDataMissions once the account request
 * has succeeded and a user token is set; otherwise it is parked in a queue. A background thread
 * started by runStepEventQueue drains that queue once readiness holds, and waits five seconds
 * between checks while it does not. The isRunStepEventQueue flag keeps to one draining thread at a
 * time, and ReportBean.equals stops an event equal to a waiting one from being queued twice.
 */
package com.fensatec.report;

import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReportHelper {
    private static final String TAG = ReportHelper.class.getSimpleName();
    private static ReportHelper instance;
    private Queue<ReportBean> stepEventQueue;
    private volatile boolean isRunStepEventQueue = false;

    private ReportHelper(){}

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static ReportHelper getInstance() {
        if (instance == null) {
            instance = new ReportHelper();
        }
        return instance;
    }

    public void addStepEvent(int step) {
        addStepEvent(0, step, 0, "");
    }

    public void addStepEvent(int step, int loginType) {
        addStepEvent(0, step, loginType, "");
    }

    public void addStepEvent(int step,int loginType,  String data) {
        addStepEvent(0, step, loginType, data);
    }

    /**
     * The three shorter overloads delegate here with funId 0, and with loginType 0 and empty data
     * where those are omitted.
     */
    public void addStepEvent(int funId, int step, int loginType, String data) {
        FNLog.d(TAG, "addStepEvent >> step:" + step + " loginType:" + loginType);
        // The toast appears only in a test environment that is not overseas, and it has no effect
        // on reporting.
        if (ConfigHelp.isTestEnv() && !ConfigHelp.isOverseasEnv()) {
            FNLog.toast(FNContext.getInstance().getGameActivity(), "自定义打点 step:" + step);
        }

        if (isReady()) {
            FNDataMissions.addLoginStepMission(funId, step, loginType, data);
        } else {
            if (stepEventQueue == null) {
                stepEventQueue = new LinkedBlockingQueue<>();
            }
            ReportBean eventBean = new ReportBean(funId, step, loginType, data);
            // Drops an event equal to one already waiting. For example, two calls with funId 0,
            // step 3, loginType 1 and data "" before readiness queue only one event.
            if (stepEventQueue.contains(eventBean)) {
                return;
            }
            FNLog.w(TAG, "addStepEvent >> 初始化还未完成 写入队列 funId:" + funId +" step:" + step + " loginType:" + loginType + " data:" + data);
            stepEventQueue.add(eventBean);
            // Called on every queued add. It returns at once if a drainer is already running.
            runStepEventQueue();
        }
    }

    private boolean isReady() {
        return FNMissions.isAccountRequestSuccess && !TextUtils.isEmpty(FNUserinfo.getInstance().Token);
    }

    /**
     * Synchronized on the instance so that two callers cannot both see the flag as false and each
     * start a thread.
     */
    private synchronized void runStepEventQueue() {
        if (isRunStepEventQueue) {
            return;
        }
        FNLog.i(TAG, "runStepEventQueue >> 启动步骤事件队列");
        isRunStepEventQueue = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop checks readiness every 5 seconds and exits only when the queue is
                // empty. It has a thread of its own, so it holds up nothing while it waits.
                while (stepEventQueue != null && !stepEventQueue.isEmpty()) {
                    if (isReady()) {
                        // poll removes the head of the queue. A null result just loops back to the
                        // emptiness check.
                        ReportBean eventBean = stepEventQueue.poll();
                        if (eventBean == null) {
                            continue;
                        }
                        FNLog.i(TAG, "runStepEventQueue >> 步骤事件执行 funId:" + eventBean.funId
                                + " step:" + eventBean.step + " loginType:" + eventBean.loginType + " data:" + eventBean.data);
                        FNDataMissions.addLoginStepMission(eventBean.funId, eventBean.step, eventBean.loginType, eventBean.data);
                    } else {
                        try {
                            // An interruption is swallowed, and the loop simply checks readiness
                            // again.
                            Thread.sleep(5000L);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The flag is cleared before the queue is checked again. An event added after the
                // loop saw an empty queue, but while the flag was still set, was not started by
                // its caller, so this recheck starts a new drainer for it.
                isRunStepEventQueue = false;
                if (stepEventQueue != null && !stepEventQueue.isEmpty()) {
                    runStepEventQueue();
                }
            }
        }).start();
    }

    private static class ReportBean {
        public int funId;
        public int step;
        public int loginType;
        public String data;

        public ReportBean(int funId, int step, int loginType, String data) {
            this.funId = funId;
            this.step = step;
            this.loginType = loginType;
            this.data = data;
        }

        /**
         * Two beans are equal when funId, step, loginType and data all match. Data is compared
         * with TextUtils.equals, so two null values also match.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ReportBean) {
                ReportBean eventBean = (ReportBean) obj;
                return this.funId == eventBean.funId && this.step == eventBean.step && this.loginType == eventBean.loginType && TextUtils.equals(this.data, eventBean.data);
            }
            return super.equals(obj);
        }
    }
}
