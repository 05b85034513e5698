/*
 * Builds one string map per report type and hands it to report(), which wraps it in an anonymous
 * SendHttpRequestMission queued on FNMissions. The mission keeps the map and merges it into the
 * request parameters only when onPrepareParam runs, together with the event time and
 * FNMissions.addExtParaMap. Flags become "1" or "0" and numbers their String.valueOf text, so
 * every value sent is a string.
 */
package com.fensatec.missions;

import com.fensatec.analysis.FNActInfo;
import com.fensatec.callback.data.FNPayData;
import com.fensatec.common.log.FNLog;
import com.fensatec.net.ProbeResult;
import com.fensatec.user.FNUserinfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Overseas data and funnel reports. Each method queues one SendHttpRequestMission through
 * FNMissions.addToQueue; the request carries the base fields plus the fields given here. Replies
 * are not read.
 */
public class FNDataMissions {
    private static final String TAG = "FNDataMissions";

    public static void addLevelReportMission(Map<String, String> data) {
        Map<String, String> fields = copy(data);
        // Put after the copy, so the role level replaces any "level" the caller passed, while the
        // caller's own map is left untouched.
        fields.put("level", String.valueOf(FNUserinfo.getRoleinfo().Level));
        report("/data/level", fields);
    }

    public static void addOpenIdReportMission() {
        Map<String, String> fields = new HashMap<>();
        // Both flags are read from the shared FNUserinfo instance at call time, not when the
        // request is sent.
        fields.put("is_new_user", FNUserinfo.getInstance().IsNewUser ? "1" : "0");
        fields.put("is_new_device", FNUserinfo.getInstance().IsNewDevice ? "1" : "0");
        report("/data/openid", fields);
    }

    /**
     * The activity fields come from FNActInfo.toJson; entries of data are added after them and win.
     */
    public static void addBehaviorReportMission(FNActInfo actInfo, Map<String, String> data) {
        Map<String, String> fields = new HashMap<>();
        if (actInfo != null) {
            JSONObject json = actInfo.toJson();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // optString turns each value, nested objects included, into its string form, so
                // the request carries flat strings.
                fields.put(key, json.optString(key));
            }
        }
        if (data != null) {
            fields.putAll(data);
        }
        report("/data/behavior", fields);
    }

    public static void addReportLoginMission(long registerTime, boolean isNewUser) {
        Map<String, String> fields = new HashMap<>();
        fields.put("register_time", String.valueOf(registerTime));
        fields.put("is_new_user", isNewUser ? "1" : "0");
        report("/data/login", fields);
    }

    public static void addRegisterReportMission() {
        // Carries only the base, time and extra fields that report() adds.
        report("/data/register", new HashMap<>());
    }

    public static void addPayReportMission(FNPayData payData) {
        Map<String, String> fields = new HashMap<>();
        // String.valueOf gives FNPayData's toString, or the text "null" when payData is null.
        fields.put("pay_data", String.valueOf(payData));
        report("/data/pay", fields);
    }

    public static void addADReportMission(String sceneId, String adType, int adStep, int result, String adChannel, float amount) {
        Map<String, String> fields = new HashMap<>();
        fields.put("scene_id", sceneId);
        fields.put("ad_type", adType);
        fields.put("ad_step", String.valueOf(adStep));
        fields.put("result", String.valueOf(result));
        fields.put("ad_channel", adChannel);
        fields.put("amount", String.valueOf(amount));
        report("/data/ad", fields);
    }

    public static void commonReport(Map<String, String> data) {
        // Sends the caller's fields on their own under /data/common, with only what report() adds
        // on top.
        report("/data/common", copy(data));
    }

    /**
     * durationMs is sent in whole seconds, as the non-overseas online report does.
     */
    public static void addOnlineReportMission(long durationMs, int loginType) {
        Map<String, String> fields = new HashMap<>();
        // Integer division truncates: 2500 ms is sent as "2", 999 ms as "0".
        fields.put("duration", String.valueOf(durationMs / 1000));
        fields.put("login_type", String.valueOf(loginType));
        report("/data/online", fields);
    }

    public static void addPurchaseStepMission(int step, String detail, int result) {
        Map<String, String> fields = new HashMap<>();
        fields.put("step", String.valueOf(step));
        fields.put("detail", detail);
        fields.put("result", String.valueOf(result));
        report("/data/purchase_step", fields);
    }

    public static void addLoginStepMission(int funId, int step, int loginType, String data) {
        Map<String, String> fields = new HashMap<>();
        fields.put("fun_id", String.valueOf(funId));
        fields.put("step", String.valueOf(step));
        fields.put("login_type", String.valueOf(loginType));
        fields.put("data", data);
        report("/data/login_step", fields);
    }

    public static void addProbeTaskReportMission(ProbeResult result) {
        // A null result queues nothing.
        if (result == null) {
            return;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("url", result.url);
        fields.put("host", result.hostName);
        fields.put("ip", result.hostIP);
        fields.put("port", String.valueOf(result.port));
        fields.put("dns_cost_ms", String.valueOf(result.dnsCostMs));
        fields.put("http_code", String.valueOf(result.httpCode));
        fields.put("avg_rtt_ms", String.valueOf(result.avgRttMs));
        fields.put("min_rtt_ms", String.valueOf(result.minRttMs));
        fields.put("max_rtt_ms", String.valueOf(result.maxRttMs));
        fields.put("jitter_ms", String.valueOf(result.jitterMs));
        fields.put("loss_rate", String.valueOf(result.lossRate));
        fields.put("success_rate", String.valueOf(result.successRate));
        fields.put("timestamp_ms", String.valueOf(result.timestampMs));
        fields.put("network_type", result.networkType);
        fields.put("carrier", result.carrier);
        fields.put("vpn", result.vpn ? "1" : "0");
        fields.put("score", String.valueOf(result.score));
        report("/data/probe", fields);
    }

    private static Map<String, String> copy(Map<String, String> data) {
        // A null map gives an empty one; otherwise a new map, so later changes to the caller's map
        // do not reach the queued report.
        return data == null ? new HashMap<>() : new HashMap<>(data);
    }

    /**
     * Queues the report under <base>/box + path. The fields go on top of the base map, followed by
     * the event time and the root/emulator/zone fields. Null values are dropped by OkHttpUtil.
     */
    private static void report(final String path, final Map<String, String> fields) {
        FNLog.d(TAG, "report >> path:" + path + " fields:" + fields);
        // The mission keeps a reference to fields; every caller above passes a map it built itself
        // and does not touch again.
        FNMissions.addToQueue(new FNMissions.SendHttpRequestMission(path, 5) {
            @Override
            protected void onPrepareParam(Map<String, String> params) {
                // Caller fields go in first, so event_time replaces any caller entry of that name,
                // and addExtParaMap writes after both.
                params.putAll(fields);
                // Evaluated when the mission prepares its parameters, so it is the send-time in
                // whole seconds, not the moment report() was called.
                params.put("event_time", String.valueOf(System.currentTimeMillis() / 1000));
                FNMissions.addExtParaMap(params);
            }
        });
    }
}
