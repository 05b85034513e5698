/*
 * Connects the app to the Adjust SDK. A lazily created singleton sets Adjust up once from the
 * activity's app token, registers listeners that only log results, and joins the activity's
 * lifecycle so pauses, resumes and deep-link URIs reach Adjust. The static sendTrackEvent builds
 * each event from the token mapping handed to init, so init must have run with a non-null map
 * first, or the lookup throws NullPointerException. When requested, the Google advertising id is
 * read asynchronously and cached in a static field that getGoogleAdId exposes.
 */
package com.obdaren.lib.adjust;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.obdaren.iab.PurchaseService;
import com.obdaren.iab.util.Purchase;
import com.obdaren.iab.util.SkuDetails;
import com.obdaren.nativeutil.BaseEntryActivity;
import com.obdaren.nativeutil.ILifecycleObserver;
import com.obdaren.nativeutil.LifecycleObserverAdapter;

import java.util.Map;

public class AdjustPlugin extends LifecycleObserverAdapter implements ILifecycleObserver {
    private static final String TAG = "AdjustPlugin";
    /**
     * Set from the Adjust callback once the id is read; it stays null until then or if init never
     * requested it.
     */
    private static String googleAdId;
    /**
     * Keeps the SDK configuration and listener setup to a single run per instance.
     */
    private boolean isInitialized = false;

    private AdjustPlugin() {
    }

    // skuId -> adjust event token
    private static Map<String, String> skuEventTokenMapping;

    private static AdjustPlugin instance;

    /**
     * Creates the instance on first use; the check repeated inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static AdjustPlugin getInstance() {
        if (instance == null) {
            synchronized (AdjustPlugin.class) {
                if (instance == null) {
                    instance = new AdjustPlugin();
                }
            }
        }

        return instance;
    }

    public static String getGoogleAdId() {
        // Gives an empty string instead of null while the asynchronous read is pending or was
        // never asked for.
        return googleAdId == null ? "" : googleAdId;
    }

    public static void sendTrackEvent(String eventName, String eventParams, float currency, String params) {
        Log.i(TAG, "sendTrackEvent ===> " + eventName + ":" + eventParams);

        AdjustEvent adjustEvent = null;
        // The event name doubles as the lookup key, so callers pass a sku id here to get its
        // mapped token.
        String eventToken = skuEventTokenMapping.get(eventName);
        // A token of only spaces counts as missing, so the raw event name is then sent as the
        // token.
        if (eventToken == null || eventToken.trim().length() <= 0) {
            // in case of no eventToken for this sku, use eventName as eventToken
            adjustEvent = new AdjustEvent(eventName);
        } else {
            adjustEvent = new AdjustEvent(eventToken);
        }

        // Revenue is attached only for a positive amount, with params as the currency code: 0.99f
        // with "USD" sets revenue 0.99 USD, while 0.0f sends a plain event without the raw "json"
        // parameter.
        if (currency > 0.0f) {
            adjustEvent.setRevenue(currency, params);
            adjustEvent.addCallbackParameter("json", eventParams);
        }

        String[] fieldArr = null;
        if (eventParams != null && eventParams.trim().length() > 0) {
            // Only pairs that split into exactly two parts are kept: "sku=gold&flag&a=b=c&k=" adds
            // only sku -> gold, because "flag" and "k=" yield one part and "a=b=c" yields three.
            fieldArr = eventParams.split("&");
            for (int i = 0; i < fieldArr.length; i++) {
                String[] item = fieldArr[i].split("=");
                if (item.length == 2) {
                    String k = item[0];
                    String v = item[1];
                    Log.i(TAG, "    " + k + " -> " + v);
                    adjustEvent.addPartnerParameter(k, v);
                    adjustEvent.addCallbackParameter(k, v);
                }
            }
        }

        // add params evt_name into event
        adjustEvent.addPartnerParameter("evt_name", eventName);
        // The event name is always attached, even when a mapped token replaced it, so the name can
        // still be told apart downstream.
        adjustEvent.addCallbackParameter("evt_name", eventName);

        Adjust.trackEvent(adjustEvent);
    }

    public void init(BaseEntryActivity activity, boolean reqGoogleAdId, Map<String, String> skuEventTokenMapping) {
        // This static field is replaced on every call, even when the activity is null or Adjust
        // was already configured.
        this.skuEventTokenMapping = skuEventTokenMapping;

        if (activity != null && !this.isInitialized) {
            this.isInitialized = true;

            String appToken = activity.getString(R.string.adjust_app_token);
            // The environment is fixed to production for every build.
            AdjustConfig config = new AdjustConfig(activity.getApplication(), appToken, "production");
            config.setLogLevel(LogLevel.INFO);

            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    android.util.Log.d(TAG, "AdjustAttribution:" + attribution.toString());
                }
            });

            config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
                @Override
                public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccess) {
                    android.util.Log.d(TAG, "AdjustEventSuccess:" + eventSuccess.toString());
                }
            });

            config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
                @Override
                public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailure) {
                    android.util.Log.d(TAG, "AdjustEventFailure:" + eventFailure.toString());
                }
            });

            config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                @Override
                public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccess) {
                    android.util.Log.d(TAG, "AdjustSessionSuccess:" + sessionSuccess.toString());
                }
            });

            config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                @Override
                public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailure) {
                    android.util.Log.d(TAG, "AdjustSessionFailure:" + sessionFailure.toString());
                }
            });

            // Starts the SDK with this configuration; the listeners above must be set before this
            // call to take effect.
            Adjust.onCreate(config);
            PurchaseService.getInstance().addIabCallback(new PurchaseService.IabCallback() {
                @Override
                public void onPurchaseSucc(Purchase purchase, SkuDetails skuDetail) {
                }
            });

            android.util.Log.d(TAG, "adjust init");
        }

        if (activity != null) {
            // Registering here routes the activity's lifecycle callbacks to the overrides below.
            activity.addObserver(this);
        }

        if (reqGoogleAdId && activity != null) {
            // The id arrives later on a callback, so getGoogleAdId may return empty right after
            // init.
            Adjust.getGoogleAdId(activity, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String googleAdId) {
                    AdjustPlugin.googleAdId = googleAdId;
                }
            });
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Passes the launching intent's data URI to Adjust so a deep link that started the app is
        // attributed; onNewIntent covers links that arrive while it runs.
        Intent intent = activity.getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Adjust.appWillOpenUrl(uri);
            }
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Adjust.appWillOpenUrl(uri);
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Adjust measures session length from these pause and resume calls, so both must be
        // forwarded.
        Adjust.onPause();
    }

    @Override
    public void onResume(Activity activity) {
        Adjust.onResume();
    }
}
