package com.fensatec;

import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.missions.FNMissions;

import org.json.JSONObject;

/**
 * App update check, run once the device ids are ready: asks the server whether this version must
 * be updated, keeps the answer in GameConf.isForceUpdate and tells the plugins.
 */
public class FNAppUpdate {
    private static final String TAG = FNAppUpdate.class.getSimpleName();

    private FNAppUpdate() {
    }

    public static void checkUpdate() {
        FNLog.d(TAG, "checkUpdate >>");
        FNMissions.addCheckForceUpdateMission((isSuccess, responseText) -> {
            if (!isSuccess) {
                FNLog.w(TAG, "checkUpdate >> failed:" + responseText);
                return;
            }
            JSONObject json = new JSONObject(responseText);
            if (json.getInt("ret") != 0) {
                FNLog.w(TAG, "checkUpdate >> ret:" + json.getInt("ret") + " msg:" + json.optString("msg"));
                return;
            }
            GameConf.isForceUpdate = json.getJSONObject("data").getBoolean("force_update");
            FNLog.i(TAG, "checkUpdate >> isForceUpdate:" + GameConf.isForceUpdate);
            FNLifecycleBroadcast.getInstance().onVersionCheckUpdate();
            if (GameConf.isForceUpdate) {
                FNLifecycleBroadcast.getInstance().onAppUpdate();
            }
        });
    }
}
