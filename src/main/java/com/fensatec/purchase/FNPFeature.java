/*
 * Process-wide singleton holding a feature switch, its JSON data, a UI version derived from that
 * data, and a local currency code. setEnabled is the only path that sets the switch, the data and
 * the version, always together. The currency is set separately and falls back to USD.
 */
package com.fensatec.purchase;

import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

import org.json.JSONObject;

public class FNPFeature {

    private static final String TAG = FNPFeature.class.getSimpleName();

    /**
     * 默认版本
     */
    public static final int UI_VER_DEFAULT = 0;

    /**
     * V2版本
     */
    public static final int UI_VER_V2 = 2;

    /**
     * V3版本
     */
    public static final int UI_VER_V3 = 3;

    public static final String DEFAULT_CURRENCY = "USD";

    // 当前pfeature是否打开
    private boolean mEnabled = false;
    // 当前版本
    private int mUiVer = UI_VER_DEFAULT;
    // 数据
    private JSONObject jsonObject;

    private String localCurrencyCode;

    private FNPFeature() {
    }

    private static class SingletonHolder {
        private static final FNPFeature INSTANCE = new FNPFeature();
    }

    public static FNPFeature getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setEnabled(boolean enabled, JSONObject info) {
        FNLog.d(TAG, "setEnabled >> enabled:" + enabled + " data:" + info);
        mEnabled = enabled;
        jsonObject = info;
        // optInt yields 0 when uiVer is absent or not numeric, and a null info also passes 0;
        // setVersion then turns that 0 into 2.
        setVersion(info != null ? info.optInt("uiVer", UI_VER_DEFAULT) : UI_VER_DEFAULT);
    }

    private void setVersion(int version) {
        FNLog.d(TAG, "setVersion >> uiVer:" + version);
        // mUiVer stays UI_VER_DEFAULT (0) only until the first setEnabled, and afterwards is 2 or
        // 3: an input of 3 gives V3, while 0, 2 or 7 all become V2.
        if (version == UI_VER_V3) {
            mUiVer = version;
            return;
        }
        // 非V3一律按V2处理
        mUiVer = UI_VER_V2;
    }

    public void setLocalCurrencyCode(String currencyCode) {
        FNLog.d(TAG, "setLocalCurrencyCode >> currencyCode:" + currencyCode);
        localCurrencyCode = currencyCode;
    }

    public String getLocalCurrencyCode() {
        // Null and empty both return USD, so callers never get an empty code.
        if (TextUtils.isEmpty(localCurrencyCode)) {
            return DEFAULT_CURRENCY;
        }
        return localCurrencyCode;
    }

    public JSONObject getInfo() {
        return jsonObject;
    }

    public int getVersion() {
        return mUiVer;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isV3() {
        return mUiVer == UI_VER_V3;
    }
}
