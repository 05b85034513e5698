/*
 * Immutable count of total attempts for one request, carried as an OkHttp request tag and read by
 * RetryInterceptor.
 */
package com.fensatec.common.net.okhttp;

public final class RetryPolicy {
    public static final RetryPolicy NONE = new RetryPolicy(1);
    public static final RetryPolicy RETRY_5 = new RetryPolicy(5);

    private final int maxRetryTimes;

    private RetryPolicy(int maxRetryTimes) {
        // Clamped so that the count is at least 1.
        this.maxRetryTimes = Math.max(1, maxRetryTimes);
    }

    /**
     * Counts of 1 or less share NONE and 5 shares RETRY_5; any other count gets a new instance,
     * e.g. of(3) allows three attempts.
     */
    public static RetryPolicy of(int maxRetryTimes) {
        if (maxRetryTimes <= 1) {
            return NONE;
        }
        if (maxRetryTimes == 5) {
            return RETRY_5;
        }
        return new RetryPolicy(maxRetryTimes);
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }
}
