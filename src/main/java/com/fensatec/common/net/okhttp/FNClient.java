/*
 * Holds one process-wide OkHttp client, created lazily and reused by every request class, and a
 * main-thread Handler that those classes use to deliver results to callbacks.
 */
package com.fensatec.common.net.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class FNClient {
    private volatile okhttp3.OkHttpClient mOkHttpClient;
    private static Handler mHandler = null;

    public interface StatusCode {
        /**
         * Negative values keep these library codes apart from the HTTP status codes that onFailed
         * also receives.
         */
        int URL_ERROR = -100001;
        int CONTENT_ERROR = -100002;
        int SCHEME_ERROR = -100003;
        int CALL_FAILED = -100004;
        int CALL_SUCCESS = -100005;
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the single instance is
     * created once without locking.
     */
    private static final class MInstanceHolder {
        static final FNClient mInstance = new FNClient();
    }

    public static FNClient getInstance() {
        return MInstanceHolder.mInstance;
    }

    /**
     * Synchronized so that concurrent first callers build only one client; later calls return the
     * cached one.
     */
    public synchronized okhttp3.OkHttpClient getClient() {
        if (mOkHttpClient != null) {
            return mOkHttpClient;
        }

        // The call timeout spans the whole call, so the attempts and back-off sleeps that
        // RetryInterceptor adds all count against the 15 s.
        mOkHttpClient = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new RetryInterceptor())
                .build();
        return mOkHttpClient;
    }

    public void runOnUiThread(Runnable runnable) {
        // The main-looper Handler is created on the first post and reused afterwards.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mHandler.post(runnable);
    }
}
