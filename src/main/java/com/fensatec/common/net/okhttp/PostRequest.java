/*
 * Sends one asynchronous form-encoded POST through the shared FNClient and reports the result to a
 * Callback on the Android main thread. request() checks callback, URL, body and scheme in that
 * order, each failure ending the call with a matching StatusCode, then tags the request with a
 * RetryPolicy for RetryInterceptor. The OkHttp callback thread reads and closes the body, and a
 * main-thread task then chooses between onSuccess and onFailed from the status, body presence and
 * any read error.
 */
package com.fensatec.common.net.okhttp;

import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PostRequest {
    private static final String TAG = PostRequest.class.getSimpleName();

    private final String mUrl;
    private final Callback mCallback;

    public PostRequest(String url, Callback callback) {
        mUrl = url;
        mCallback = callback;
    }

    public void request(String jsonParams, int maxRetryTimes) {
        // With no callback the request is dropped without a log entry.
        if (mCallback == null) {
            return;
        }

        //校验url地址
        if (TextUtils.isEmpty(mUrl)) {
            // Validation failures are reported synchronously on the caller's thread; only network
            // outcomes are posted to the main thread.
            mCallback.onFailed(FNClient.StatusCode.URL_ERROR, "Post url is empty!");
            return;
        }

        //校验PostData数据
        if (TextUtils.isEmpty(jsonParams)) {
            mCallback.onFailed(FNClient.StatusCode.CONTENT_ERROR, "Post content is empty!");
            return;
        }

        //URL必须 Scheme http 或 https
        if (!(mUrl.startsWith("http"))) {
            FNLog.e(TAG, mUrl + " URL scheme need 'http' or 'https' ");
            mCallback.onFailed(FNClient.StatusCode.SCHEME_ERROR, "URL scheme need 'http' or 'https' ");
            return;
        }

        // Logs the URL and body joined like a query string.
        FNLog.d(TAG, mUrl + "?" + jsonParams);

        // jsonParams is sent as-is under the form-urlencoded type, matching what
        // OkHttpUtil.map2String produces, e.g. "a=1&b=2".
        MediaType type = MediaType.get("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(jsonParams, type);

        Request.Builder builder = new Request.Builder();
        builder.url(mUrl);
        builder.post(body);
        // Asks caches along the way to revalidate with the server rather than answer from a stored
        // copy.
        builder.header("Cache-Control", "no-cache");
        // RetryInterceptor reads this class-keyed tag; with 5, the same POST can be sent up to
        // five times when it fails or gets a 5xx status.
        Request request = builder
                .tag(RetryPolicy.class, RetryPolicy.of(maxRetryTimes))
                .build();
        OkHttpClient client = FNClient.getInstance().getClient();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Reached after retries are exhausted, or on cancellation or timeout; delivered as
                // CALL_FAILED with the exception message.
                final String errMessage = e.getMessage();
                FNLog.e(TAG, "onFailure: " + errMessage);
                FNClient.getInstance().runOnUiThread(() ->
                        mCallback.onFailed(FNClient.StatusCode.CALL_FAILED, errMessage));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String read = null;
                Throwable readError = null;
                try {
                    ResponseBody readBody = response.body();
                    // Only a 2xx response with a body is read, and here off the main thread.
                    if (response.isSuccessful() && readBody != null) {
                        read = readBody.string();
                    }
                } catch (Throwable e) {
                    readError = e;
                } finally {
                    // Closes the response whether or not the read succeeded, releasing its
                    // connection; later code uses only the status line and body presence.
                    response.close();
                }
                final String bodyText = read;
                final Throwable bodyError = readError;
                FNClient.getInstance().runOnUiThread(() -> {
                    // Overwritten by the HTTP status, so a 503 still present after the last
                    // attempt reaches onFailed as 503.
                    int code = FNClient.StatusCode.CALL_SUCCESS;
                    try {
                        code = response.code();
                        if (!response.isSuccessful()) {
                            FNLog.e(TAG, "onResponse is not successful! response:" + response);
                            mCallback.onFailed(code, response.message());
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            FNLog.e(TAG, "onResponse response body is null! response:" + response);
                            mCallback.onFailed(code, response.message());
                            return;
                        }

                        // The body was read and closed on the callback thread. Any failure reading
                        // it, or in onSuccess itself, is turned into onFailed.
                        if (bodyError != null) {
                            throw bodyError;
                        }
                        String result = bodyText;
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
}
