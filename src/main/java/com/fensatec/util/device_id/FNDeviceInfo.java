package com.fensatec.util.device_id;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.fensatec.common.log.FNLog;

/**
 * Device user agent and name, read once by init.
 */
public class FNDeviceInfo {

    private static final String TAG = "FNDeviceInfo";
    private static final FNDeviceInfo INSTANCE = new FNDeviceInfo();

    private String userAgent = "";
    private String deviceName = "";

    private FNDeviceInfo() {
    }

    public static FNDeviceInfo getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (context == null) {
            FNLog.e(TAG, "init >> context is null");
            return;
        }
        String ua = null;
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            // No usable WebView: fall back to the VM's HTTP agent.
            FNLog.e(TAG, "init >> getDefaultUserAgent error:" + e);
        }
        if (TextUtils.isEmpty(ua)) {
            ua = System.getProperty("http.agent", "");
        }
        userAgent = ua;

        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        deviceName = TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    /**
     * The default WebView user agent, "" before init.
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * The user-visible device name (Settings), else the model; "" before init.
     */
    public String getDeviceName() {
        return deviceName;
    }
}
