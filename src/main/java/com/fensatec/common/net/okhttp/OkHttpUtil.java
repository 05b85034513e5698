/*
 * Static entry points for HTTP calls through the shared FNClient: a blocking GET that returns the
 * body text, asynchronous GETs that delegate to GetRequest, and a form POST that delegates to
 * PostRequest. Overloads without a retry count use 5 attempts. Asynchronous calls first pass
 * invalidateUrlOrCallback; GET parameters become a query string through buildUrlWithParams, while
 * POST parameters become a sorted, URL-encoded body through map2String. cancelTag cancels queued
 * and running calls of the shared client by request tag.
 */
package com.fensatec.common.net.okhttp;

import android.net.Uri;
import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtil {
    private static final String TAG = OkHttpUtil.class.getSimpleName();


    public static String get(final String url) {
        return get(url,5);
    }

    /**
     * Blocks the calling thread until the call, including retries and back-off, completes; a
     * non-2xx status, a missing body or an exception all yield an empty string, so callers cannot
     * tell a failure from an empty body.
     */
    public static String get(final String url, int maxRetryTimes) {
        Request request = new Request.Builder()
                .url(url)
                .tag(RetryPolicy.class, RetryPolicy.of(maxRetryTimes))
                .build();
        OkHttpClient client = FNClient.getInstance().getClient();
        // try-with-resources closes the response on every path, including after string() has read
        // the body.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                FNLog.e(TAG, url + " response is failed");
                return "";
            }

            if (response.body() == null) {
                FNLog.e(TAG, url + " body is failed");
                return "";
            }
            return response.body().string();
        } catch (Exception e) {
            FNLog.e(TAG, e);
        }
        return "";
    }

    public static void get(String url, Callback callback) {
        get(url, 5, callback);
    }

    public static void get(String url, int maxRetryTimes, Callback callback) {

        // Returns true after logging, or after reporting URL_ERROR to the callback, when the
        // request must not be sent.
        if (invalidateUrlOrCallback(url, callback)) {
            return;
        }

        new GetRequest(url, callback).request(maxRetryTimes);
    }

    public static void get(String url,
                           Map<String, String> params,
                           Map<String, String> headers,
                           Callback callback) {
        get(url, params, headers, 5, callback);
    }

    public static void get(String url,
                           Map<String, String> params,
                           Map<String, String> headers,
                           int maxRetryTimes,
                           Callback callback) {

        if (invalidateUrlOrCallback(url, callback)) {
            return;
        }

        // Parameters are appended only here; the overload without params sends the URL unchanged.
        String realUrl = buildUrlWithParams(url, params);
        GetRequest request = new GetRequest(realUrl, callback);
        request.setHeaders(headers);
        request.request(maxRetryTimes);
    }

    public static void post(String url,
                            Map<String, String> params,
                            int maxRetryTimes,
                            Callback callback) {
        if (invalidateUrlOrCallback(url, callback)) {
            return;
        }
        // An empty map, or one whose values are all null, gives an empty string, which PostRequest
        // rejects with CONTENT_ERROR.
        String jsonParams = map2String(params);
        new PostRequest(url, callback).request(jsonParams, maxRetryTimes);
    }

    public static String map2String(Map<String, String> params) {

        try {
            StringBuilder stringBuilder = new StringBuilder();
            // TreeSet sorts the keys so equal maps always give the same string; e.g. {b="2 3",
            // a="1"} becomes "a=1&b=2+3", URLEncoder turning the space into +.
            for (String key : new TreeSet<>(params.keySet())) {
                if (key == null){
                    continue;
                }
                String value = params.get(key);
                if (value == null){
                    continue;
                }

                 // The separator goes before every pair but the first, so skipped null values
                 // leave no stray &.
                 if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }

                stringBuilder.append(URLEncoder.encode(key, "UTF-8"));
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(value, "UTF-8"));
            }
            return stringBuilder.toString();
        } catch (Throwable throwable) {
            // Any failure, such as a null params map, is rethrown unchecked to the caller of post.
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Matches with equals against each call's untyped request tag, checking queued calls and then
     * running ones; a null tag does nothing.
     */
    public static void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }

        for (Call call : FNClient.getInstance().getClient().dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : FNClient.getInstance().getClient().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }


    private static boolean invalidateUrlOrCallback(String url, Callback callback) {
        // A null callback is only logged, since there is nowhere to report the error.
        if (callback == null) {
            FNLog.e(TAG, (url == null ? "URL is null" : url) + " callback is null");
            return true;
        }

        if (TextUtils.isEmpty(url)) {
            FNLog.e(TAG, "url is empty");
            // Reported synchronously on the caller's thread.
            callback.onFailed(FNClient.StatusCode.URL_ERROR,"url is empty");
            return true;
        }
        return false;
    }

    private static String buildUrlWithParams(String url, Map<String, String> params) {
        // Null or empty params leave the URL exactly as given.
        if (params == null || params.isEmpty()) {
            return url;
        }

        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Uri.Builder encodes each key and value and keeps any query already in the URL; pairs
        // follow map iteration order, not the sorted order used by map2String.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
