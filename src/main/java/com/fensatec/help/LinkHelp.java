/*
 * Handles deep-link intents and builds web links that carry the current user, role and device
 * context. receiveIntent stores the link query in FNContext and, for source=uid, queues the uid
 * task once in the static taskList. checkTask then opens the direct-entry page in the browser, but
 * only when the stored fnUid, zoneId and roleId are all present. openLink merges default context
 * fields with caller params into a query string and opens the result in LinkActivity or in an
 * external viewer.
 */
package com.fensatec.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fensatec.FNAdjustInfo;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.TimeZoneUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkHelp {
    private static final String TAG = "LinkHelp";
    public static final String TASK_SOURCE_APPCHARGE = "appcharge";
    public static final String TASK_SOURCE_UID = "uid";
    /**
     * Names of pending deep-link tasks, created lazily by either method. While a name is in the
     * list it cannot be queued again, until checkTask removes it.
     */
    private static List<String> taskList;

    public static void receiveIntent(Context context, Intent intent) {
        if (intent != null) {
            String dataString = intent.getDataString();
            FNLog.i(TAG, "dataString:" + dataString);
            Uri data = intent.getData();
            if (data != null) {
                String query = data.getQuery();
                FNLog.i(TAG, "query:" + query);
                if (!TextUtils.isEmpty(query)) {
                    // Only a non-empty query replaces the stored deeplink query, so a link without
                    // a query keeps the previous value.
                    FNContext.getInstance().setDeeplinkQuery(query);
                }
                String source = data.getQueryParameter("source");
                FNLog.i(TAG, "source:" + source);
                if (TASK_SOURCE_UID.equals(source)) {
                    if (taskList == null) {
                        taskList = new ArrayList();
                    }
                    // A second uid link that arrives while the task is still pending is ignored,
                    // so each queued task triggers checkTask once from here.
                    if (!taskList.contains(TASK_SOURCE_UID)) {
                        taskList.add(TASK_SOURCE_UID);
                        checkTask(context, TASK_SOURCE_UID);
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a name that is not in taskList. It can be called again later with
     * TASK_SOURCE_UID to retry a task that was left pending.
     */
    public static void checkTask(Context context, String taskName) {
        FNLog.d(TAG, "checkTask >> taskName:" + taskName);
        if (taskList == null) {
            taskList = new ArrayList();
        }
        if (taskList.contains(taskName)) {
            if (TASK_SOURCE_UID.equals(taskName)) {
                String fnUid = SharedPreUtil.getString(context, "fnUid", "");
                String zoneId = SharedPreUtil.getString(context, "zoneId", "");
                String roleId = SharedPreUtil.getString(context, "roleId", "");
                // If any of the three stored values is missing, the task stays in the list, so a
                // later checkTask call can still open the page.
                if (TextUtils.isEmpty(fnUid) || TextUtils.isEmpty(zoneId) || TextUtils.isEmpty(roleId)) {
                    FNLog.w(TAG, "checkTask >> 存在空值 fnUid:" + fnUid + " zoneId:" + zoneId + " roleId:" + roleId);
                    return;
                }
                FNUtils.jumpBrowser(context, ConfigHelp.getSdkBaseUrl() + "/box/app/direct?appid=" + FNUtils.getApplicationMetaData("FN_APP_ID") + "&fn_uid=" + fnUid + "&roleid=" + roleId + "&zoneid=" + zoneId);
                // The task is removed only after the browser jump, which lets a new uid link queue
                // it again.
                taskList.remove(TASK_SOURCE_UID);
                return;
            }
            // Any other queued name is logged and left in the list.
            FNLog.w(TAG, "checkTask >> 暂不支持此任务");
        }
    }

    /**
     * An empty scene is reported through callback.onError(-1). Otherwise the callback is either
     * handed to LinkActivity or answered right after the view intent starts.
     */
    public static void openLink(String sceneName, boolean inApp, Map<String, String> params, IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "openLink >> scene:" + sceneName + " inApp:" + inApp + " extend:" + params + " callback:" + callback);
        if (TextUtils.isEmpty(sceneName)) {
            if (callback != null) {
                callback.onError(-1, "scene is empty");
            }
            return;
        }
        Map<String, String> extend = new HashMap<>();
        extend.put("fnUid", FNUserinfo.getInstance().FnUid);
        extend.put("zoneId", FNUserinfo.getRoleinfo().ZoneId);
        extend.put("roleId", FNUserinfo.getRoleinfo().RoleId);
        extend.put("lang", FNUtils.getLanguage());
        extend.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
        extend.put("wv", "1");
        extend.put("tz", TimeZoneUtil.getTimeZone());
        extend.put("tzIana", TimeZoneUtil.getIanaId());
        extend.put("adjustid", FNAdjustInfo.getAdjustId());
        extend.put("model", Build.MODEL.trim());
        extend.put("manufacturer", Build.MANUFACTURER);
        extend.put("deviceid", FNUserinfo.getInstance().getDeviceId());
        extend.put("os", "android");
        extend.put("osVersion", Build.VERSION.RELEASE);
        extend.put("zoneRegion", String.valueOf(FNUserinfo.getRoleinfo().getZoneRegion()));
        extend.put("scene", sceneName);
        // Caller params are applied last, so a matching key, including scene, replaces the default
        // value.
        if (params != null) {
            extend.putAll(params);
        }
        StringBuilder sb = new StringBuilder(ConfigHelp.getSdkBaseUrl() + "/box/links");
        // make sure the base URL ends with a separator before appending the query parameters
        int lastIndexOf = sb.lastIndexOf("?");
        // Example: "/box/links" has no '?' and does not end in '/', so it becomes "/box/links/?".
        // A base already ending in '?' gets nothing added, and a base with an earlier '?' gets
        // '&'.
        if (lastIndexOf == -1) {
            if (sb.lastIndexOf("/") != sb.length() - 1) {
                sb.append("/");
            }
            sb.append("?");
        } else if (lastIndexOf != sb.length() - 1) {
            sb.append("&");
        }
        // HashMap order is not fixed, and every pair ends in '&', so the URL keeps a trailing '&'.
        // Each value is percent-encoded; if encoding fails, the raw value is sent.
        for (String key : extend.keySet()) {
            // A null map value becomes the text "null" before it is encoded.
            String value = String.valueOf(extend.get(key));
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            sb.append(key + "=" + value + "&");
        }
        String mainUrl = sb.toString();
        FNLog.d(TAG, "openLink >> mainUrl:" + mainUrl);
        Activity activity = FNContext.getInstance().getGameActivity();
        // On the in-app path, LinkActivity receives the callback and reports the result. The
        // external path reports success as soon as the intent is started, without checking the
        // outcome.
        if (inApp) {
            LinkActivity.launch(activity, mainUrl, callback);
            return;
        }
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(mainUrl)));
        if (callback != null) {
            callback.onSuccess(true);
        }
    }
}
