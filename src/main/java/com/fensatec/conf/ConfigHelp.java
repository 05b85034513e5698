package com.fensatec.conf;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.LocaleUtil;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.util.FNUtils;

public class ConfigHelp {
    private static final String TAG = "ConfigHelp";
    // 打包类型，取值见ReleaseType
    private static int releaseType;
    // 游戏版本号
    private static String gameVersion = "";
    // 当前语言
    private static String language = "";
    // 域名
    private static String sdkBaseUrl = "";
    //是否国外环境
    private static boolean isOverseasEnv;

    // 设置是否使用测试环境
    public static void setTestEnv(boolean enabled) {
        FNLog.d(TAG, "setTestEnv >> isTestEnv:" + enabled);
        Context context = FNContext.getInstance().getApplicationContext();
        // The flag is stored before isTestEnv is called below, so the rebuilt URL reflects the new
        // choice. It also replaces any URL set through setSdkBaseUrl.
        SharedPreUtil.putBoolean(context, "activeTestEnv", enabled);
        String domain = FNUtils.getApplicationMetaData(context, "FN_DOMAIN");
        String domainTest = FNUtils.getApplicationMetaData(context, "FN_DOMAIN_TEST");
        sdkBaseUrl = "https://" + (isTestEnv() ? domainTest : domain);
    }

    public static boolean isTestEnv() {
        Context context = FNContext.getInstance().getApplicationContext();
        // The FN_DEBUG default applies only while the preference has never been written. For
        // example, with FN_DEBUG "true" and no stored flag this returns true, but after
        // setTestEnv(false) it returns false.
        return SharedPreUtil.getBoolean(context, "activeTestEnv", "true".equals(FNUtils.getApplicationMetaData(context, "FN_DEBUG")));
    }

    public static void setReleaseType(int releaseType) {
        FNLog.d(TAG, "setReleaseType >> releaseType:" + releaseType);
        ConfigHelp.releaseType = releaseType;
    }

    public static void setGameVersion(String gameVersion) {
        FNLog.d(TAG, "setGameVersion >> gameVersion:" + gameVersion);
        ConfigHelp.gameVersion = gameVersion;
    }

    public static void setLanguage(String lang) {
        FNLog.v(TAG, "setLanguage >> lang:" + lang);
        // Null or empty input becomes "", otherwise surrounding whitespace is trimmed, so " en "
        // becomes "en". The result is applied to both the application context and the game
        // activity.
        language = TextUtils.isEmpty(lang) ? "" : lang.trim();
        Context app = FNContext.getInstance().getApplicationContext();
        LocaleUtil.applyLanguage(app, language);
        LocaleUtil.applyLanguage(FNContext.getInstance().getGameActivity(), language);
    }

    public static String getSdkBaseUrl() {
        // A cached URL is returned only when checkLink accepts it. Otherwise the URL is rebuilt
        // from meta-data with the same rule as setTestEnv and cached.
        if (FNUtils.checkLink(sdkBaseUrl)) {
            return sdkBaseUrl;
        }
        Context context = FNContext.getInstance().getApplicationContext();
        String domain = FNUtils.getApplicationMetaData(context, "FN_DOMAIN");
        String domainTest = FNUtils.getApplicationMetaData(context, "FN_DOMAIN_TEST");
        sdkBaseUrl = "https://" + (isTestEnv() ? domainTest : domain);
        return sdkBaseUrl;
    }

    public static void setSdkBaseUrl(String sdkBaseUrl) {
        FNLog.d(TAG,"setBaseUrl >> sdkBaseUrl:" + sdkBaseUrl);
        // A URL that checkLink rejects is ignored and the previous URL stays in place.
        if (!FNUtils.checkLink(sdkBaseUrl)) {
            return;
        }
        ConfigHelp.sdkBaseUrl = sdkBaseUrl;
    }

    public static void initFlags(Application application) {
        if (FNUtils.hasLibMonoSoFile(application)) {
            FNLog.e(TAG, "存在libmono*.so 请检查是否为Unity Mono方式出包，兼容性检查！");
        }
        String domain = FNUtils.getApplicationMetaData(application, "FN_DOMAIN");
        if (TextUtils.isEmpty(domain)) {
            // A missing FN_DOMAIN stops SDK initialization with an exception instead of building a
            // URL from an empty host.
            throw new IllegalArgumentException("FN_DOMAIN 未配置，无法正常运行");
        }
        // The environment counts as overseas exactly when the domain lacks this fixed suffix.
        isOverseasEnv = !domain.contains(".gamevendor.example");
        FNLog.d(TAG, "initFlags >> isOverseasEnv:" + isOverseasEnv);
    }

    public static String getGameVersion() {
        return gameVersion;
    }

    public static String getLanguage() {
        return language;
    }

    public static int getReleaseType() {
        return releaseType;
    }

    public static boolean isOverseasEnv() {
        return isOverseasEnv;
    }

    /**
     * These are the allowed values for releaseType. The field starts at NONE (0) because it is
     * never explicitly initialised.
     */
    public interface ReleaseType {
        int NONE = 0;
        int RELEASE = 1;
        int AUDIT = 2;
    }
}
