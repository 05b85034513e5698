/*
 * Collects latency samples for a series of probes and turns them into summary figures and a 0-100
 * score. Callers add samples through addCost and then call finish once. finish derives min, max,
 * avg, jitter, lossRate, successRate and score in that order, because score reads successRate, avg
 * and jitter. success and fail are never set in this class; finish reads them as they stand.
 */
package com.fensatec.net;

import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.List;

/*
 * 统计指标
 *
 */
public class MeasureStats {
    private final int probeTimeout;
    private final List<Long> samples = new ArrayList<>();
    int httpCode = 200;
    int success; // 成功测量次数
    int fail; // 失败测量次数
    public int successRate; // 成功率
    int lossRate; // 丢包率
    long min, max, avg, jitter; // 毫秒
    final int MAX_SCORE;
    int score; // 分数

    public MeasureStats() {
        probeTimeout = ProbeManager.getInstance().getProbeTimeout();
        // MAX_SCORE is what score() yields at 100% success with zero avg and zero jitter, 10000 +
        // 4T + T; with T = 1000 it is 15000.
        this.MAX_SCORE = probeTimeout * 5 + 10000;
        // min is seeded with the timeout, so finish lowers it only for samples below that value.
        min = probeTimeout;
        max = 0;
    }

    void addCost(long cost) {
        FNLog.v("addCost cost:" + cost);
        samples.add(cost);
    }

    void addCost(int httpCode, long cost) {
        FNLog.v("addCost httpCode:" + httpCode + " cost:" + cost);
        samples.add(cost);
        // [200 - 300) 都认为成功了
        if (httpCode < 200 || httpCode >= 300) {
            this.httpCode = httpCode;
        }
    }

    void finish() {
        int size = samples.size();
        if (size > 0) {
            long total = 0;
            for (long cost : samples) {
                total += cost;
                if (cost < min) {
                    min = cost;
                }
                if (cost > max) {
                    max = cost;
                }
            }
            avg = total / size;
            jitter = computeJitter(samples);
        } else {
            min = max = avg = jitter = -1;
        }
        lossRate = lossRate();
        successRate = successRate();
        score = score();
    }

    private long computeJitter(List<Long> rtts) {
        if (rtts.size() < 2) {
            // 不足两个样本时为0
            return 0;
        }
        long sum = 0;
        // Mean absolute difference between consecutive samples: 10, 30, 20 gives (20 + 10) / 2 =
        // 15.
        for (int i = 1; i < rtts.size(); i++) {
            sum += Math.abs(rtts.get(i) - rtts.get(i - 1));
        }
        return sum / (rtts.size() - 1);
    }

    private int successRate() {
        int total = success + fail;
        return total == 0 ? 0 : success * 100 / total;
    }

    private int lossRate() {
        int total = success + fail;
        // Attempts without a sample count as lost: success 8, fail 2 and 8 samples give 2 * 100 /
        // 10 = 20.
        int lost = total - samples.size();
        return total == 0 ? 0 : lost * 100 / total;
    }

    // 评分：按成功率、平均时延、抖动加权，满分为100，成功率不超过50%时总分为0
    private int score() {
        // 总分
        int score = 0;
        if (successRate > 50) {
            // e.g. T 1000, successRate 100, avg 100, jitter 20 gives 10000 + 3600 + 980 = 14580,
            // and 14580 / 15000 scales to 97.
            score = successRate * 100 + (int) (probeTimeout - avg) * 4 + (int) (probeTimeout - jitter);
        }

        double gap = (double) score / MAX_SCORE;
        return (int) (100 * gap);
    }
}
