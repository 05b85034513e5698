/*
 * Fetches the Google Play install referrer once, saves it to shared preferences and hands it to
 * callers through queued callbacks. A fetch call queues its callback and then does one of three
 * things: answers at once from the cached result, joins a fetch already in flight, or opens an
 * InstallReferrerClient connection. The setup result goes to handleSetupFinished and, on OK, to
 * handleReferrerDetails, which caches the details and releases the client. Success and error paths
 * both drain the pending queue under the instance lock and post each callback to FNContext's UI
 * thread handler. Only success sets hasFetched, so after a failure the next fetch call connects
 * again.
 */
package com.fensatec.googleplay;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google Play Install Referrer manager.
 */
public class InstallReferrerManager {

    private static final String TAG = "InstallReferrerManager";

    /**
     * Preference keys for the persisted result; restoreCache reads exactly the values
     * cacheReferrerInfo writes, so a key changed in one place must change in the other or the
     * cache is lost on restart.
     */
    private static final String SP_KEY_REFERRER_FETCHED = "fn_google_play_referrer_fetched";
    private static final String SP_KEY_INSTALL_REFERRER = "fn_google_play_install_referrer";
    private static final String SP_KEY_CLICK_TS = "fn_google_play_referrer_click_ts";
    private static final String SP_KEY_INSTALL_TS = "fn_google_play_referrer_install_ts";
    private static final String SP_KEY_IS_INSTANT = "fn_google_play_referrer_is_instant";

    /**
     * Holder idiom: INSTANCE, and so restoreCache, runs on the first getInstance call, and the
     * JVM's class initialization makes that creation happen once even across threads.
     */
    private static final class SingletonHolder {
        private static final InstallReferrerManager INSTANCE = new InstallReferrerManager();
    }

    /**
     * Callbacks waiting for the current fetch; guarded by this, and emptied as a whole by
     * notifySuccess or notifyError, so each queued callback hears exactly one outcome.
     */
    private final List<Callback> pendingCallbackList = new ArrayList<Callback>();

    /**
     * Set per fetch and cleared by releaseClient after the details are read or on any error, so it
     * is non-null only while a connection is open.
     */
    private InstallReferrerClient installReferrerClient;
    private ReferrerInfo cachedReferrerInfo;
    /**
     * True once a result exists, either fetched in this process or restored from preferences;
     * while true, fetch calls answer from cache without connecting.
     */
    private boolean hasFetched;
    /**
     * Guards against a second connection: a fetch call arriving while this is true only queues its
     * callback and returns.
     */
    private boolean isFetching;

    public static InstallReferrerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private InstallReferrerManager() {
        // Restoring in the constructor means a referrer saved by an earlier run is available from
        // the first getter call, before any fetch.
        restoreCache();
    }

    /**
     * Init entry. Starts fetching the install referrer.
     */
    public void init() {
        fetchInstallReferrer(null);
    }

    /**
     * Fetch install referrer asynchronously.
     */
    public void fetchInstallReferrer(Callback callback) {
        // Read under the lock but used after it, so notifySuccess and its own locking run without
        // holding this monitor.
        ReferrerInfo cachedInfo = null;
        synchronized (this) {
            if (callback != null) {
                pendingCallbackList.add(callback);
            }

            if (hasFetched) {
                cachedInfo = cachedReferrerInfo;
            } else {
                // The callback was already queued above, so returning here still delivers it when
                // the running fetch finishes.
                if (isFetching) {
                    return;
                }
                isFetching = true;
            }
        }

        // Notify outside of the synchronized block.
        if (cachedInfo != null) {
            // Drains the whole queue, so any callbacks left waiting are answered with the same
            // cached info too.
            notifySuccess(cachedInfo);
            return;
        }

        Context context = FNContext.getInstance().getApplicationContext();
        // Without a context the client cannot be built; notifyError resets isFetching, so a later
        // call can try again.
        if (context == null) {
            notifyError(-1, "application context is null");
            return;
        }

        FNLog.d(TAG, "fetchInstallReferrer start");
        // Stored in the field because handleReferrerDetails reads it later and releaseClient must
        // close it.
        installReferrerClient = InstallReferrerClient.newBuilder(context).build();
        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                FNLog.d(TAG, "onInstallReferrerSetupFinished responseCode:" + responseCode);
                handleSetupFinished(responseCode);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                FNLog.w(TAG, "onInstallReferrerServiceDisconnected");
                // Pending callbacks are notified with an error so none of them stays queued.
                notifyError(-1, "install referrer service disconnected");
            }
        });
    }

    private void handleSetupFinished(int responseCode) {
        // Every non-OK code ends in notifyError, which leaves hasFetched unchanged so the referrer
        // is fetched again next time.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                handleReferrerDetails();
                break;

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                notifyError(responseCode, "install referrer feature not supported");
                break;

            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                notifyError(responseCode, "install referrer service unavailable");
                break;

            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                notifyError(responseCode, "install referrer developer error");
                break;

            case -1:
                notifyError(responseCode, "install referrer service disconnected");
                break;

            default:
                notifyError(responseCode, "install referrer unknown response");
                break;
        }
    }

    private void handleReferrerDetails() {
        try {
            // The client may already have been released, for instance if the disconnect callback
            // ran notifyError first; that case reports -2 instead of reading details.
            if (installReferrerClient == null || !installReferrerClient.isReady()) {
                notifyError(-2, "install referrer client not ready");
                return;
            }

            ReferrerDetails details = installReferrerClient.getInstallReferrer();
            ReferrerInfo info = new ReferrerInfo(
                    details.getInstallReferrer(),
                    details.getReferrerClickTimestampSeconds(),
                    details.getInstallBeginTimestampSeconds(),
                    details.getGooglePlayInstantParam());

            // Cached before callbacks are notified, so a callback calling the getters already sees
            // the new value.
            cacheReferrerInfo(info);

            FNLog.d(TAG, "handleReferrerDetails success:" + info);
            notifySuccess(info);
        } catch (Throwable e) {
            FNLog.e(TAG, "handleReferrerDetails error:" + e.getMessage());
            notifyError(-3, e.getMessage());
        } finally {
            // Runs on success too; releaseClient checks for null, so the second release after
            // notifyError does nothing.
            releaseClient();
        }
    }

    /**
     * In-memory state is updated before the context check, so getters work for this process even
     * when the preferences cannot be written.
     */
    private synchronized void cacheReferrerInfo(ReferrerInfo info) {
        Context context = FNContext.getInstance().getApplicationContext();
        cachedReferrerInfo = info;
        hasFetched = true;
        isFetching = false;

        if (context == null) {
            return;
        }

        SharedPreUtil.putBoolean(context, SP_KEY_REFERRER_FETCHED, true);
        SharedPreUtil.putString(context, SP_KEY_INSTALL_REFERRER, info.getInstallReferrer());
        SharedPreUtil.putLong(context, SP_KEY_CLICK_TS, info.getReferrerClickTimestampSeconds());
        SharedPreUtil.putLong(context, SP_KEY_INSTALL_TS, info.getInstallBeginTimestampSeconds());
        SharedPreUtil.putBoolean(context, SP_KEY_IS_INSTANT, info.isGooglePlayInstantParam());
        FNContext.getInstance().InstallReferrer = info.getInstallReferrer();
    }

    private synchronized void restoreCache() {
        Context context = FNContext.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        // The fetched flag is read first; if no earlier run stored a result, the cache stays empty
        // and the flags keep their defaults.
        hasFetched = SharedPreUtil.getBoolean(context, SP_KEY_REFERRER_FETCHED, false);
        if (!hasFetched) {
            return;
        }

        // Missing values fall back to an empty referrer, zero timestamps and false, matching what
        // ReferrerInfo would hold for an empty result.
        cachedReferrerInfo = new ReferrerInfo(
                SharedPreUtil.getString(context, SP_KEY_INSTALL_REFERRER, ""),
                SharedPreUtil.getLong(context, SP_KEY_CLICK_TS, 0L),
                SharedPreUtil.getLong(context, SP_KEY_INSTALL_TS, 0L),
                SharedPreUtil.getBoolean(context, SP_KEY_IS_INSTANT, false));
        FNContext.getInstance().InstallReferrer = cachedReferrerInfo.getInstallReferrer();
    }

    private void notifySuccess(ReferrerInfo info) {
        List<Callback> callbackList;
        synchronized (this) {
            // Setting hasFetched here as well covers the cached path, where cacheReferrerInfo was
            // not called in this run.
            hasFetched = true;
            isFetching = false;
            // The list is copied and cleared under the lock, and callbacks are posted outside it,
            // so a callback that starts a new fetch queues it for a later round rather than this
            // one.
            callbackList = new ArrayList<Callback>(pendingCallbackList);
            pendingCallbackList.clear();
        }

        for (Callback callback : callbackList) {
            postSuccess(callback, info);
        }
    }

    private void notifyError(int errorCode, String errorMessageStr) {
        // Releasing first frees the connection on every error path, including ones raised before
        // handleReferrerDetails runs.
        releaseClient();
        List<Callback> callbackList;
        synchronized (this) {
            // hasFetched is left as it was, so after an error a restored or earlier result still
            // serves the getters.
            isFetching = false;
            callbackList = new ArrayList<Callback>(pendingCallbackList);
            pendingCallbackList.clear();
        }

        // Callbacks never get an empty message; a null or "" text becomes "unknown error".
        String errorMessage = TextUtils.isEmpty(errorMessageStr) ? "unknown error" : errorMessageStr;
        FNLog.w(TAG, "notifyError code:" + errorCode + " msg:" + errorMessage);
        for (Callback callback : callbackList) {
            postError(callback, errorCode, errorMessage);
        }
    }

    private synchronized void releaseClient() {
        if (installReferrerClient != null) {
            installReferrerClient.endConnection();
            installReferrerClient = null;
        }
    }

    /**
     * Get cached referrer details.
     */
    public synchronized ReferrerInfo getCachedReferrerInfo() {
        return cachedReferrerInfo;
    }

    /**
     * Get Play Install Referrer raw string.
     */
    public synchronized String getInstallReferrer() {
        ReferrerInfo info = cachedReferrerInfo;
        return info == null ? null : info.getInstallReferrer();
    }

    /**
     * Get parsed install referrer parameters.
     */
    public synchronized Map<String, String> getInstallReferrerParams() {
        ReferrerInfo info = cachedReferrerInfo;
        // An empty map, not null, when nothing is cached, so callers can look up keys without a
        // null check.
        return info == null ? Collections.<String, String>emptyMap() : info.getInstallReferrerParams();
    }

    /**
     * Get a single install referrer parameter by key.
     */
    public synchronized String getReferrerParam(String key) {
        Map<String, String> params = getInstallReferrerParams();
        // Returns null both when nothing is cached and when the key is absent.
        return params.isEmpty() ? null : params.get(key);
    }

    /**
     * Get referrer utm_source parameter.
     */
    public synchronized String getUtmSource() {
        return getReferrerParam("utm_source");
    }

    /**
     * Get referrer utm_medium parameter.
     */
    public synchronized String getUtmMedium() {
        return getReferrerParam("utm_medium");
    }

    /**
     * Get referrer utm_campaign parameter.
     */
    public synchronized String getUtmCampaign() {
        return getReferrerParam("utm_campaign");
    }

    /**
     * Get referrer utm_term parameter.
     */
    public synchronized String getUtmTerm() {
        return getReferrerParam("utm_term");
    }

    /**
     * Get referrer utm_content parameter.
     */
    public synchronized String getUtmContent() {
        return getReferrerParam("utm_content");
    }

    /**
     * Get referrer gclid parameter.
     */
    public synchronized String getGclid() {
        return getReferrerParam("gclid");
    }

    /**
     * Get cached install referrer details as JSON.
     */
    public synchronized JSONObject getInstallReferrerJson() {
        // Returns an empty object rather than null before any result exists.
        ReferrerInfo info = getCachedReferrerInfo();
        return info == null ? new JSONObject() : info.toJson();
    }

    /**
     * Whether install referrer has fetched.
     */
    public synchronized boolean hasFetched() {
        return hasFetched;
    }

    static Map<String, String> parseInstallReferrer(String installReferrer) {
        if (TextUtils.isEmpty(installReferrer)) {
            return Collections.emptyMap();
        }

        try {
            // Prefixing a dummy scheme and host turns the raw referrer into a URI query so Uri's
            // parser can split it. For example, "utm_source=google&utm_medium=cpc" gives
            // {utm_source=google, utm_medium=cpc} in that order. A repeated key keeps only its
            // first value, because getQueryParameter returns the first match.
            Uri uri = Uri.parse("f9://referrer?" + installReferrer);
            List<String> keys = new ArrayList<String>(uri.getQueryParameterNames());
            if (keys.isEmpty()) {
                return Collections.emptyMap();
            }

            // LinkedHashMap keeps the keys in the order they appear in the referrer string.
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (String key : keys) {
                params.put(key, uri.getQueryParameter(key));
            }
            return params;
        } catch (Throwable e) {
            FNLog.w(TAG, "parseInstallReferrer error:" + e.getMessage());
            return Collections.emptyMap();
        }
    }

    private void postSuccess(final Callback callback, final ReferrerInfo info) {
        // Callbacks always run on the handler FNContext supplies as its UI thread handler, never
        // on the thread that delivered the result.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(info);
            }
        });
    }

    private void postError(final Callback callback, final int errorCode, final String errorMessage) {
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    public interface Callback {
        void onSuccess(ReferrerInfo info);

        void onError(int errorCode, String errorMessage);
    }

    /**
     * Immutable snapshot of one referrer result; the parameter getters parse the raw string again
     * on every call instead of storing a map.
     */
    public static class ReferrerInfo {
        private final String installReferrer;
        private final long referrerClickTimestampSeconds;
        private final long installBeginTimestampSeconds;
        private final boolean googlePlayInstantParam;

        public ReferrerInfo(String installReferrer,
                            long referrerClickTimestampSeconds,
                            long installBeginTimestampSeconds,
                            boolean googlePlayInstantParam) {
            // Null is stored as "", so parsing, persisting and JSON output never handle a null
            // referrer.
            this.installReferrer = installReferrer == null ? "" : installReferrer;
            this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
            this.installBeginTimestampSeconds = installBeginTimestampSeconds;
            this.googlePlayInstantParam = googlePlayInstantParam;
        }

        public String getInstallReferrer() {
            return installReferrer;
        }

        public long getReferrerClickTimestampSeconds() {
            return referrerClickTimestampSeconds;
        }

        public long getInstallBeginTimestampSeconds() {
            return installBeginTimestampSeconds;
        }

        public boolean isGooglePlayInstantParam() {
            return googlePlayInstantParam;
        }

        /**
         * Parse install referrer query parameters.
         * Example: utm_source=xxx&utm_medium=yyy&gclid=zzz
         */
        public Map<String, String> getInstallReferrerParams() {
            return InstallReferrerManager.parseInstallReferrer(installReferrer);
        }

        public String getUtmSource() {
            return getInstallReferrerParams().get("utm_source");
        }

        public String getUtmMedium() {
            return getInstallReferrerParams().get("utm_medium");
        }

        public String getUtmCampaign() {
            return getInstallReferrerParams().get("utm_campaign");
        }

        public String getUtmTerm() {
            return getInstallReferrerParams().get("utm_term");
        }

        public String getUtmContent() {
            return getInstallReferrerParams().get("utm_content");
        }

        public String getGclid() {
            return getInstallReferrerParams().get("gclid");
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // org.json's put removes the key when the value is null, so a utm field or gclid
                // missing from the referrer is left out of the JSON rather than written as null.
                json.put("installReferrer", installReferrer);
                json.put("referrerClickTimestampSeconds", referrerClickTimestampSeconds);
                json.put("installBeginTimestampSeconds", installBeginTimestampSeconds);
                json.put("googlePlayInstantParam", googlePlayInstantParam);
                // Besides the raw string, the full parsed map is nested under "params", and the
                // common keys are also copied to the top level.
                json.put("params", new JSONObject(getInstallReferrerParams()));
                json.put("utm_source", getUtmSource());
                json.put("utm_medium", getUtmMedium());
                json.put("utm_campaign", getUtmCampaign());
                json.put("utm_term", getUtmTerm());
                json.put("utm_content", getUtmContent());
                json.put("gclid", getGclid());
            } catch (Throwable e) {
                FNLog.w(TAG, "ReferrerInfo toJson error:" + e.getMessage());
            }
            return json;
        }

        @Override
        public String toString() {
            return "ReferrerInfo{" +
                    "installReferrer='" + installReferrer + '\'' +
                    ", referrerClickTimestampSeconds=" + referrerClickTimestampSeconds +
                    ", installBeginTimestampSeconds=" + installBeginTimestampSeconds +
                    ", googlePlayInstantParam=" + googlePlayInstantParam +
                    '}';
        }
    }
}
