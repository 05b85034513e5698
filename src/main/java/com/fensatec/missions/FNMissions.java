/*
 * Queues HTTP calls to the SDK's backend as mission objects on one shared deque that a single
 * runner drains, and turns each reply into SDK state changes or caller callbacks. Each add or
 * report method wraps an anonymous SendHttpRequestMission, pushes it onto the head or the tail of
 * the deque, and then calls runRunner, which starts the runner only the first time. When a mission
 * runs, perform builds the common parameter map, lets the subclass add or overwrite entries, posts
 * the map with a retry count and routes the reply to onResult. Static flags coordinate the
 * account-init request, the login result and the session-id sync, so several methods read and
 * write the same class-level state.
 */
package com.fensatec.missions;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fensatec.FNAdjustInfo;
import com.fensatec.FNContext;
import com.fensatec.FNOnlineTimer;
import com.fensatec.FNSdk;
import com.fensatec.IFNHandler;
import com.fensatec.analysis.FNActInfo;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.callback.data.FNAdjustData;
import com.fensatec.common.data.LocaleUtil;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.net.okhttp.Callback;
import com.fensatec.common.net.okhttp.OkHttpUtil;
import com.fensatec.common.runtime.AppInstall;
import com.fensatec.common.runtime.HarmonyOs;
import com.fensatec.common.runtime.InputMethod;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.conf.GameConf;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.net.NetUtil;
import com.fensatec.net.ProbeManager;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResp;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.FNRfm;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ShareHelp;
import com.fensatec.util.TimeZoneUtil;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.fensatec.util.device_id.FNDeviceInfo;
import com.fensatec.util.device_id.oaid.OaidV2Helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and static methods. The queue and runner below are created when the
 * class is initialised and are shared by every mission, so every add method in the process feeds
 * the same deque.
 */
public class FNMissions {
    private static final String TAG = "FNMissions";
    /**
     * Unbounded deque shared with the runner. Methods that use addFirst or offerFirst put their
     * mission ahead of everything already waiting, while addLast appends it behind. A mission's
     * place therefore depends on which end it was added to and on what else is queued at that
     * moment.
     */
    static BlockingDeque<IMission> queue = new LinkedBlockingDeque<>();
    /**
     * Built once around this same deque instance, so whatever is pushed onto queue is what this
     * runner sees. runRunner starts it lazily.
     */
    static FNMissionRunner runner = new FNMissionRunner(queue);
    /**
     * Push token sent as xg_token by several missions. It is read inside onPrepareParam, that is,
     * when the mission runs. A value assigned after a mission is queued but before it is performed
     * is therefore still sent.
     */
    public static String xgToken;
    static boolean isRunnerExecuted = false;
    /**
     * Set to true only in the account request's success path, after the device info and
     * configuration from the reply are stored. Once it is true, addQueryAccountInfoMission queues
     * no new request and answers callers from the stored token.
     */
    public static boolean isAccountRequestSuccess = false;
    /**
     * True from the moment an account request is queued until its success or failure handling
     * finishes. While it is true, a second account request is not queued.
     */
    private static boolean hasAccountRequestDoing = false;
    /**
     * Session id whose sync is queued or last succeeded, with 0 meaning none. Only
     * markPendingSyncFsid and finishSyncFsid change it, and both hold the class lock while doing
     * so.
     */
    private static long pendingSyncFsid = 0L;

    /**
     * Starts the runner on the first call and does nothing afterwards, so every add method can
     * call it unconditionally right after queuing.
     */
    static void runRunner() {
        if (isRunnerExecuted) {
            return;
        }
        isRunnerExecuted = true;
        runner.start();
    }

    /**
     * Entry point for missions built elsewhere. It puts the mission at the head of the deque,
     * ahead of anything waiting, and then makes sure the runner has been started.
     */
    public static void addToQueue(IMission mission) {
        queue.addFirst(mission);
        runRunner();
    }

    /**
     * Queues a stats report at the head of the deque with the current FnUid and push token. Both
     * are read when the mission runs, not when this method is called, so they reflect the user
     * state at send time.
     */
    public static void addPlayerUIDReportMission() {
        FNLog.d(TAG, "addPlayerUIDReportMission >>");
        queue.addFirst(new SendHttpRequestMission("/stats_sdk_new", 5) {
            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("report_type", "openId");
                params.put("type", "1");
                params.put("sub_type", "3");
                params.put("open_id", FNUserinfo.getInstance().FnUid);
                params.put("xg_token", xgToken);

                // Adds the root, emulator and zone-region flags on top of the base map. Only
                // missions that call this send those three keys.
                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * Process-wide latch: only the first call to addAppLoadTimeReportMission queues a report, and
     * nothing in this class resets the flag.
     */
    private static boolean isDurationReported = false;

    /**
     * duration is sent unchanged as the text of value, so 1530 goes out as "1530". The latch is
     * set before queuing, so a second call only logs and returns, even if the first report later
     * fails to send.
     */
    public static void addAppLoadTimeReportMission(final long duration) {
        FNLog.d(TAG, "addAppLoadTimeReportMission >> duration:" + duration);
        if (isDurationReported) {
            return;
        }
        isDurationReported = true;
        // Appended at the tail, so this report waits behind missions already queued.
        queue.addLast(new SendHttpRequestMission("/stats_sdk_new", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("report_type", "loadtime");
                params.put("type", "15");
                params.put("sub_type", "1");
                params.put("value", String.valueOf(duration));

                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * Merges parameters in layers, each overwriting the one before on equal keys: the base map,
     * then params, then login_type, event_time, is_gs and possibly open_id, and finally every key
     * of json. A key present in both params and json is therefore sent with the json value. json
     * must not be null, because its keys are iterated when the mission runs.
     */
    public static void reportActivityBehavior(final JSONObject json, String url, final Map<String, String> params) {
        FNLog.d(TAG, "reportActivityBehavior >> json:" + json + " uri:" + url + " params:" + params);
        queue.addLast(new SendHttpRequestMission(url, 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                // A null or empty params map adds nothing; the fixed keys below are still sent.
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }

                c_Params.put("login_type", String.valueOf(FNUserinfo.getInstance().LoginType));
                // Seconds since the epoch, taken when the mission runs rather than when it was
                // queued. For example, 1234567 ms becomes "1234".
                c_Params.put("event_time", String.valueOf(new Date().getTime() / 1000));
                c_Params.put("is_gs", FNUserinfo.getRoleinfo().IsGs ? "1" : "0");

                // Without an Openid, the device id is sent as open_id and replaces the FnUid value
                // that the base map put under that key.
                if (TextUtils.isEmpty(FNUserinfo.getInstance().Openid)) {
                    c_Params.put("open_id", FNUserinfo.getInstance().getDeviceId());
                }
                try {
                    // getString turns non-string values into text, so a number 5 is sent as "5". A
                    // JSONException ends the whole loop, and keys after the failing one are not
                    // copied.
                    for (Iterator<String> ite = json.keys(); ite.hasNext(); ) {
                        String key = ite.next();
                        c_Params.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        runRunner();
    }

    /**
     * Queues a sync whose reply, on ret 0, overwrites the five attribution fields in FNAdjustData.
     * Unlike the login path, this reads them with optString, so a field missing from data becomes
     * an empty string instead of failing the parse.
     */
    public static void addSyncAdjustMission() {
        FNLog.d(TAG, "addSyncAdjustMission >>");
        queue.addLast(new SendHttpRequestMission("/app/adjust/sync", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                Context context = FNContext.getInstance().getApplicationContext();
                // hash, fireAdid and idfv are sent as empty strings. gpsAdid comes from the value
                // stored under GpsAdid, or is empty when none has been stored.
                params.put("hash", "");
                params.put("gpsAdid", SharedPreUtil.getString(context, "GpsAdid", ""));
                params.put("fireAdid", "");
                params.put("idfv", "");
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                // super.onResult does nothing here. On a failed post, responseText is the failure
                // message; if that message isn't JSON, the parse throws and only the error is
                // logged.
                super.onResult(isSuccess, responseText);
                try {
                    JSONObject json = new JSONObject(responseText);
                    // optInt returns 0 when ret is missing, so a reply without ret is treated as
                    // success and goes on to read data.
                    if (json.optInt("ret") != 0) {
                        return;
                    }
                    JSONObject dataJson = json.optJSONObject("data");
                    // A reply with ret 0 but no data object leaves the stored attribution fields
                    // untouched.
                    if (dataJson == null) {
                        return;
                    }
                    FNAdjustData.adChannel = dataJson.optString("ad_channel");
                    FNAdjustData.adAccountId = dataJson.optString("ad_account_id");
                    FNAdjustData.adId = dataJson.optString("ad_id");
                    FNAdjustData.creativeId = dataJson.optString("creative_id");
                    FNAdjustData.adMaterialId = dataJson.optString("ad_material_id");
                } catch (JSONException e) {
                    FNLog.e(TAG, "addSyncAdjustMission >> parse_failed:" + e.getMessage());
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Reports play time. duration arrives in milliseconds and is sent as whole seconds.
     */
    public static void addEventReportGameTime(final long duration) {
        FNLog.d(TAG, "addEventReportGameTime >> duration:" + duration);
        queue.addLast(new SendHttpRequestMission("/stats_sdk_new", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                // The division truncates, so 65400 gives 65 and 999 gives 0.
                int durationNew = (int) duration / 1000;
                params.put("report_type", "duration");
                params.put("type", "1");
                params.put("sub_type", "12");
                params.put("value", String.valueOf(durationNew));

                addExtParaMap(params);
                // The online-time broadcast fires when the runner prepares the request, not when
                // this method is called, and before the post. Listeners therefore hear about it
                // whether or not the upload succeeds.
                FNLifecycleBroadcast.getInstance().onReportOnlineTime(durationNew);
            }
        });
        runRunner();
    }

    /**
     * The level is read from the current role when the mission runs, so a level change between
     * queuing and sending is what gets reported.
     */
    public static void addPlayerLevelReportMission() {
        queue.addLast(new SendHttpRequestMission("/stats_sdk_new", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("report_type", "normal");
                params.put("type", "16");
                params.put("sub_type", "1");
                params.put("extra", String.valueOf(FNUserinfo.getRoleinfo().Level));

                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * type is passed through as sub_type. extra and uuid carry the reported-openid and new-device
     * flags as "1" or "0".
     */
    @Deprecated
    public static void addEventReportMission(final String type) {
        queue.addLast(new SendHttpRequestMission("/stats_sdk_new", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("report_type", "analytics");
                params.put("type", "10");
                params.put("extra", FNUserinfo.getInstance().IsReportedOpenid ? "1" : "0");
                params.put("uuid", FNUserinfo.getInstance().IsNewDevice ? "1" : "0");
                params.put("sub_type", type);

                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * vc is sent as video_sence. Only the type and sub_type pair tells this button-show report
     * apart from the play reports below.
     */
    public static void addAdVideoButtonShowReportMission(String vc) {
        queue.addLast(new SendHttpRequestMission("/stats_sdk_new", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("report_type", "normal");
                params.put("video_sence", vc);
                params.put("type", "5");
                params.put("sub_type", "6");
                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * The start and complete reports send the same fields and differ only in sub_type: 4 here, 6
     * in addAdVideoPlayCompleteReportMission. adMoney is sent as decimal text, for example 30 as
     * "30", and key is sent as uuid.
     */
    public static void addAdVideoPlayStartReportMission(String vc, String adUnitId, int adMoney, String key) {
        queue.addLast(new SendHttpRequestMission("/stats_sdk_new", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("report_type", "normal");
                params.put("video_sence", vc);
                params.put("type", "2");
                params.put("sub_type", "4");
                params.put("extra", adUnitId);
                params.put("value", "" + adMoney);
                params.put("uuid", key);
                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * Sends the same fields as the start report, with sub_type 6. The button-show report also uses
     * sub_type 6, so the two are told apart by type: 2 here, 5 there.
     */
    public static void addAdVideoPlayCompleteReportMission(String vc, String adUnitId, int adMoney, String key) {
        queue.addLast(new SendHttpRequestMission("/stats_sdk_new", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("report_type", "normal");
                params.put("video_sence", vc);
                params.put("type", "2");
                params.put("sub_type", "6");
                params.put("extra", adUnitId);
                params.put("value", "" + adMoney);
                params.put("uuid", key);
                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * Copies every key of json into the request and then sets xg_token, which therefore overrides
     * any xg_token inside json. json must not be null.
     */
    public static void addInstantPushMission(final JSONObject json) {
        queue.addLast(new SendHttpRequestMission("/app/push/instant", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                try {
                    for (Iterator<String> ite = json.keys(); ite.hasNext(); ) {
                        String key = ite.next();
                        params.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Written after the json keys, so the field's current value wins.
                params.put("xg_token", xgToken);
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Subscribes a delayed push for the current FnUid. delay and extra go out as decimal text;
     * optype, transParams and image are sent as passed.
     */
    public static void addDelayPushMission(final String tplId, final JSONObject json,
                                           final int extra,
                                           final int delay,
                                           final String optype,
                                           final String transParams,
                                           final String image) {
        queue.addLast(new SendHttpRequestMission("/app/push/delay", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("target", FNUserinfo.getInstance().FnUid);
                params.put("template_id", tplId);
                // A null json is sent as an empty params string; otherwise the whole object is
                // sent as its JSON text.
                if (json == null) {
                    params.put("params", "");
                } else {
                    params.put("params", json.toString());
                }
                params.put("delay", "" + delay);
                params.put("xg_token", xgToken);
                params.put("extra", "" + extra);
                params.put("optype", optype);
                params.put("trans_params", transParams);
                params.put("image", image);
            }

            @Override
            protected void onResult(boolean success, String responseText) {
                // This onResult does not call super. A failed post only logs and returns.
                if (!success) {
                    FNLog.e(TAG, "addDelayPushMission >> 请求异常");
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(responseText);
                    int ret = jObj.getInt("ret");
                    // Any ret other than 0, 2 or -1 falls through the switch without a log line. A
                    // reply without ret makes getInt throw, and the catch swallows it.
                    switch (ret) {
                        case 0:
                            FNLog.i(TAG, "addDelayPushMission >> 订阅成功");
                            break;
                        case 2:
                            FNLog.w(TAG, "addDelayPushMission >> 订阅错误");
                            break;
                        case -1:
                            FNLog.e(TAG, "addDelayPushMission >> 订阅异常");
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * id, nick and language go out as pushUid, nick and lang. lang overwrites the device language
     * that createBaseParaMap put under the same key.
     */
    public static void addPushBindMission(final String id, final String nick, final String language) {
        queue.addLast(new SendHttpRequestMission("/app/push/bind", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {

                Context context = FNContext.getInstance().getApplicationContext();

                params.put("pushUid", id);
                params.put("nick", nick);
                // The push token is read from storage when the mission runs, and is an empty
                // string if none has been saved.
                params.put("push_token", SharedPreUtil.getString(context, "firebase_token", ""));
                params.put("lang", language);
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Skipped unless both FnUid and Token are set, and skipped again when markPendingSyncFsid
     * rejects the id. The reply only updates the pending-id bookkeeping through finishSyncFsid; no
     * caller is notified.
     */
    public static void addSyncFirebaseSessionMission(long fsid) {
        FNLog.d(TAG, "addSyncFirebaseSessionMission >> fsid:" + fsid);
        if (TextUtils.isEmpty(FNUserinfo.getInstance().FnUid) || TextUtils.isEmpty(FNUserinfo.getInstance().Token)) {
            FNLog.w(TAG, "addSyncFirebaseSessionMission >> skip not_login");
            return;
        }
        // For example, with pending 0, a call with 7 is accepted and pending becomes 7. A second
        // call with 7, whether that sync is still in flight or has succeeded, is dropped here,
        // while a call with 8 is accepted and replaces 7.
        if (!markPendingSyncFsid(fsid)) {
            FNLog.d(TAG, "addSyncFirebaseSessionMission >> skip_duplicate fsid:" + fsid);
            return;
        }

        queue.addLast(new SendHttpRequestMission("/app/v1/firebase/sync", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                // The id is sent as decimal text.
                params.put("fsid", String.valueOf(fsid));
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                FNLog.d(TAG, "addSyncFirebaseSessionMission >> isSuccess:" + isSuccess + " responseText:" + responseText);
                // A failed post clears the pending id when it still matches, so the same id can be
                // queued again.
                if (!isSuccess) {
                    FNLog.e(TAG, "addSyncFirebaseSessionMission >> request_fail:" + responseText);
                    finishSyncFsid(fsid, false);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(responseText);
                    // With a default of -1, a reply without ret counts as failure, unlike most
                    // missions in this class, which default to 0.
                    int ret = json.optInt("ret", -1);
                    if (ret != 0) {
                        FNLog.e(TAG, "addSyncFirebaseSessionMission >> sync_fail ret:" + ret + " msg:" + json.optString("msg"));
                        finishSyncFsid(fsid, false);
                        return;
                    }
                    // finishSyncFsid returns false when another id replaced this one while it was
                    // in flight. The success is then logged only as stale, inside finishSyncFsid.
                    if (finishSyncFsid(fsid, true)) {
                        FNLog.i(TAG, "addSyncFirebaseSessionMission >> sync_suc fsid:" + fsid);
                    }
                } catch (Throwable e) {
                    FNLog.e(TAG, "addSyncFirebaseSessionMission >> parse_fail:" + e.getMessage());
                    finishSyncFsid(fsid, false);
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Rejects ids of zero or below and the id that is already pending or last synced; otherwise it
     * records the id. Being synchronized on the class, the check and the write happen as one step
     * relative to finishSyncFsid.
     */
    private static synchronized boolean markPendingSyncFsid(long fsid) {
        if (fsid <= 0L || fsid == pendingSyncFsid) {
            return false;
        }
        pendingSyncFsid = fsid;
        return true;
    }

    /**
     * Compares the finished id with pendingSyncFsid. On a match, failure clears it to 0 so the
     * same id can be queued again, success keeps it so repeats are skipped, and the method returns
     * true. On a mismatch the result is stale: success still clears pending to 0, and false is
     * returned. Example: 7 is in flight, 8 is marked, then 7 succeeds; pending becomes 0, so a
     * later call with 8 is accepted again.
     */
    private static synchronized boolean finishSyncFsid(long fsid, boolean isSuccess) {
        if (pendingSyncFsid != fsid) {
            FNLog.w(TAG, "finishSyncFsid >> ignore_stale fsid:" + fsid + " pending:" + pendingSyncFsid + " success:" + isSuccess);
            if (isSuccess) {
                pendingSyncFsid = 0L;
            }
            return false;
        }
        if (!isSuccess) {
            pendingSyncFsid = 0L;
        }
        return true;
    }

    /**
     * Sends errorCode as decimal text under errCode and msg under getType. The reply gets only the
     * base no-op handling.
     */
    public static void addPayFailReportMission(final int errorCode, final String msg) {
        FNLog.d(TAG, "addPayFailReportMission >> errCode:" + errorCode + " getType:" + msg);
        queue.addLast(new SendHttpRequestMission("/app/payfail", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("errCode", "" + errorCode);
                params.put("getType", msg);
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Records step 25 and a login start event before queuing, then puts the request at the head.
     * Replies fall into network failure (-1002), non-zero server ret (passed through with its msg)
     * and parse or field error (-1001). Every one of them clears the last login type and records
     * step 27 through onLoginError. handler may be null.
     */
    public static void addLoginMission(final int loginType, final Map<String, String> params, final FNLoginHandler handler) {
        FNLog.d(TAG, "addLoginMission >> loginType:" + loginType + " params:" + params);

        ReportHelper.getInstance().addStepEvent(25, loginType);
        FNSdk.reportActivityBehavior(new FNActInfo("100", "login", "start", FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));

        // offerFirst on this unbounded deque always succeeds, so it places the mission at the head
        // just as addFirst would.
        queue.offerFirst(new SendHttpRequestMission("/app/login", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                Context context = FNContext.getInstance().getApplicationContext();

                // Caller params go in first and the fixed keys below overwrite them, so a caller
                // can't change xg_token, login_type or the other keys set here. login_type also
                // replaces the stored login type that the base map put there.
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }

                c_Params.put("xg_token", xgToken);
                c_Params.put("login_type", "" + loginType);
                // pxy is "1" when the device reports an active VPN and "0" otherwise.
                c_Params.put("pxy", NetUtil.isUseVpn() ? "1" : "0");
                c_Params.put("push_token", SharedPreUtil.getString(context, "firebase_token", ""));
                c_Params.put("anonId", FNContext.getInstance().getAnonId());
                c_Params.put("faid", FNContext.getInstance().getFaid());
                c_Params.put("fsid", String.valueOf(FNContext.getInstance().getFsid()));
                c_Params.put("versionCode", FNUtils.getVersionCode(FNContext.getInstance().getApplicationContext()));
                c_Params.put("isHarmonyZyt", String.valueOf(HarmonyOs.getHarmonyCode(context)));
                c_Params.put("releaseType", String.valueOf(ConfigHelp.getReleaseType()));
                c_Params.put("accRegion", FNContext.getInstance().GoogleAccountCountryCode);
                c_Params.put("gfw", String.valueOf(FNContext.getInstance().GFW));
                addExtParaMap(c_Params);
            }

            // Runs on whichever thread delivers the reply. Unlike addBindMission, it calls handler
            // without posting to the UI thread.
            private void onLoginError(int status, String replyText) {
                FNUserinfo.delLastLoginType();
                ReportHelper.getInstance().addStepEvent(27, loginType);

                if (handler == null) {
                    return;
                }
                handler.onLoginResult(status, replyText);
            }

            // The online timer is started through the game activity's UI thread, so
            // getGameActivity must return an activity at this point. The handler itself is called
            // on the reply thread with status 0.
            private void onLoginSuc(boolean isNewUser) {
                FNLog.i(TAG, "onLoginSuc isNewUser:" + isNewUser);
                if (isNewUser) {
                    FNLifecycleBroadcast.getInstance().onRegistration();
                }
                ReportHelper.getInstance().addStepEvent(26, loginType);

                FNContext.getInstance().getGameActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        FNOnlineTimer.start(loginType);
                    }
                });
                FNSdk.reportActivityBehavior(new FNActInfo("100", "login", "suc", FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));

                if (handler == null) {
                    return;
                }
                handler.onLoginResult(0, "login success");
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                int status = 0;
                String msg = "";
                // A failed post records step 28 here and then step 27 inside onLoginError, so a
                // timeout produces both events.
                if (!isSuccess) {
                    ReportHelper.getInstance().addStepEvent(28, loginType);
                    status = -1002;
                    msg = "login timeout";
                    onLoginError(status, msg);
                    return;
                }

                FNLog.d(TAG, "addLoginMission >> loginType:" + loginType);
                try {
                    JSONObject json = new JSONObject(responseText);
                    // getInt throws when ret is missing or not numeric. That lands in the catch
                    // and turns status into -1001.
                    status = json.getInt("ret");
                    if (status != 0) {
                        msg = json.getString("msg");
                        onLoginError(status, msg);
                        return;
                    }
                    // From here on, each value is stored as soon as it is read. If a later
                    // required field throws, the user info saved before it stays in place while
                    // the result still reports -1001.
                    JSONObject dataJson = json.getJSONObject("data");
                    GameConf.initLoginInfo(dataJson);
                    FNUserinfo.getInstance().initUserInfo(dataJson);
                    FNUserinfo.getInstance().saveAutoLoginInfo(dataJson);
                    FNUserinfo.getInstance().saveAccountInfoList(dataJson.optString("fn_uid"), loginType, "" + System.currentTimeMillis());
                    // Overseas builds require all five attribution fields through getString, so a
                    // missing one fails the whole login with -1001. Other builds instead pass on
                    // the play-time and real-name values, which default to 0 and false when
                    // absent.
                    if (ConfigHelp.isOverseasEnv()) {
                        FNAdjustData.adChannel = dataJson.getString("ad_channel");
                        FNAdjustData.adAccountId = dataJson.getString("ad_account_id");
                        FNAdjustData.adId = dataJson.getString("ad_id");
                        FNAdjustData.creativeId = dataJson.getString("creative_id");
                        FNAdjustData.adMaterialId = dataJson.getString("ad_material_id");
                    } else {
                        FNSdk.setAntiAddictionData(dataJson.optInt("game_time_ttl"), dataJson.optBoolean("need_real_name"));
                    }
                } catch (Throwable e) {
                    FNLog.e(TAG, e.getMessage(), e);
                    status = -1001;
                    msg = "login fail";
                }
                // status stays 0 only when every step above succeeded. Only then do the success
                // path and the device-id sync run, and the sync queues a request only if
                // trySyncDeviceIdMission's own checks pass.
                if (status == 0) {
                    onLoginSuc(FNUserinfo.getInstance().IsNewUser);
                    FNMissions.trySyncDeviceIdMission();
                } else {
                    onLoginError(status, msg);
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Status starts at -1002 for a failed post, takes the server ret otherwise, and becomes -1001
     * when ret or msg can't be read. Only an overseas success updates the login type, the bound
     * openid and the stored last login type. The result is posted to the UI thread.
     */
    public static void addBindMission(final int loginType, final Map<String, String> params, final FNLoginHandler handler) {
        FNLog.d(TAG, "addBindMission >> loginType:" + loginType + " params:" + params);
        queue.addFirst(new SendHttpRequestMission("/account/bind", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
                c_Params.put("login_type", String.valueOf(loginType));
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                String msg = "";
                int status = -1002;
                if (isSuccess) {
                    FNLog.d(TAG, "addBindMission >> loginType:" + loginType);
                    try {
                        JSONObject json = new JSONObject(responseText);
                        status = json.getInt("ret");
                        // msg is required: without it, getString throws and status becomes -1001
                        // whatever ret was, and the overseas updates below are skipped.
                        msg = json.getString("msg");
                        if (status == 0 && ConfigHelp.isOverseasEnv()) {
                            FNUserinfo.getInstance().LoginType = loginType;
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                FNUserinfo.getInstance().thirdBindOpenid = data.optString("openid");
                            }
                            SharedPreUtil.putInt(FNContext.getInstance().getApplicationContext(), "usr.login.lastLoginType", loginType);
                        }
                    } catch (Throwable e) {
                        FNLog.e(TAG, e.getMessage(), e);
                        status = -1001;
                    }
                }
                if (handler != null) {
                    // Copied into locals because the Runnable can capture only effectively final
                    // variables.
                    int finalStatus = status;
                    String finalMsg = msg;
                    FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLoginResult(finalStatus, finalMsg);
                        }
                    });
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Only a status reaches the handler, never the friend data: -1002 for a failed post, 0 for ret
     * 0, -1000 for any other ret, and -1001 when the reply isn't JSON or lacks ret. It is posted
     * to the UI thread with an empty message.
     */
    public static void addFriendsListMission(final FNLoginHandler handler) {
        FNLog.d(TAG, "addFriendsListMission run addFriendsListMission");
        queue.addLast(new SendHttpRequestMission("/friends", 5) {

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                int status = -1002;
                if (isSuccess) {
                    try {
                        FNLog.d(TAG, "friends json:" + responseText);
                        JSONObject json = new JSONObject(responseText);

                        status = json.getInt("ret");
                        if (status != 0) {
                            status = -1000;
                        }

                    } catch (Throwable e) {
                        FNLog.e(TAG, e.getMessage(), e);
                        status = -1001;
                    }
                }

                if (handler != null) {
                    int finalStatus = status;
                    FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLoginResult(finalStatus, "");
                        }
                    });
                }
            }

            @Override
            public void onPrepareParam(Map<String, String> params) {
            }
        });
        runRunner();
    }

    /**
     * start is sent as zone_open_time in decimal text. The success flag and raw response go to
     * handler on the UI thread without parsing, so reading ret is the handler's job. A
     * JSONException the handler throws is caught and printed.
     */
    public static void addRedPacketInfoMission(long start, FNResponseHandler handler) {
        FNLog.d(TAG, "addRedPacketInfoMission >> start:" + start);
        queue.addFirst(new SendHttpRequestMission("/redenvelop/info", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("zone_open_time", String.valueOf(start));
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                // A null handler means the reply is simply dropped after the base no-op.
                if (handler == null) {
                    return;
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.onResponse(isSuccess, responseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        });

        runRunner();
    }

    /**
     * Same forwarding pattern as addRedPacketInfoMission, with task_id as the only extra
     * parameter.
     */
    public static void addRedPacketGetTaskRewardMission(String id, FNResponseHandler handler) {
        FNLog.d(TAG, "addRedPacketGetTaskRewardMission >> id:" + id);
        queue.addFirst(new SendHttpRequestMission("/redenvelop/collect", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("task_id", id);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                if (handler == null) {
                    return;
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.onResponse(isSuccess, responseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        });

        runRunner();
    }

    /**
     * Sends auth_code and id, and forwards the untouched reply to handler on the UI thread.
     */
    public static void addBindWXMission(String code, String id, FNResponseHandler handler) {
        FNLog.d(TAG, "addBindWXMission >> id:" + id);
        queue.addFirst(new SendHttpRequestMission("/app/bind", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("auth_code", code);
                params.put("id", id);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                if (handler == null) {
                    return;
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.onResponse(isSuccess, responseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
        runRunner();
    }

    /**
     * role_id and level don't replace anything in the base map, which uses srole_id and lvl for
     * the current role, so both pairs are sent side by side.
     */
    public static void addRedPacketLevelUpMission(String id, String level, FNResponseHandler handler) {
        FNLog.d(TAG, "addRedPacketLevelUpMission >> id:" + id + " level:" + level);
        queue.addFirst(new SendHttpRequestMission("/levelup", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("role_id", id);
                params.put("level", level);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                if (handler == null) {
                    return;
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.onResponse(isSuccess, responseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        runRunner();
    }

    /**
     * amount is sent as given. The reply is forwarded unparsed on the UI thread.
     */
    public static void addRedPacketPayReportMission(String amount, FNResponseHandler handler) {
        FNLog.d(TAG, "addRedPacketPayReportMission >> amount:" + amount);
        queue.addFirst(new SendHttpRequestMission("/redenvelop/test/payment", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("amount", amount);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                if (handler == null) {
                    return;
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.onResponse(isSuccess, responseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        runRunner();
    }

    /**
     * Uses the full-URL constructor, so no base prefix is added, and sends only the base
     * parameters. On ret 0 it stores data.fn6i in FNContext.IPV6, which createBaseParaMap then
     * sends as fn6i on every request prepared after that.
     */
    public static void addQueryIPV6Mission() {
        FNLog.d(TAG, "addQueryIPV6Mission run");
        queue.addFirst(new SendHttpRequestMission("https://ipv6-report.example/box/report/get_fn6i") {

            @Override
            public void onPrepareParam(Map<String, String> params) {

            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                // A failed post or a non-zero ret leaves IPV6 unchanged. A reply missing data or
                // fn6i throws, and the error is only logged.
                if (!isSuccess) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(responseText);
                    int ret = json.getInt("ret");
                    if (ret == 0) {
                        JSONObject dataJsonObject = json.getJSONObject("data");
                        String fn6i = dataJsonObject.getString("fn6i");
                        FNContext.getInstance().IPV6 = fn6i;
                        FNLog.i(TAG, "addQueryIPV6Mission >> fn6i:" + fn6i);
                    }
                } catch (Exception e) {
                    FNLog.e(TAG, "addQueryIPV6Mission >> e:" + e.getMessage());
                }
            }
        });
        runRunner();
    }

    /**
     * Listener that is told the outcome of the account request in flight, and is cleared after
     * each notification. Only the latest handler is kept, so one stored earlier is replaced and
     * gets no final callback.
     */
    private static FNRequestFinishedListener currentInitListener;

    /**
     * Requests the account and device setup that later calls rely on. While a request is in
     * flight, or after one has succeeded, nothing new is queued and handler is answered at once
     * from the token. Otherwise the request goes to the head with maxRetryTimes. A failed round
     * triggers a quick speed test and, if that succeeds, a fresh round with 5 retries, so rounds
     * repeat until a request succeeds or a quick test fails.
     */
    public static void addQueryAccountInfoMission(final FNRequestFinishedListener handler, int maxRetryTimes) {
        FNLog.d(TAG, "addQueryAccountInfoMission >> maxRetryTimes:" + maxRetryTimes);
        if (isAccountRequestSuccess || hasAccountRequestDoing) {
            FNLog.d(TAG, "addQueryAccountInfoMission >> isAccountRequestSuccess:" + isAccountRequestSuccess + " hasAccountRequestDoing:" + hasAccountRequestDoing);
            if (handler == null) {
                return;
            }
            // An empty token answers false now and also stores handler. If a request is still in
            // flight, handler is told again with its final result.
            if (TextUtils.isEmpty(FNUserinfo.getInstance().Token)) {
                FNLog.w(TAG, "addQueryAccountInfoMission emptyToken");
                handler.onRequestFinished(false);
                currentInitListener = handler;
            } else {
                FNLog.i(TAG, "addQueryAccountInfoMission haveToken call");
                handler.onRequestFinished(true);
            }
            return;
        }
        // Earlier init-failure state in the purchase manager is cleared before the new attempt.
        // The flag and listener are set before queuing, so a call arriving in the meantime takes
        // the early return.
        FNPurchaseManager.getInstance().clearAccountInitFailed();
        hasAccountRequestDoing = true;
        currentInitListener = handler;
        queue.addFirst(new SendHttpRequestMission("/app/account"
                , maxRetryTimes) {

            private long startTime;

            @Override
            public void onPrepareParam(Map<String, String> params) {
                Context context = FNContext.getInstance().getApplicationContext();

                //账号
                params.put("versionCode", FNUtils.getVersionCode(FNContext.getInstance().getApplicationContext()));
                // gpsAdid is added only for overseas builds and is read from storage, falling back
                // to an empty string.
                if (ConfigHelp.isOverseasEnv()) {
                    params.put("gpsAdid", SharedPreUtil.getString(context, "GpsAdid", ""));
                }
                params.put("pxy", NetUtil.isUseVpn() ? "1" : "0");
                params.put("isHarmonyZyt", String.valueOf(HarmonyOs.getHarmonyCode(context)));

                // The installed-app bit mask, current input language and enabled input and system
                // languages are sent only with this request. The two lists are sent as JSON array
                // text.
                params.put("appMask", String.valueOf(AppInstall.getInstallAppBitMask(context)));
                params.put("currentIme", InputMethod.getCurrentInputLanguage(context));
                try {
                    // If building either array throws, the catch skips the rest of this block, so
                    // langList can be missing while imeList is present.
                    params.put("imeList", new JSONArray(InputMethod.getEnabledInputLanguages(context)).toString());
                    params.put("langList", new JSONArray(LocaleUtil.getDeviceSystemLanguages()).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("region", TimeZoneUtil.getTimeZoneRegion());
                params.put("accRegion", FNContext.getInstance().GoogleAccountCountryCode);
                params.put("refer", FNContext.getInstance().InstallReferrer);

                addExtParaMap(params);
                // startTime is taken after all parameters are built, just before the post. cost
                // therefore covers the post up to onResult, not the time the mission spent waiting
                // in the deque.
                startTime = SystemClock.elapsedRealtime();
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                //耗时检测
                long cost = SystemClock.elapsedRealtime() - startTime;
                FNLog.d(TAG, "addQueryAccountInfoMission >> cost:" + cost);

                super.onResult(isSuccess, responseText);
                if (isSuccess) {
                    callbackSuccess(responseText);
                    // A successful reply slower than the probe timeout also starts a full speed
                    // test. With a 3000 ms timeout, for example, a 3200 ms reply triggers it and a
                    // 2800 ms reply doesn't. callbackSuccess has already run by then, whatever it
                    // decided.
                    if (cost > ProbeManager.getInstance().getProbeTimeout()) {
                        FNLog.i(TAG, "addQueryAccountInfoMission >> 耗时" + cost + "ms 超过 触发测速");
                        ProbeManager.getInstance().startSpeedTest(null);
                    } else {
                        FNLog.i(TAG, "addQueryAccountInfoMission >> 耗时" + cost + "ms 未超过 无须测速");
                    }
                } else {
                    //开始测速
                    FNLog.e(TAG, "addQueryAccountInfoMission >> 失败时 触发快速测速");
                    // A quick speed test runs before any retry. hasAccountRequestDoing is reset
                    // only in its success branch, so the recursive call isn't stopped by the
                    // in-flight guard.
                    ProbeManager.getInstance().quickSpeedTest(new IFNSysCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            FNLog.i(TAG, "addQueryAccountInfoMission 快速测速成功 >> " + s);
                            hasAccountRequestDoing = false;
                            // The same handler is passed again and becomes the current listener
                            // for the new round.
                            addQueryAccountInfoMission(handler, 5);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            FNLog.e(TAG, "addQueryAccountInfoMission 快速测速失败 >> " + msg);
                            callbackFail();
                        }
                    });
                }
            }

            // The fields read with get* are required. A missing one throws, lands in the catch,
            // and ends in callbackFail.
            private void callbackSuccess(String responseText) {
                try {
                    JSONObject json = new JSONObject(responseText);
                    int ret = json.getInt("ret");
                    if (ret == 0) {
                        // The fields below are read in order, and each value is applied as soon as
                        // it is read, so a missing later field leaves earlier values applied
                        // before the failure path runs.
                        JSONObject data = json.getJSONObject("data");
                        boolean isNewDevice = data.getBoolean("is_new");
                        String fnDeviceId = data.getString("fn_device_id");
                        String token = data.getString("account_token");

                        FNUserinfo.getInstance().initDeviceInfo(fnDeviceId, token, isNewDevice);
                        FNUserinfo.getInstance().IsReportedOpenid = data.getBoolean("is_reported_openid");
                        GameConf.initConf(data);
                        ReportHelper.getInstance().addStepEvent(0);
                        FNContext.getInstance().setIsNewDevice(isNewDevice);
                        // The privacy flag from the reply is stored in a static field of
                        // FNContext.
                        FNContext.isCheckPrivacy = data.getBoolean("privacy_checked");
                        FNLifecycleBroadcast.getInstance().onAntiAddictCountDown();

                        JSONObject adjustJson = data.getJSONObject("adjust_info");
                        FNAdjustInfo.initToken(adjustJson);
                        FNLog.d(TAG, "isAccountRequestFinished set to true");
                        // Set before onAccountRequestFinished is broadcast, so listeners reacting
                        // to that broadcast already see the request as successful.
                        isAccountRequestSuccess = true;
                        FNLifecycleBroadcast.getInstance().onAccountRequestFinished();
                        FNLog.d(TAG, "onAccountRequestFinished hasAccountToken:" + !TextUtils.isEmpty(token));

                        if (isNewDevice) {
                            FNLifecycleBroadcast.getInstance().onDeviceActive();
                        }
                        hasAccountRequestDoing = false;
                        // Overseas builds replay product queries that were waiting on init,
                        // refresh product info and fetch share settings. Their results are only
                        // logged or stored and don't change the init outcome.
                        if (ConfigHelp.isOverseasEnv()) {
                            FNPurchaseManager.getInstance().replayPendingProductQuery();
                            FNPurchaseManager.getInstance().queryProductInfo(null, new IFNSysCallback<List<FNProductDetails>>() {
                                @Override
                                public void onSuccess(List<FNProductDetails> fnProductDetailsList) {
                                    FNLog.d(TAG, "InitIsOverseas queryProductInfo: onSuccess");
                                }

                                @Override
                                public void onError(int i, String s) {
                                    FNLog.d(TAG, "InitIsOverseas queryProductInfo: onError");
                                }
                            });
                            // The share callback checks for null because addShareInfoMission
                            // passes data straight through and it is null when the reply has none.
                            addShareInfoMission(null, new IFNSysCallback<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    if (jsonObject != null) {
                                        ShareHelp.setShareInfo(jsonObject);
                                    }
                                }

                                @Override
                                public void onError(int i, String s) {
                                    FNLog.e(TAG, "addShareInfoMission error: " + s);
                                }
                            });
                        }

                        // initCallback is called on both the success and the failure path, each
                        // time before the listener is notified.
                        FNSdk.initCallback();
                        if (currentInitListener != null) {
                            currentInitListener.onRequestFinished(true);
                            currentInitListener = null;
                        }
                        return;
                    } else {
                        // A non-zero ret records step 1 and then falls through to callbackFail,
                        // which records step 2, so a rejected reply leaves both events.
                        ReportHelper.getInstance().addStepEvent(1);
                    }
                } catch (Throwable e) {
                    FNLog.e(TAG, e.getMessage(), e);
                    ReportHelper.getInstance().addStepEvent(1);
                }

                callbackFail();
            }

            // Fails pending product queries with -100, clears the in-flight flag so a later call
            // can queue a new request, and notifies the listener with false.
            // isAccountRequestSuccess is left unchanged.
            private void callbackFail() {
                ReportHelper.getInstance().addStepEvent(2);
                FNPurchaseManager.getInstance().failPendingProductQuery(-100, "init failed");
                hasAccountRequestDoing = false;
                FNSdk.initCallback();
                if (currentInitListener != null) {
                    currentInitListener.onRequestFinished(false);
                    currentInitListener = null;
                }
            }

            // Only delegates to the base log. On a failed post it runs after onResult(false, ...)
            // has already started the quick speed test.
            @Override
            protected void onOverCount() {
                super.onOverCount();
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Queued at the tail. The reply goes to handler unparsed on the thread that delivers it, not
     * the UI thread, and anything the handler throws is caught and logged.
     */
    public static void addCheckForceUpdateMission(final FNResponseHandler handler) {
        FNLog.d(TAG, "addCheckForceUpdateMission run");
        queue.addLast(new SendHttpRequestMission("/app/force_update", 5) {

            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (handler == null) {
                    return;
                }
                try {
                    handler.onResponse(isSuccess, responseText);
                } catch (Exception e) {
                    FNLog.e(TAG, "addCheckForceUpdateMission >> e:" + e.getMessage());
                }
            }
        });
        runRunner();
    }

    /**
     * Queues a device-id sync only when three checks pass in this order: an overseas build, a
     * non-empty FnUid and a stored GpsAdid. A failing check only logs. The login success path
     * calls this.
     */
    public static void trySyncDeviceIdMission() {
        //只有海外服才需要主动调用 同步device接口
        if (!ConfigHelp.isOverseasEnv()) {
            FNLog.d(TAG, "trySyncDeviceIdMission >> skip_not_overseas");
            return;
        }
        if (TextUtils.isEmpty(FNUserinfo.getInstance().FnUid)) {
            FNLog.d(TAG, "trySyncDeviceIdMission >> skip_no_fnuid");
            return;
        }
        //如果GPSAdid为空 则直接返回
        String GpsAdid = SharedPreUtil.getString(FNContext.getInstance().getApplicationContext(), "GpsAdid", "");
        if (TextUtils.isEmpty(GpsAdid)) {
            FNLog.d(TAG, "trySyncDeviceIdMission >> skip_no_gpsAdid");
            return;
        }
        addSyncDeviceIdMission(GpsAdid);
    }

    /**
     * Unlike trySyncDeviceIdMission, this checks neither the build nor the login state. oaid is
     * read when the mission runs, and fireAdid is a fixed value.
     */
    public static void addSyncDeviceIdMission(final String GpsAdid) {
        FNLog.i(TAG, "addSyncDeviceIdMission >> gpsAdid:" + GpsAdid);
        queue.addLast(new SendHttpRequestMission("/app/device/sync", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                String oaid = OaidV2Helper.getOaid();
                String fireAdid = "11";
                params.put("oaid", oaid);
                params.put("gpsAdid", GpsAdid);
                params.put("fireAdid", fireAdid);
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * amount and roleId are sent as given, and roleId sits next to the base map's srole_id. The
     * reply is forwarded unparsed on the UI thread.
     */
    public static void addRedPackCashOutMission(String amount, String roleId, FNResponseHandler handler) {
        FNLog.d(TAG, "addRedPackCashOutMission >> amount:" + amount + " roleId:" + roleId);
        queue.addFirst(new SendHttpRequestMission("/redenvelop/withdraw", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("amount", amount);
                params.put("roleId", roleId);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                if (handler == null) {
                    return;
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.onResponse(isSuccess, responseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        runRunner();
    }

    /**
     * Every key of json is copied as text through toString, so a nested object is sent as its JSON
     * text. The reply goes to the static FNRfm.rfmHandler, not to a caller. A failed post, or a
     * reply that doesn't parse, delivers nothing to it.
     */
    public static void addRfmListMission(JSONObject json) {
        FNLog.d(TAG, "addRfmListMission run addRfmListMission");
        queue.addLast(new SendHttpRequestMission("/rfm/list", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                for (Iterator ite = json.keys(); ite.hasNext(); ) {
                    String key = (String) ite.next();
                    try {
                        // A failing key is skipped and the loop goes on, unlike the single try
                        // around the whole loop in reportActivityBehavior.
                        params.put(key, json.get(key).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FNLog.d(TAG, "run QueryAccountInfoMission");
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                if (!isSuccess) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(responseText);
                    int status = json.getInt("ret");
                    // ret 0 passes the data array; if data is missing, getJSONArray throws and
                    // only the error is logged.
                    if (status == 0) {
                        JSONArray data = json.getJSONArray("data");
                        FNRfm.rfmHandler.onResponse(status, data);

                    } else {
                        // Any other ret passes that status with an empty array, so the handler
                        // never receives null data.
                        FNRfm.rfmHandler.onResponse(status, new JSONArray());
                    }
                } catch (Throwable e) {
                    FNLog.e(TAG, e.getMessage() + e);
                }
            }
        });
        runRunner();
    }

    public static void addRegPostbackedMission() {
        FNLog.d(TAG, "addRegPostbackedMission");
        queue.addLast(new SendHttpRequestMission("/app/client_regpostbacked", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
            }
        });
        runRunner();
    }

    /**
     * Copies json the same way as addRfmListMission. The callback gets only a status, posted to
     * the UI thread, with an empty message.
     */
    public static void getVerifyCodeMission(final JSONObject json, final FNLoginHandler callback) {
        FNLog.d(TAG, "run getVerifyCodeMission");
        queue.addLast(new SendHttpRequestMission("/app/vcode", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                for (Iterator ite = json.keys(); ite.hasNext(); ) {
                    String key = (String) ite.next();
                    try {
                        params.put(key, json.get(key).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                int status = 0;

                if (isSuccess) {
                    try {

                        JSONObject json = new JSONObject(responseText);
                        // The server ret is passed on unchanged; a reply that doesn't parse, or
                        // lacks ret, becomes -1000.
                        status = json.getInt("ret");
                    } catch (Throwable e) {
                        FNLog.e(TAG, e.getMessage());
                        status = -1000;
                    }
                }
                if (callback != null) {
                    int finalStatus = status;
                    FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoginResult(finalStatus, "");
                        }
                    });
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * scene and content are sent with the VPN flag and the extra device flags. onResult doesn't
     * call super and calls handler directly on the reply thread. Anything it throws, including the
     * NullPointerException from a null handler, is caught and logged.
     */
    public static void addMsgCheckMission(final String scene, final String content, final FNResponseHandler handler) {
        FNLog.d(TAG, "addMsgCheckMission run >> scene:" + scene + " content:" + content);
        queue.addFirst(new SendHttpRequestMission("/wx/msgSecCheck", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                c_Params.put("scene", scene);
                c_Params.put("content", content);
                c_Params.put("pxy", NetUtil.isUseVpn() ? "1" : "0");

                addExtParaMap(c_Params);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                try {
                    handler.onResponse(isSuccess, responseText);
                } catch (Throwable t) {
                    FNLog.e(TAG, "addMsgCheckMission >> t:" + t.getMessage() + t);
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Sends only the base parameters to the privacy-read endpoint, at the head of the deque. The
     * reply is ignored.
     */
    public static void addReadPrivacyMission() {
        FNLog.d(TAG, "run addReadPrivacyMission");
        queue.addFirst(new SendHttpRequestMission("/app/v1/privacy_read", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
            }
        });
        runRunner();
    }

    /**
     * Looks up data[adType] in the reply and hands its entries to handler as a map. isSuccess is
     * not checked: a failed post's message is parsed too, and if it isn't JSON the exception is
     * caught. Missing data, no entry for adType, or a non-string value whose cast throws all end
     * without calling handler.
     */
    public static void getPlacementIdMission(final String adType, FNReplaceResult handler) {
        FNLog.d(TAG, "run getPlacementIdMission");
        queue.addFirst(new SendHttpRequestMission("/app/video_ad_conf", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("ad_type", adType);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                // LinkedHashMap keeps the keys in the order they are iterated from the reply.
                Map<String, String> map = new LinkedHashMap<>();
                try {

                    JSONObject json = new JSONObject(responseText);
                    JSONObject dataJson = json.optJSONObject("data");
                    if (dataJson == null) {
                        return;
                    }
                    JSONObject jsonObject = dataJson.optJSONObject(adType);
                    if (jsonObject == null) {
                        return;
                    }
                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        map.put(key, (String) jsonObject.get(key));

                    }
                    // handler is called on the reply thread, not posted to the UI thread.
                    handler.onResponse(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * type, title, id, paymethod and amount go out as content_type, title, pid, paymethod and
     * amount; an amount of 499 is sent as "499". The reply is forwarded unparsed on the UI thread.
     */
    public static void addPayPostbackMission(final String type, final String title, final String id,
                                             final String paymethod, final int amount, final FNResponseHandler handler) {
        FNLog.d(TAG, "addPayPostbackMission >>");
        queue.addFirst(new SendHttpRequestMission("/ad/client_pay/callback", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("content_type", type);
                params.put("title", title);
                params.put("pid", id);
                params.put("paymethod", paymethod);
                params.put("amount", "" + amount);
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);

                if (handler == null) {
                    return;
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.onResponse(isSuccess, responseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Fire-and-forget report at the head of the deque. Both numbers are sent as decimal text and
     * the reply is ignored.
     */
    public static void reportPayPostbackMission(final int amount, final int reportId) {
        FNLog.d(TAG, "reportPayPostbackMission >> amount:" + amount + " reportId:" + reportId);
        queue.addFirst(new SendHttpRequestMission("/ad/client_pay/report", 5) {

            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("amount", String.valueOf(amount));
                params.put("report_id", String.valueOf(reportId));
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Creates an order through a path outside /box. Caller params are merged first and the order
     * fields overwrite them; with a null orderInfo, only params and uiVer are sent. The callback
     * gets either an FNOrderResp or an error code, always posted to the UI thread.
     */
    public static void addPayOrderMission(final FNOrderInfo orderInfo, final Map<String, String> params, final IFNSysCallback<FNOrderResp> callback) {
        FNLog.d(TAG, "addPayOrderMission >> orderInfo:" + orderInfo + " params:" + params);
        // The uri is appended after /box, so the string starts with base + /box/.. and the ..
        // segment refers to the level above /box.
        queue.offerFirst(new SendHttpRequestMission("/../pay/google/order", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
                c_Params.put("uiVer", String.valueOf(FNPFeature.getInstance().getVersion()));
                if (orderInfo != null) {
                    c_Params.put("pid", orderInfo.Pid);
                    // store_pid and img are sent only when non-empty. Other order fields are sent
                    // even when null.
                    if (!TextUtils.isEmpty(orderInfo.StorePid)) {
                        c_Params.put("store_pid", orderInfo.StorePid);
                    }
                    c_Params.put("price", String.valueOf(orderInfo.Amount));
                    c_Params.put("title", orderInfo.Title);
                    c_Params.put("desc", orderInfo.Desc);
                    c_Params.put("params", orderInfo.Params);
                    c_Params.put("notiUrl", orderInfo.getNotifyUrl());
                    // purchaseType is 1 for the product type subs and 0 for anything else,
                    // including null.
                    c_Params.put("purchaseType", String.valueOf("subs".equals(orderInfo.getProductType()) ? 1 : 0));
                    if (!TextUtils.isEmpty(orderInfo.getImg())) {
                        c_Params.put("img", orderInfo.getImg());
                    }
                }
            }

            private void onError(final int code, final String msg) {
                if (callback == null) {
                    return;
                }
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onError(code, msg);
                    }
                });

            }

            private void onSuccess(final FNOrderResp result) {
                if (callback == null) {
                    return;
                }
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                // With no callback, nothing is parsed at all.
                if (callback == null) {
                    return;
                }
                if (!isSuccess) {
                    onError(-1, "network error");
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(responseText);
                } catch (Throwable e) {
                    FNLog.e(TAG, e.getMessage());
                    onError(-1000, "network error");
                    return;
                }
                // optInt defaults to 0, so a reply without ret is treated as an accepted order.
                int ret = json.optInt("ret", 0);
                if (ret != 0) {
                    onError(ret, "order error");
                    return;
                }
                // A missing data object is reported with code 0 and the text data error.
                JSONObject dataJson = json.optJSONObject("data");
                if (dataJson == null) {
                    onError(ret, "data error");
                    return;
                } else {
                    // A non-empty FPBOrderID wins; otherwise orderid is used. If neither exists,
                    // optString yields an empty string and the response still goes to onSuccess.
                    String orderid = dataJson.optString("FPBOrderID");
                    if (TextUtils.isEmpty(orderid)) {
                        orderid = dataJson.optString("orderid");
                    }
                    String storePid = dataJson.optString("storePid");
                    onSuccess(new FNOrderResp(orderid, storePid));
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Normalises store product ids. Caller params are posted unchanged, and each entry of the
     * reply's data becomes a string entry of the result map. Errors use -1 for a failed post,
     * -1000 for text that doesn't parse, and the server ret otherwise. Every callback is posted to
     * the UI thread.
     */
    public static void addStorePidMission(final Map<String, String> params, final IFNSysCallback<Map<String, String>> callback) {
        FNLog.d(TAG, "addStorePidMission >> params:" + params);
        queue.offerFirst(new SendHttpRequestMission("/../pay/pid/normalize", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }

            private void onError(final int code, final String msg) {
                if (callback == null) {
                    return;
                }
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onError(code, msg);
                    }
                });

            }

            private void onSuccess(final Map<String, String> result) {
                if (callback == null) {
                    return;
                }
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    return;
                }
                if (!isSuccess) {
                    onError(-1, "network error");
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(responseText);
                } catch (Throwable e) {
                    FNLog.e(TAG, e.getMessage());
                    onError(-1000, "JSONObject error");
                    return;
                }
                // A missing ret reads as 0 and counts as success.
                int ret = json.optInt("ret");
                if (ret != 0) {
                    onError(ret, "order error");
                    return;
                }
                Map<String, String> result = new HashMap<>();

                JSONObject dataJson = json.optJSONObject("data");
                if (dataJson == null) {
                    onError(ret, "data error");
                    return;
                } else {
                    // HashMap doesn't keep the reply's key order. Values go through optString, so
                    // numbers arrive as text, for example 5 as "5".
                    Iterator<String> it = dataJson.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        result.put(key, dataJson.optString(key));
                    }
                    onSuccess(result);
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Adds the current pay type and country after the caller params, so those two keys can't be
     * overridden by the caller.
     */
    public static void addStorePriceMission(final Map<String, String> params, final IFNSysCallback<JSONObject> callback) {
        FNLog.i(TAG, "addStorePriceMission >> params:" + params);
        queue.offerFirst(new SendHttpRequestMission("/../pay/pid/price_normalize", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
                c_Params.put("pt", String.valueOf(FNUtils.getCurrentPayType()));
                c_Params.put("region", FNUtils.getCountry());
            }

            private void onError(final int code, final String msg) {
                // Every error is logged, with the method name as the log tag, before the callback
                // check.
                FNLog.e("addStorePriceMission onError: ", msg);
                if (callback == null) {
                    return;
                }
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onError(code, msg);
                    }
                });

            }

            private void onSuccess(final JSONObject result) {
                if (callback == null) {
                    return;
                }
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    return;
                }
                if (!isSuccess) {
                    onError(-1, "network error");
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(responseText);
                } catch (Throwable e) {
                    FNLog.e(TAG, e.getMessage());
                    onError(-1000, "JSONObject error");
                    return;
                }
                int ret = json.optInt("ret");
                if (ret != 0) {
                    onError(ret, "order error");
                    return;
                }
                // On ret 0 the callback gets the whole parsed reply, including ret and msg, not
                // just data.
                onSuccess(json);
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Posts only the caller params on top of the base map. Nothing handles the reply.
     */
    public static void addPayFailMission(final Map<String, String> params) {
        FNLog.d(TAG, "addPayFailMission >> params:" + params);
        queue.addFirst(new SendHttpRequestMission("/../pay/payfail", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Settles a purchase. status is -1 for a failed post, the server ret, or -1000 when the reply
     * doesn't parse or lacks ret. The callback gets it with the raw reply on the UI thread.
     */
    public static void addPaySuccessMission(final Map<String, String> params, final FNLoginHandler callback) {
        FNLog.d(TAG, "addPaySuccessMission >> params:" + params);
        queue.addFirst(new SendHttpRequestMission("/../pay/google/settle", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }

            @Override
            protected void onResult(boolean isSuccess, final String responseText) {
                super.onResult(isSuccess, responseText);
                int status = -1;
                if (isSuccess) {
                    try {
                        JSONObject json = new JSONObject(responseText);
                        status = json.getInt("ret");
                    } catch (Throwable e) {
                        FNLog.e(TAG, e.getMessage());
                        status = -1000;
                    }
                }
                if (callback != null) {
                    int finalStatus = status;
                    FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoginResult(finalStatus, responseText);
                        }
                    });
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * tz and account_id are added after the caller params and override them. The callback, posted
     * to the UI thread, gets onSuccess(null) only for status 0, and onFail with the status and
     * message otherwise.
     */
    public static void addDelAccountMission(final Map<String, String> params, final IFNHandler callback) {
        FNLog.d(TAG, "addDelAccountMission >> params:" + params);
        queue.addFirst(new SendHttpRequestMission("/app/v1/account/del", 5) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
                c_Params.put("tz", TimeZoneUtil.getTimeZone());
                c_Params.put("account_id", FNUserinfo.getInstance().PlatId);
            }

            @Override
            protected void onResult(boolean isSuccess, final String responseText) {
                super.onResult(isSuccess, responseText);
                int status = -1;
                String msg = "";
                if (isSuccess) {
                    try {
                        JSONObject json = new JSONObject(responseText);
                        // The last login type is deleted as soon as the reply parses as JSON,
                        // before ret is checked, so a rejected deletion also clears it.
                        FNUserinfo.delLastLoginType();
                        status = json.optInt("ret");
                        // optInt turns a missing ret into 0, but getString requires msg. Without
                        // msg, status becomes -1000 and onFail is called.
                        msg = json.getString("msg");
                    } catch (Throwable e) {
                        FNLog.e(TAG, e.getMessage());
                        status = -1000;
                    }
                }
                if (callback != null) {
                    int finalStatus = status;
                    String finalMsg = msg;
                    FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalStatus == 0) {
                                callback.onSuccess(null);
                            } else {
                                callback.onFail(finalStatus, finalMsg, null);
                            }
                        }
                    });
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Requests a token pair from /x/request_token and returns oauth_token, oauth_token_secret and
     * the server message in a new map. Callbacks run directly on the reply thread. The outcome
     * depends only on the reply parsing and containing data, not on ret; a missing data object
     * throws inside the try and becomes onError(-1, ...).
     */
    public static void addTwitterTokenMission(final Context context, final Map<String, String> params, final IFNSysCallback<Map<String, String>> callback) {
        FNLog.d(TAG, "addTwitterTokenMission >> params:" + params);
        queue.addFirst(new SendHttpRequestMission("/x/request_token", 5) {

            @Override
            protected void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    FNLog.e(TAG, "addTwitterTokenMission callback is null");
                    return;
                }

                if (!isSuccess) {
                    FNLog.e(TAG, "addTwitterTokenMission isSuccess is false");
                    callback.onError(-1, "Network Connection Timed Out");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    jsonObject.optInt("ret");
                    String msg = jsonObject.optString("msg");
                    JSONObject data = jsonObject.optJSONObject("data");
                    String oauthToken = data.optString("oauth_token");
                    String oauthTokenSecret = data.optString("oauth_token_secret");
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("oauth_token", oauthToken);
                    parameters.put("oauth_token_secret", oauthTokenSecret);
                    parameters.put("message", msg);
                    callback.onSuccess(parameters);
                } catch (Exception e) {
                    callback.onError(-1, "json params error");
                    e.printStackTrace();
                }
            }
        }.improveLogLevel());
        runRunner();
    }


    /**
     * Fetches share settings. onSuccess gets data, or null when the reply has none; a non-zero ret
     * goes to onError with the server msg. Callbacks run on the reply thread. The account init
     * path calls this and checks for null before storing the result.
     */
    public static void addShareInfoMission(final Map<String, String> params, final IFNSysCallback<JSONObject> callback) {
        FNLog.i(TAG, "addShareInfoMission >> params:" + params);
        queue.addFirst(new SendHttpRequestMission("/app/share/cnf", 5) {

            @Override
            protected void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    FNLog.e(TAG, "addShareInfoMission callback is null");
                    return;
                }

                if (!isSuccess) {
                    FNLog.e(TAG, "addShareInfoMission isSuccess is false");
                    callback.onError(-1, "Network Connection Timed Out");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String msg = jsonObject.optString("msg");
                    int ret = jsonObject.optInt("ret");
                    if (ret != 0) {
                        callback.onError(ret, msg);
                        return;
                    }

                    JSONObject data = jsonObject.optJSONObject("data");
                    callback.onSuccess(data);
                } catch (Exception e) {
                    callback.onError(-1, "json params error");
                    e.printStackTrace();
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Posts the caller params to the event-map endpoint and handles the reply the same way as
     * addShareInfoMission, including the null data case and the reply-thread callbacks.
     */
    public static void addEventInfoMission(Context context, final Map<String, String> params, final IFNSysCallback<JSONObject> callback) {
        queue.addFirst(new SendHttpRequestMission("/adjust/evt/map", 5) {

            @Override
            protected void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    FNLog.e(TAG, "addEventInfoMission callback is null");
                    return;
                }

                if (!isSuccess) {
                    FNLog.e(TAG, "addEventInfoMission isSuccess is false");
                    callback.onError(-1, "Network Connection Timed Out");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String msg = jsonObject.optString("msg");
                    int ret = jsonObject.optInt("ret");
                    if (ret != 0) {
                        callback.onError(ret, msg);
                        return;
                    }

                    JSONObject data = jsonObject.optJSONObject("data");
                    callback.onSuccess(data);
                } catch (Exception e) {
                    callback.onError(-1, "json params error");
                    e.printStackTrace();
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Adds the role level and the country after the caller params. Only a null params map is
     * skipped; an empty one adds nothing.
     */
    public static void addPurchaseInfoMission(Context context, final Map<String, String> params, final IFNSysCallback<JSONObject> callback) {
        queue.addFirst(new SendHttpRequestMission("/../pay/info/detail", 5) {

            @Override
            protected void onPrepareParam(Map<String, String> c_Params) {
                if (params != null) {
                    c_Params.putAll(params);
                }
                c_Params.put("level", "" + FNUserinfo.getRoleinfo().Level);
                c_Params.put("region", FNUtils.getCountry());
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    FNLog.e(TAG, "addPurchaseInfoMission callback is null");
                    return;
                }

                if (!isSuccess) {
                    FNLog.e(TAG, "addPurchaseInfoMission isSuccess is false");
                    callback.onError(-1, "Network Connection Timed Out");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String msg = jsonObject.optString("msg");
                    int ret = jsonObject.optInt("ret");
                    if (ret != 0) {
                        callback.onError(ret, msg);
                        return;
                    }

                    // data is an array and is wrapped as {"list": data}. When data is absent, put
                    // with a null value adds nothing, so the callback gets an empty object.
                    JSONArray data = jsonObject.optJSONArray("data");
                    callback.onSuccess(new JSONObject().put("list", data));
                } catch (Exception e) {
                    callback.onError(-1, "json params error");
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * Sends the account, role, region, currency and separator settings after the caller params, so
     * they override any caller value. uiVer is fixed at 3 here, while the order missions send the
     * feature version. On ret 0, onSuccess gets data, or null when absent.
     */
    public static void addPayActInfoMission(final Map<String, String> params, final IFNSysCallback<JSONObject> callback) {
        FNLog.i(TAG, "addPayActInfoMission >> params:" + params);
        queue.addFirst(new SendHttpRequestMission("/../pay/act/info", 5) {

            @Override
            protected void onPrepareParam(Map<String, String> c_Params) {
                if (params != null) {
                    c_Params.putAll(params);
                }
                c_Params.put("fnUid", FNUserinfo.getInstance().FnUid);
                c_Params.put("zoneId", FNUserinfo.getRoleinfo().ZoneId);
                c_Params.put("roleId", FNUserinfo.getRoleinfo().RoleId);
                c_Params.put("level", String.valueOf(FNUserinfo.getRoleinfo().Level));
                c_Params.put("region", FNUtils.getCountry());
                c_Params.put("cc", FNPFeature.getInstance().getLocalCurrencyCode());
                c_Params.put("groupSeparator", String.valueOf(FNUtils.getDefaultGroupingSeparator()));
                c_Params.put("decimalSeparator", String.valueOf(FNUtils.getDefaultDecimalSeparator()));
                c_Params.put("releaseType", String.valueOf(ConfigHelp.getReleaseType()));
                c_Params.put("accRegion", FNContext.getInstance().GoogleAccountCountryCode);
                c_Params.put("uiVer", String.valueOf(3));
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    FNLog.e(TAG, "addPayActInfoMission callback is null");
                    return;
                }

                if (!isSuccess) {
                    FNLog.e(TAG, "addPayActInfoMission isSuccess is false");
                    callback.onError(-1, "Network Connection Timed Out");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String msg = jsonObject.optString("msg");
                    int ret = jsonObject.optInt("ret");
                    if (ret != 0) {
                        callback.onError(ret, msg);
                        return;
                    }

                    JSONObject data = jsonObject.optJSONObject("data");
                    callback.onSuccess(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    FNLog.e(TAG, "addPayActInfoMission e:" + e.getMessage());
                    callback.onError(-1, "json params error");
                }
            }
        }.improveLogLevel());
        runRunner();
    }

    /**
     * orderInfo is dereferenced without a null check, so it must be non-null. Errors are reported
     * on the reply thread; success is delivered through activity.runOnUiThread, and a null
     * activity is reported as an error instead.
     */
    public static void addCreatePurchaseOrderMission(Activity activity, final int pt, final FNOrderInfo orderInfo, final Map<String, String> params, final IFNSysCallback<JSONObject> callback) {
        queue.addFirst(new SendHttpRequestMission("/../pay/pay/order", 5) {

            @Override
            protected void onPrepareParam(Map<String, String> c_Params) {
                if (params != null) {
                    c_Params.putAll(params);
                }
                c_Params.put("accRegion", FNContext.getInstance().GoogleAccountCountryCode);
                c_Params.put("uiVer", String.valueOf(FNPFeature.getInstance().getVersion()));
                c_Params.put("pid", orderInfo.Pid);
                c_Params.put("price", String.valueOf(orderInfo.Amount));
                c_Params.put("priceUsd", String.valueOf(orderInfo.AmountUsd));
                c_Params.put("title", orderInfo.Title);
                c_Params.put("desc", orderInfo.Desc);
                c_Params.put("params", orderInfo.Params);
                c_Params.put("scenes", orderInfo.getScene());
                c_Params.put("notiUrl", orderInfo.getNotifyUrl());
                // pt is sent as pay_type in decimal text, beside the fields taken from orderInfo.
                c_Params.put("pay_type", String.valueOf(pt));
                c_Params.put("groupId", orderInfo.getGroupId());
                if (!TextUtils.isEmpty(orderInfo.getImg())) {
                    c_Params.put("img", orderInfo.getImg());
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    FNLog.e(TAG, "addPurchaseInfoMission callback is null");
                    return;
                }

                if (!isSuccess) {
                    FNLog.e(TAG, "addPurchaseInfoMission isSuccess is false");
                    callback.onError(-1, "Network Connection Timed Out");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String msg = jsonObject.optString("msg");
                    int ret = jsonObject.optInt("ret");
                    if (ret != 0) {
                        callback.onError(ret, msg);
                        return;
                    }

                    JSONObject data = jsonObject.optJSONObject("data");

                    // The null-activity check comes only after a ret of 0, so a server error is
                    // still reported even without an activity.
                    if (activity == null) {
                        callback.onError(-1, "activity is null");
                        return;
                    }

                    activity.runOnUiThread(() -> callback.onSuccess(data));
                } catch (Exception e) {
                    callback.onError(-1, "json params error:" + e);
                }
            }
        });
        runRunner();
    }

    /**
     * openIdList is joined with commas, so [a, b] becomes a,b and an empty list an empty string;
     * the list must not be null. The reply is handled as in addCreatePurchaseOrderMission,
     * including the null-activity error.
     */
    public static void addFbFriendSearchByOpenid(Activity activity, final List<String> openIdList, final Map<String, String> params, final IFNSysCallback<JSONObject> callback) {
        queue.addFirst(new SendHttpRequestMission("/fb/uids", 5) {

            @Override
            protected void onPrepareParam(Map<String, String> c_Params) {
                if (params != null) {
                    c_Params.putAll(params);
                }
                c_Params.put("openids", String.join(",", openIdList));
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                super.onResult(isSuccess, responseText);
                if (callback == null) {
                    FNLog.e(TAG, "addFbFriendSearchByOpenid callback is null");
                    return;
                }

                if (!isSuccess) {
                    FNLog.e(TAG, "addFbFriendSearchByOpenid isSuccess is false");
                    callback.onError(-1, "Network Connection Timed Out");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String msg = jsonObject.optString("msg");
                    int ret = jsonObject.optInt("ret");
                    if (ret != 0) {
                        callback.onError(ret, msg);
                        return;
                    }

                    JSONObject data = jsonObject.optJSONObject("data");

                    if (activity == null) {
                        callback.onError(-1, "activity is null");
                        return;
                    }

                    activity.runOnUiThread(() -> callback.onSuccess(data));
                } catch (Exception e) {
                    callback.onError(-1, "json params error:" + e);
                }
            }
        });
        runRunner();
    }
    /**
     * Reports a push statistic with evt set instead of report_type. pushOpr goes out as decimal
     * text, and the mission is queued at the head.
     */
    public static void addPushStarReportMission(String pushId, String pushContentId, String pushMsgId, int pushOpr) {
        queue.addFirst(new SendHttpRequestMission("/stats_sdk_new", 5) {
            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("evt", "t_push_stat");
                params.put("pushId", pushId);
                params.put("pushContentId", pushContentId);
                params.put("pushMsgId", pushMsgId);
                params.put("pushOpr", String.valueOf(pushOpr));
                addExtParaMap(params);
            }
        });
        runRunner();
    }

    /**
     * Generic call to an absolute URL with 5 retries. On the reply thread, the callback gets the
     * raw reply on success, or -1 with the failure message otherwise. ret is not inspected.
     */
    public static void addMission(String url, final Map<String, String> params, IFNSysCallback<String> callback) {
        queue.addFirst(new SendHttpRequestMission(url) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                if (callback == null) {
                    return;
                }
                if (isSuccess) {
                    callback.onSuccess(responseText);
                } else {
                    callback.onError(-1, responseText);
                }
            }
        });
        runRunner();
    }

    /**
     * Reads the usual ret, msg and data envelope. A failed post with an empty message calls
     * onFail(-1, default message). ret 0 calls onSuccess(msg, data), where data may be null. ret 3
     * with msg busy calls onFail(3, busy). Text that isn't JSON calls onFail(-1, default message).
     */
    public static void addMission(String url, final Map<String, String> params, IMissionCallback callback) {
        queue.addFirst(new SendHttpRequestMission(url) {
            @Override
            public void onPrepareParam(Map<String, String> c_Params) {
                if (params != null && !params.isEmpty()) {
                    c_Params.putAll(params);
                }
            }

            @Override
            protected void onResult(boolean isSuccess, String responseText) {
                if (callback == null) {
                    return;
                }
                int code = -1;
                String msg = "请求错误";
                if (!isSuccess) {
                    if (TextUtils.isEmpty(responseText)) {
                        responseText = msg;
                    }
                    callback.onFail(code, responseText);
                    return;
                }
                JSONObject data = null;
                try {
                    JSONObject tempJson = new JSONObject(responseText);
                    // A missing ret reads as -1 here, so an envelope without ret is a failure.
                    code = tempJson.optInt("ret", -1);
                    msg = tempJson.optString("msg", "请求错误");
                    if (code == 0) {
                        data = tempJson.optJSONObject("data");
                        callback.onSuccess(msg, data);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An explicitly empty msg in the reply leaves responseText as the raw reply, so
                // onFail then receives the whole body.
                if (!TextUtils.isEmpty(msg)) {
                    responseText = msg;
                }
                callback.onFail(code, responseText);
            }
        });
        runRunner();
    }

    /**
     * The unit of work the runner executes. perform is the whole contract, so addToQueue accepts
     * any implementation, not only HTTP missions.
     */
    public interface IMission {

        void perform();
    }

    /**
     * Builds a fresh map for each mission from app, device, network, system, player and role
     * values read at call time; nothing is cached here. Several keys carry the same value under
     * two names: appid and project_id, loginType and login_type, token and account_token, open_id
     * and fn_uid. Missions add or overwrite keys afterwards.
     */
    public static Map<String, String> createBaseParaMap() {
        Map<String, String> params = new HashMap<>();
        Context context = FNContext.getInstance().getApplicationContext();
        //Game信息
        params.put("package_id", FNUtils.getPackageName());
        params.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
        params.put("project_id", FNUtils.getApplicationMetaData("FN_APP_ID"));
        params.put("version", FNUtils.getAppVersionName());
        params.put("versionCode", String.valueOf(FNUtils.getAppVersionCode()));
        params.put("sdkVersion", "3.5.3");
        params.put("sdkVersionCode", "30503");
        params.put("ads", FNUtils.getApplicationMetaData("FN_CHANNEL_ID"));
        params.put("subPackageId", FNContext.getChannelSubPackageId());
        params.put("fnPackageId", FNContext.getFnPackageId());
        params.put("clickId", FNContext.getAdClickId());

        //设备Id信息
        params.put("android_id", FNDeviceIdManager.getInstance().getDeviceId("AndroidId"));
        params.put("oaid", FNDeviceIdManager.getInstance().getDeviceId("OAID"));
        params.put("guid", FNDeviceIdManager.getInstance().getDeviceId("Guid"));
        params.put("drmid", FNDeviceIdManager.getInstance().getDeviceId("DRMID"));
        params.put("gpsAdid", FNDeviceIdManager.getInstance().getDeviceId("GpsAdid"));

        //设置当前网络状态
        params.put("networkType", FNUtils.getNetworkType());

        //系统信息
        params.put("model", Build.MODEL.trim());
        params.put("brand", Build.BRAND);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("os_v", String.valueOf(Build.VERSION.SDK_INT));
        params.put("os", "android");
        params.put("device", "android");
        params.put("channel", "android");
        params.put("lang", FNUtils.getLang());
        params.put("time_zone", TimeZoneUtil.getTimeZone());
        params.put("tzIana", TimeZoneUtil.getIanaId());
        params.put("boot_time", String.valueOf(FNUtils.bootTime()));
        params.put("agent", FNDeviceInfo.getInstance().getUserAgent());
        params.put("fn6i", FNContext.getInstance().IPV6);
        params.put("device_name", FNDeviceInfo.getInstance().getDeviceName());
        // System time in whole seconds, so 1234567 ms becomes "1234".
        params.put("system_time", String.valueOf(System.currentTimeMillis() / 1000));

        //玩家信息
        params.put("openid", FNUserinfo.getInstance().Openid);
        params.put("_union_id", FNUserinfo.getInstance().UnionId);
        params.put("_mini_open_id", FNUserinfo.getInstance().MiniOpenid);
        params.put("gamePlatform", FNUtils.getApplicationMetaData("FN_GAME_PLATFORM"));
        params.put("channel_type", FNUtils.getApplicationMetaData("FN_GAME_PLATFORM"));
        params.put("open_id", FNUserinfo.getInstance().FnUid);
        params.put("loginType", "" + FNUserinfo.getInstance().LoginType);
        params.put("login_type", "" + FNUserinfo.getInstance().LoginType);
        params.put("zt_deviceid", SharedPreUtil.getString(context, "ztDeviceId", ""));
        params.put("fn_uid", FNUserinfo.getInstance().FnUid);
        params.put("fn_deviceid", FNUserinfo.getInstance().getDeviceId());
        params.put("adjust_id", FNAdjustInfo.getAdjustId());
        params.put("account_token", FNUserinfo.getInstance().Token);
        params.put("token", FNUserinfo.getInstance().Token);

        // Install and update times are sent only when package info is available; otherwise both
        // keys are absent.
        if (FNUtils.getPackageInfo() != null) {
            params.put("firstInstallTime", String.valueOf(FNUtils.getPackageInfo().firstInstallTime));
            params.put("lastUpdateTime", String.valueOf(FNUtils.getPackageInfo().lastUpdateTime));
        }

        //当前登录的角色zoneid和roleid等信息.
        params.put("zone_id", FNUserinfo.getRoleinfo().ZoneId);
        params.put("srole_id", FNUserinfo.getRoleinfo().RoleId);
        params.put("cp_uid", FNUserinfo.getRoleinfo().Uid);
        params.put("lvl", "" + FNUserinfo.getRoleinfo().Level);

        params.put("is_client_postback", GameConf.isClientPostback ? "1" : "0");
        params.put("protect", String.valueOf(FNContext.protect));

        return params;
    }

    /**
     * Adds the root, emulator and zone-region flags, each as the text of its value. A null map is
     * ignored.
     */
    public static void addExtParaMap(Map<String, String> params) {
        if (params == null) {
            return;
        }
        params.put("isRoot", String.valueOf(FNUtils.isRoot()));
        params.put("isEmulator", String.valueOf(FNUtils.isEmulator(FNContext.getInstance().getApplicationContext())));
        params.put("zoneRegion", String.valueOf(FNUserinfo.getRoleinfo().getZoneRegion()));
    }

    /**
     * Subclasses supply onPrepareParam and may override onResult and onOverCount; perform does the
     * rest. A mission's parameters are therefore built when the runner performs it, not when it is
     * queued.
     */
    public abstract static class SendHttpRequestMission implements IMission {

        /**
         * Complete request URL, fixed at construction.
         */
        private final String urlString;

        private final int maxRetryTimes;

        protected abstract void onPrepareParam(Map<String, String> param);

        /**
         * uri is appended to the SDK base URL behind /box, so /app/login becomes base +
         * /box/app/login. The base is read when the mission is constructed, so a base URL change
         * affects only missions created afterwards.
         */
        public SendHttpRequestMission(String uri, int maxRetryTimes) {
            this.urlString = ConfigHelp.getSdkBaseUrl() + "/box" + uri;
            this.maxRetryTimes = maxRetryTimes;
        }

        @SuppressWarnings("all")
        public SendHttpRequestMission(String url) {
            this.urlString = url;
            this.maxRetryTimes = 5;
        }

        @Override
        public void perform() {
            // Subclass values are written after the base map, so on equal keys the subclass wins.
            // For example, the login and account requests replace the base map's versionCode.
            final Map<String, String> params = createBaseParaMap();
            onPrepareParam(params);

            // The retry count travels with the post, and the callback fires only once per perform,
            // with onSuccess or onFailed.
            OkHttpUtil.post(urlString, params, maxRetryTimes, new Callback() {
                @Override
                public void onSuccess(String responseText) {
                    SendHttpRequestMission.this.onResult(true, responseText);
                }

                // Every failed post calls onResult(false, failureMsg) and then onOverCount(), in
                // that order. A subclass that reacts in both therefore acts twice per failure.
                @Override
                public void onFailed(int failureCode, String failureMsg) {
                    SendHttpRequestMission.this.onResult(false, failureMsg);
                    SendHttpRequestMission.this.onOverCount();
                }
            });
        }

        /**
         * The default ignores the reply, so an override that skips super changes nothing.
         */
        protected void onResult(boolean isSuccess, String responseText) {
        }

        /**
         * The default only writes a verbose log line.
         */
        protected void onOverCount() {
            FNLog.v(TAG, "It's Over.");
        }

        /**
         * Returns this unchanged, so it can be chained onto an anonymous mission inside addFirst
         * or addLast without altering it.
         */
        public SendHttpRequestMission improveLogLevel() {
            return this;
        }
    }
}
