/*
 * Connects the Tapjoy offerwall SDK to a Cocos2d-x JavaScript game and relays the SDK's events
 * back to script code. init stores the placement name and connects with a user ID. A successful
 * connect calls loadOfferWall, which creates the placement once and requests its content. The
 * placement listener turns SDK events into JavaScript custom events through callback, which runs a
 * script on the GL thread once the activity is resumed. The static fields are shared by all calls,
 * so init must run before any connect callback can reach loadOfferWall, or the placement is
 * requested with a null name.
 */
package com.obdaren.lib.tapjoy;

import android.app.Activity;
import android.util.Log;

import com.obdaren.nativeutil.BaseEntryActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class TapjoyActivity {
    public static final String EVT_TAPJOY_CONTENT_DISMISS = "EVT_TAPJOY_CONTENT_DISMISS";
    public static final String EVT_TAPJOY_CONTENT_ON_SHOW = "EVT_TAPJOY_CONTENT_ON_SHOW";
    public static final String EVT_TAPJOY_CONTENT_READY = "EVT_TAPJOY_CONTENT_READY";
    public static final String EVT_TAPJOY_CURRENCY_BALANCE = "EVT_TAPJOY_CURRENCY_BALANCE";
    public static final String EVT_TAPJOY_REWARD_REQUEST = "EVT_TAPJOY_REWARD_REQUEST";
    private static final String TAG = "Tapjoy";
    private static Activity activity;
    private static TJPlacement offerwallPlacement;
    private static String placementName;

    /**
     * Only the first activity is kept, and later calls are ignored. init's fallback to the entry
     * activity context applies only when this was never called.
     */
    public static void setAct(Activity activity2) {
        if (activity == null) {
            activity = activity2;
        }
    }

    public static void init(String userID, String pName) {
        if (activity == null) {
            activity = (BaseEntryActivity) BaseEntryActivity.getContext();
        }
        Log.d(TAG, "init userID..." + userID);
        Log.d(TAG, "init pName..." + pName);
        // Stored before connecting because loadOfferWall reads it from the connect-success
        // callback.
        placementName = pName;
        connectToTapjoy(userID);
    }

    public static void showOfferWall() {
        TJPlacement tJPlacement = offerwallPlacement;
        // Returns without any event when the placement is missing or not loaded. Callers learn
        // readiness from EVT_TAPJOY_CONTENT_READY instead.
        if (tJPlacement == null || !tJPlacement.isContentReady()) {
            return;
        }
        offerwallPlacement.showContent();
    }

    private static void connectToTapjoy(String userID) {
        // Enables SDK logging and tags the session with the given user ID. The SDK key comes from
        // the tapjoy_sdk_key string resource.
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
        connectFlags.put("TJC_OPTION_USER_ID", userID);
        String sdk_key = activity.getResources().getString(R.string.tapjoy_sdk_key);
        Tapjoy.connect(activity, sdk_key, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Log.d(TapjoyActivity.TAG, "onConnectSuccess...");
                TapjoyActivity.loadOfferWall();
            }

            @Override
            public void onConnectFailure() {
                // A failure is only logged: script code gets no event, and nothing here retries
                // the connection.
                Log.e(TapjoyActivity.TAG, "onConnectFailure...");
            }
        });
        // Consent is set as soon as connect is called, not inside its callbacks.
        Tapjoy.setUserConsent("1");
    }

    /**
     * The first call creates the placement and requests content. Later calls reuse it, either
     * re-emitting the ready event or requesting again.
     */
    public static void loadOfferWall() {
        if (offerwallPlacement == null) {
            Log.d(TAG, "loadOfferWall placementName..." + placementName);
            offerwallPlacement = Tapjoy.getPlacement(placementName, new TJPlacementListener() {
                @Override
                public void onRequestSuccess(TJPlacement placement) {
                    Log.d(TapjoyActivity.TAG, "onRequestSuccess for placement " + placement.getName());
                }

                @Override
                public void onRequestFailure(TJPlacement placement, TJError error) {
                    Log.d(TapjoyActivity.TAG, "onRequestFailure for placement " + placement.getName());
                }

                @Override
                public void onContentReady(TJPlacement placement) {
                    Log.d(TapjoyActivity.TAG, "onContentReady for placement " + placement.getName());
                    TapjoyActivity.callback(TapjoyActivity.EVT_TAPJOY_CONTENT_READY, null);
                }

                @Override
                public void onContentShow(TJPlacement placement) {
                    Log.d(TapjoyActivity.TAG, "onContentShow for placement " + placement.getName());
                    TapjoyActivity.callback(TapjoyActivity.EVT_TAPJOY_CONTENT_ON_SHOW, null);
                }

                @Override
                public void onContentDismiss(TJPlacement placement) {
                    Log.d(TapjoyActivity.TAG, "onContentDismiss for placement " + placement.getName());
                    TapjoyActivity.callback(TapjoyActivity.EVT_TAPJOY_CONTENT_DISMISS, null);
                    // Requests fresh content right after dismissal, so the ready event fires again
                    // and the next show has content.
                    placement.requestContent();
                }

                @Override
                public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                    Log.d(TapjoyActivity.TAG, "onPurchaseRequest for placement " + placement.getName());
                }

                @Override
                public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                    Log.d(TapjoyActivity.TAG, "onRewardRequest for placement " + placement.getName());
                    // The item ID and quantity are not forwarded; script code receives an empty
                    // object.
                    TapjoyActivity.callback(TapjoyActivity.EVT_TAPJOY_REWARD_REQUEST, null);
                }
            });
            offerwallPlacement.requestContent();
            return;
        }
        Log.d(TAG, "offer wall placement exist.............");
        if (offerwallPlacement.isContentReady()) {
            callback("EVT_TAPJOY_CONTENT_READY", null);
        } else {
            offerwallPlacement.requestContent();
        }
    }

    /**
     * Builds a JSON object from param and skips entries that putOpt rejects. A null or empty param
     * becomes "{}". The object is URL-encoded and decoded again in script, so quotes cannot break
     * the string literal. For example, {"a":"b c"} is embedded as %7B%22a%22%3A%22b%20c%22%7D.
     */
    public static void callback(String event, Map<String, Object> param) {
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        StringBuilder builder = new StringBuilder();
        JSONObject data = new JSONObject();
        if (param != null && !param.isEmpty()) {
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                try {
                    data.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }
        try {
            // decodeURIComponent does not turn '+' back into a space
            builder.append("cc.eventManager.dispatchCustomEvent(\"").append(event).append("\", JSON.parse(decodeURIComponent(\"").append(URLEncoder.encode(data.toString(), "utf-8").replace("+", "%20")).append("\")));");
        } catch (UnsupportedEncodingException e2) {
            Log.e(TAG, e2.getMessage(), e2);
        }
        final String script = builder.toString();
        // Without an entry activity context, the event is dropped silently.
        if (act != null) {
            // Evaluation waits until the activity is resumed, then moves to the GL thread where
            // the Cocos2d-x script engine runs. The inner runnable looks up the context again
            // rather than reusing act.
            act.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    ((BaseEntryActivity) BaseEntryActivity.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Cocos2dxJavascriptJavaBridge.evalString(script);
                            } catch (Exception e) {
                                // Script errors are logged and not rethrown, so a failing handler
                                // cannot crash the GL thread.
                                Log.e(TapjoyActivity.TAG, "Cocos2dxJavascriptJavaBridge evalString fail", e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The host activity must forward its start and stop so the SDK can track sessions.
     */
    public static void onStart(Activity activity2) {
        Tapjoy.onActivityStart(activity2);
    }

    public static void onStop(Activity activity2) {
        Tapjoy.onActivityStop(activity2);
    }
}
