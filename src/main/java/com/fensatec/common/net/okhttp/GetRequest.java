/*
 * Performs one asynchronous HTTP GET through the shared FNClient and reports the result to a
 * Callback on the Android main thread. The caller builds it with a URL and callback, may set
 * headers, then calls request(), which tags the request with a RetryPolicy that RetryInterceptor
 * reads. OkHttp's callback thread reads and closes the body, then hands the text or read error to
 * a main-thread task that chooses onSuccess or onFailed.
 */
package com.fensatec.common.net.okhttp;

import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GetRequest {

    private static final String TAG = GetRequest.class.getSimpleName();
    private final String mUrl;
    private final Callback mCallback;
    /**
     * Optional and must be set before request() to take effect; each entry replaces any earlier
     * header of the same name.
     */
    private Map<String, String> mHeader;

    public GetRequest(String url, Callback callback) {
        mUrl = url;
        mCallback = callback;
    }

    public void request() {
        // Defaults to 5 attempts, that is one try plus up to four retries.
        request(5);
    }

    public void request(int maxRetryTimes) {
        // Without a callback nothing could be reported, so the request is dropped after logging.
        if (mCallback == null) {
            FNLog.e(TAG, "callback is null");
            return;
        }

        if (TextUtils.isEmpty(mUrl)) {
            FNLog.e(TAG, "url is null");
            // Reported synchronously on the caller's thread, unlike network outcomes, which are
            // posted to the main thread.
            mCallback.onFailed(FNClient.StatusCode.URL_ERROR, "Get url is empty!");
            return;
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(mUrl);
        if (mHeader != null) {
            for (Map.Entry<String, String> entry : mHeader.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }
        // RetryInterceptor looks up this class-keyed tag; a maxRetryTimes of 1 or less gives a
        // single attempt.
        Request request = requestBuilder
                .tag(RetryPolicy.class, RetryPolicy.of(maxRetryTimes))
                .build();
        OkHttpClient client = FNClient.getInstance().getClient();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // OkHttp calls this once retries are exhausted, or on cancellation or timeout; the
                // callback gets CALL_FAILED and the exception message.
                final String msg = e.getMessage();
                FNLog.e(TAG, "onFailure: " + msg);
                FNClient.getInstance()
                        .runOnUiThread(() -> mCallback.onFailed(FNClient.StatusCode.CALL_FAILED, msg));
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                String read = null;
                Throwable readError = null;
                try {
                    ResponseBody readBody = response.body();
                    // isSuccessful means a status from 200 to 299; the body is only read then, and
                    // here on the OkHttp thread so the main thread does no network I/O.
                    if (response.isSuccessful() && readBody != null) {
                        read = readBody.string();
                    }
                } catch (Throwable e) {
                    readError = e;
                } finally {
                    // Closing releases the connection whether or not the read succeeded; the task
                    // below only inspects status, message and body presence, not the body stream.
                    response.close();
                }
                final String bodyString = read;
                final Throwable bodyError = readError;
                FNClient.getInstance().runOnUiThread(() -> {
                    // Replaced by the HTTP status right away, so for example a 404 reaches
                    // onFailed as code 404 with the status message.
                    int code = FNClient.StatusCode.CALL_SUCCESS;
                    try {
                        code = response.code();
                        if (!response.isSuccessful()) {
                            FNLog.e(TAG, "onResponse is not successful :" + response);
                            mCallback.onFailed(code, response.message());
                            return;
                        }
                        ResponseBody body = response.body();
                        if (body == null) {
                            FNLog.e(TAG, "onResponse response body is null :" + response);
                            mCallback.onFailed(code, response.message());
                            return;
                        }

                        // Rethrowing sends a body read failure to the catch block, so it reaches
                        // onFailed with the HTTP code, e.g. 200, and the exception message.
                        if (bodyError != null) {
                            throw bodyError;
                        }
                        String result = bodyString;
                        FNLog.d(TAG, mUrl + "  " + result);
                        mCallback.onSuccess(result);

                    } catch (Throwable e) {
                        FNLog.e(TAG, "onResponse >> Throwable e:" + e);
                        mCallback.onFailed(code, e.getMessage());
                    }

                });
            }

        });
    }

    /**
     * Stores the map as passed, so a change to it before request() is seen by the request.
     */
    public void setHeaders(Map<String, String> header) {
        mHeader = header;
    }
}
