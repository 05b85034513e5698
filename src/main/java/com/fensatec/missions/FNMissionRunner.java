package com.fensatec.missions;

import com.fensatec.common.log.FNLog;

import java.util.concurrent.BlockingDeque;

/**
 * The single worker that drains the mission deque. Each mission's perform() only enqueues an
 * asynchronous request, so the runner never waits on the network. A failing mission is logged and
 * the loop goes on with the next one.
 */
public class FNMissionRunner extends Thread {
    private static final String TAG = "FNMissionRunner";
    private final BlockingDeque<FNMissions.IMission> queue;

    public FNMissionRunner(BlockingDeque<FNMissions.IMission> queue) {
        super("FNMissionRunner");
        this.queue = queue;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            FNMissions.IMission mission;
            try {
                mission = queue.takeFirst();
            } catch (InterruptedException e) {
                FNLog.w(TAG, "run >> interrupted");
                return;
            }
            try {
                mission.perform();
            } catch (Throwable e) {
                FNLog.e(TAG, "run >> mission failed:" + e);
                FNReportException.Report(e);
            }
        }
    }
}
