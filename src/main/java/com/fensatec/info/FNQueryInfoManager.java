/*
 * Dispatches info queries to local lookups, server requests or a pluggable controller, and answers
 * through each request's IFNQueryInfoCallback. queryInfo posts the work to the UI thread, checks
 * params, callback, activity and type in that order, then switches on QueryParams.QueryType to
 * pick one handler. Local handlers read FNUserinfo or FNContext and answer at once. Offer and
 * message-check handlers send a request through FNMissions and answer in its callback. Friends,
 * share and invite queries go to the controller set by registerController, or fail with 400 when
 * none is set.
 */
package com.fensatec.info;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;
import com.fensatec.user.FNUserinfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FNQueryInfoManager {
    private static final String TAG = "FNQueryInfoManager";
    /**
     * The field is volatile and the null check is repeated inside the lock, so concurrent first
     * calls create one instance and readers see it fully built.
     */
    private static volatile FNQueryInfoManager mInstance = null;
    /**
     * Static and shared by every caller; it stays null until registerController runs.
     */
    private static IFNQueryInfoController mController = null;

    public static FNQueryInfoManager getInstance() {
        if (mInstance == null) {
            synchronized (FNQueryInfoManager.class) {
                if (mInstance == null) {
                    mInstance = new FNQueryInfoManager();
                }
            }
        }
        return mInstance;
    }

    private FNQueryInfoManager() {
    }

    public void queryInfo(final Activity activity, final QueryParams params) {
        FNLog.d(TAG, "queryInfo >> activity:" + activity + " queryParams:" + params);
        // All checks and handlers run inside this posted task. So queryInfo returns before any
        // callback fires, and local lookups answer on the UI thread.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {

            public void run() {

                // A null params or a null callback produces no answer, only a log line, because
                // there is nothing to call back.
                if (params == null) {
                    FNLog.e(TAG, "queryInfo: params is null");
                } else {
                    IFNQueryInfoCallback callback = params.getCallback();
                    if (callback == null) {
                        FNLog.e(TAG, "queryInfo: callback is null");
                    } else if (activity == null) {
                        FNLog.e(TAG, "queryInfo: activity is null");
                        // From here on, every failure is reported to the callback; -1 is used only
                        // for a missing activity.
                        callback.onError(-1, "activity is null");
                    } else if (params.getType() == null) {
                        // A request built without a type is answered as an unsupported one.
                        callback.onError(400, "Unsupported operation type: null");
                    } else {
                        // Each case calls the singleton's handler; only the friends, share and
                        // invite handlers take the activity.
                        switch (params.getType()) {
                            case GET_FB_FRIENDS:
                                FNQueryInfoManager.getInstance().getFbFriends(activity, params);
                                break;
                            case GET_ZONE_REGION:
                                FNQueryInfoManager.getInstance().getZoneRegion(params);
                                break;
                            case GET_GOOGLE_DMA:
                                FNQueryInfoManager.getInstance().getGoogleDMA(params);
                                break;
                            case CHECK_MSG_CONTENT:
                                FNQueryInfoManager.getInstance().checkMsgContent(params);
                                break;
                            case GET_PUSH_INFO:
                                FNQueryInfoManager.getInstance().getPushInfo(params);
                                break;
                            case AD_SOURCE_NAME:
                                FNQueryInfoManager.getInstance().getAdSourceName(params);
                                break;
                            case GET_SHARE_INFO:
                                FNQueryInfoManager.getInstance().getShareInfo(activity, params);
                                break;
                            case QUERY_INVITE_INFO:
                                FNQueryInfoManager.getInstance().queryInviteInfo(activity, params);
                                break;
                            case GET_DEEPLINK_QUERY:
                                FNQueryInfoManager.getInstance().getDeepLinkQuery(params);
                                break;
                            case OFFER_INFO:
                                FNQueryInfoManager.getInstance().getOfferInfo(params);
                                break;
                            case BEST_OFFER:
                                FNQueryInfoManager.getInstance().getBestOffer(params);
                                break;
                            case OFFER_TEMPLATES:
                                FNQueryInfoManager.getInstance().getOfferTemplates(params);
                                break;
                            // Reached only by a QueryType constant that has no case here; it
                            // answers 400, the same as a null type.
                            default:
                                callback.onError(400, "Unsupported operation type: " + params.getType());
                                FNLog.e(TAG, "queryInfo: params is null");
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Delegates to the registered controller, which then owns the callback. Without a controller
     * the caller gets 400 with the type name, for example "Unsupported operation type:
     * GET_FB_FRIENDS".
     */
    public void getFbFriends(Activity activity, QueryParams queryParams) {
        if (mController != null) {
            mController.getFbFriends(activity, queryParams);
        } else {
            IFNQueryInfoCallback callback = queryParams.getCallback();
            if (callback != null) {
                callback.onError(400, "Unsupported operation type: " + queryParams.getType());
            }
        }
    }

    /**
     * Answers with the zone region when it is zero or more. A negative value or any thrown error
     * falls through to onError(401).
     */
    public void getZoneRegion(QueryParams params) {
        if (params != null) {
            final IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                try {
                    int zoneRegion = FNUserinfo.getInstance().getZoneRegion();
                    if (zoneRegion >= 0) {
                        callback.onSuccess(Integer.valueOf(zoneRegion));
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                callback.onError(401, "getZoneRegion Error");
            }
        }
    }

    public void getGoogleDMA(QueryParams params) {
        if (params != null) {
            final IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                try {
                    // A null or empty DMA string counts as failure and ends in onError(401), the
                    // same as a thrown error.
                    String googleDMA = FNUserinfo.getInstance().getGoogleDMA();
                    if (!TextUtils.isEmpty(googleDMA)) {
                        ((IFNQueryInfoCallback<String>) params.getCallback()).onSuccess(googleDMA);
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                callback.onError(401, "getGoogleDMA Error");
            }
        }
    }

    /**
     * Sends the content for checking under the extra param scene, which defaults to "2" when
     * absent or empty. On success the original content is echoed back.
     */
    public void checkMsgContent(QueryParams params) {
        if (params != null) {
            final IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                try {
                    Map<String, String> extraParams = params.getExtraParams();
                    String scene = extraParams.get("scene");
                    String msgScene = TextUtils.isEmpty(scene) ? "2" : scene;
                    final String content = extraParams.get("content");
                    FNMissions.addMsgCheckMission(msgScene, content, new FNResponseHandler() {
                        public void onResponse(boolean success, String response) throws JSONException {
                            String str;
                            if (success) {
                                JSONObject json = new JSONObject(response);
                                // Only ret equal to 0 counts as passed. A missing ret reads as -1,
                                // so such a response fails with its msg, or with "response error
                                // msg" if msg is also absent.
                                if (json.optInt("ret", -1) == 0) {
                                    callback.onSuccess(content);
                                    return;
                                } else {
                                    str = json.optString("msg", "response error msg");
                                }
                            } else {
                                str = "response fail";
                            }
                            // A rejected check and a failed request both end in code 402.
                            callback.onError(402, str);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    callback.onError(401, "checkMsgContent Error");
                }
            }
        }
    }

    /**
     * Passes the stored push info through unchecked, so a null value reaches onSuccess as null.
     */
    public void getPushInfo(QueryParams params) {
        if (params != null) {
            IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                callback.onSuccess(FNContext.getInstance().getPushInfo());
            }
        }
    }

    public void getAdSourceName(QueryParams params) {
        if (params != null) {
            IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                callback.onSuccess(FNContext.getInstance().getAdSourceName());
            }
        }
    }

    /**
     * Same controller-or-400 rule as getFbFriends.
     */
    public void getShareInfo(Activity activity, QueryParams queryParams) {
        if (mController != null) {
            mController.getShareInfo(activity, queryParams);
        } else {
            IFNQueryInfoCallback callback = queryParams.getCallback();
            if (callback != null) {
                callback.onError(400, "Unsupported operation type: " + queryParams.getType());
            }
        }
    }

    /**
     * Same controller-or-400 rule as getFbFriends.
     */
    public void queryInviteInfo(Activity activity, QueryParams queryParams) {
        if (mController != null) {
            mController.queryInviteInfo(activity, queryParams);
        } else {
            IFNQueryInfoCallback callback = queryParams.getCallback();
            if (callback != null) {
                callback.onError(400, "Unsupported operation type: " + queryParams.getType());
            }
        }
    }

    /**
     * Returns FNContext's deeplink query, which LinkHelp.receiveIntent sets from each non-empty
     * link query.
     */
    public void getDeepLinkQuery(QueryParams params) {
        if (params != null) {
            final IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                callback.onSuccess(FNContext.getInstance().getDeeplinkQuery());
            }
        }
    }

    /**
     * Private, so it is reached only through queryInfo. It sends no parameters and returns the
     * whole response JSON as a string.
     */
    private void getOfferInfo(QueryParams params) {
        if (params != null) {
            final IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                FNMissions.addMission(ConfigHelp.getSdkBaseUrl() + "/pay/offer/v1/user/available", null, new IMissionCallback() {

                    @Override
                    public void onSuccess(String path, JSONObject msg) {
                        callback.onSuccess(msg.toString());
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        callback.onError(code, msg);
                    }
                });
            }
        }
    }

    private void getBestOffer(QueryParams params) {
        if (params != null) {
            final IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                String sdkBaseUrl = ConfigHelp.getSdkBaseUrl();
                String url = sdkBaseUrl + "/pay/offer/v1/products/best";
                // The builder's extra params are sent as the request parameters unchanged.
                Map extraParams = params.getExtraParams();
                FNLog.d(TAG, "getBestOffer >> extraParams:" + extraParams);
                FNMissions.addMission(url, extraParams, new IMissionCallback() {

                    @Override
                    public void onSuccess(String path, JSONObject msg) {
                        // Success needs a non-empty results field, whose string form is returned;
                        // a null response, a missing field or an empty one is reported as -1.
                        if (msg == null || !msg.has("results") || TextUtils.isEmpty(msg.optString("results"))) {
                            callback.onError(-1, "response error");
                        } else {
                            callback.onSuccess(msg.optString("results"));
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        callback.onError(code, msg);
                    }
                });
            }
        }
    }

    private void getOfferTemplates(QueryParams params) {
        if (params != null) {
            final IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                String sdkBaseUrl = ConfigHelp.getSdkBaseUrl();
                String url = sdkBaseUrl + "/pay/offer/v1/app/templates";
                Map extraParams = params.getExtraParams();
                FNLog.d(TAG, "getOfferTemplates >> extraParams:" + extraParams);
                FNMissions.addMission(url, extraParams, new IMissionCallback() {

                    @Override
                    public void onSuccess(String path, JSONObject msg) {
                        // Same check as getBestOffer, applied to the templates field.
                        if (msg == null || !msg.has("templates") || TextUtils.isEmpty(msg.optString("templates"))) {
                            callback.onError(-1, "response error");
                        } else {
                            callback.onSuccess(msg.optString("templates"));
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        callback.onError(code, msg);
                    }
                });
            }
        }
    }

    /**
     * Replaces any earlier controller. The field is static, so the new controller applies to every
     * later query.
     */
    public void registerController(IFNQueryInfoController controller) {
        mController = controller;
    }

}
