/*
 * Application interceptor that repeats a request when it throws an IOException or returns a status
 * of 500 or above, sleeping with exponential back-off between attempts. The attempt count comes
 * from the RetryPolicy tag set by the request classes, or 1 when the tag is absent. The final
 * attempt's response is returned even if it is a 5xx, and if the final attempt throws, that
 * exception is rethrown.
 */
package com.fensatec.common.net.okhttp;

import com.fensatec.common.log.FNLog;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    private static final String TAG = RetryInterceptor.class.getSimpleName();
    private static final long BASE_RETRY_INTERVAL = 1000L;// 初始 1s
    private static final long MAX_BACKOFF_TIME = 60 * 1000L;// 最大 60s

    @Override
    @NotNull
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request request = chain.request();
        RetryPolicy policy = request.tag(RetryPolicy.class);
        // The policy counts total attempts, not retries: 5 means one try and up to four retries.
        int maxRetryTimes = policy == null ? 1 : policy.getMaxRetryTimes();
        IOException lastException = null;

        for (int attempt = 1; attempt <= maxRetryTimes; attempt++) {
            try {
                Response response = chain.proceed(request);
                if (!shouldRetry(response) || attempt >= maxRetryTimes) {
                    return response;
                }
                // The discarded 5xx response is closed before the request is sent again.
                response.close();
            } catch (IOException e) {
                lastException = e;
                if (attempt >= maxRetryTimes) {
                    break;
                }
            }

            // Sleeps on the OkHttp thread that runs the call.
            waitBeforeRetry(attempt, request);
        }

        FNLog.e(TAG, request.url() + " 重试失败");

        if (lastException != null) {
            throw lastException;
        }
        throw new IOException("retry failed: " + request.url());
    }

    private boolean shouldRetry(Response response) {
        return response.code() >= 500;
    }

    private void waitBeforeRetry(int attempt, Request request) throws IOException {
        // Doubles from 1 s per attempt, capped at 60 s: after attempts 1 to 4 the waits are 1, 2,
        // 4 and 8 s, 15 s in total for five attempts, and attempt 7 would get 64 s cut to 60 s.
        long waitTime = Math.min(BASE_RETRY_INTERVAL * (long) Math.pow(2, attempt - 1), MAX_BACKOFF_TIME);
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an IOException that
            // ends the call.
            Thread.currentThread().interrupt();
            throw new IOException("retry interrupted: " + request.url(), e);
        }
    }
}
