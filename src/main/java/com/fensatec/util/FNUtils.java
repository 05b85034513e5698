/*
 * Static helpers for an Android game SDK that read package identity (version name and code,
 * package name, label, manifest meta-data), network and device state, and locale-derived language
 * strings, and that choose login and pay methods from manifest meta-data and stored preferences.
 * Most no-argument helpers get the application context through FNContext.getInstance(), so that
 * singleton must be ready before they are called. Version name, version code, package name, the
 * filtered meta-data map and the root and emulator flags are memoized in static fields and never
 * reset for the life of the process. getLoginType, getCurrentPayType, getLoginMethodList and
 * getPayMethodList all read through getApplicationMetaData, so they can only see meta-data keys
 * that start with FN_ or XG.
 */
package com.fensatec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fensatec.FNApplication;
import com.fensatec.FNContext;
import com.fensatec.bean.LanguageBean;
import com.fensatec.common.data.LocaleUtil;
import com.fensatec.common.data.ResourceUtil;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.EmulatorDetect;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.conf.GameConf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.NetworkInterface;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FNUtils {
    private static final String Tag = FNUtils.class.getSimpleName();

    /**
     * Opens the system app-details screen for this package. FLAG_ACTIVITY_NEW_TASK is added so the
     * call also works when the context is not an Activity.
     */
    public static void openAppDetailSettingPage(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * Returns one of "NONE", "WIFI" or "4G". Any available active network whose Wi-Fi entry is not
     * connected or connecting is reported as "4G". For example, an available active network with a
     * DISCONNECTED Wi-Fi state gives "4G", whatever the real transport is.
     */
    public static String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FNContext.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return "NONE";
        }

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetInfo && activeNetInfo.isAvailable()) {
            // Wi-Fi state is queried separately from the active network, and a CONNECTING Wi-Fi
            // already counts as "WIFI".
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != wifiNetInfo) {
                NetworkInfo.State state = wifiNetInfo.getState();
                if (null != state && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return "WIFI";
                }
            }
            return "4G";
        } else {
            return "NONE";
        }
    }

    /**
     * Stays null until a lookup succeeds.
     */
    private static String cachedAppVersionName = null;

    /**
     * Loads the value lazily. If the package lookup throws, the cache stays null, null is
     * returned, and the next call tries again. The method is not synchronized, so concurrent first
     * calls may each query and each write the same value.
     */
    public static String getAppVersionName() {
        if (null == cachedAppVersionName) {
            Context appContext = FNContext.getInstance().getApplicationContext();
            PackageManager packageManager = appContext.getPackageManager();
            String packName = appContext.getPackageName();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packName, 0);
                String appVersionName = packageInfo.versionName;
                cachedAppVersionName = appVersionName;
            } catch (Throwable e) {
                Log.d(Tag, e.getMessage() + e);
            }
        }
        return cachedAppVersionName;
    }

    private static Long cachedAppVersionCode = null;

    /**
     * A successful result is cached. On failure 0L is returned without caching, so a later call
     * retries. For example, a manifest versionCode of 42 gives 42L.
     */
    public static Long getAppVersionCode() {
        if (null != cachedAppVersionCode) {
            return cachedAppVersionCode;
        }
        Context appContext = FNContext.getInstance().getApplicationContext();
        try {
            PackageManager packageManager = appContext.getPackageManager();
            String packName = appContext.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packName, 0);
            // Below API 28 only the int versionCode exists, and it is widened to Long. From API 28
            // on, getLongVersionCode also carries the major-version bits, and the int field is
            // used only if that call throws.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                Long appVersionCode = Long.valueOf(packageInfo.versionCode);
                cachedAppVersionCode = appVersionCode;
            } else {
                try {
                    Long appVersionCode = packageInfo.getLongVersionCode();
                    cachedAppVersionCode = appVersionCode;
                } catch (Exception e) {
                    Long appVersionCode = Long.valueOf(packageInfo.versionCode);
                    cachedAppVersionCode = appVersionCode;
                    e.printStackTrace();
                }
            }
            return cachedAppVersionCode;
        } catch (Throwable e) {
            Log.d(Tag, e.getMessage() + e);
        }
        return 0L;
    }

    /**
     * Filled on first use by the no-argument getPackageName and then reused.
     */
    private static String cachedPackageName;

    public static String getPackageName() {
        if (null == cachedPackageName) {
            Context appContext = FNContext.getInstance().getApplicationContext();
            cachedPackageName = appContext.getPackageName();
        }
        return cachedPackageName;
    }

    /**
     * Holds only the FN_/XG meta-data entries, with every value turned into a String. It stays
     * null until a build succeeds.
     */
    private static Map<String, String> cachedMetaData = null;
    /**
     * A zero-length array used only as the monitor for building cachedMetaData.
     */
    private static byte[] cachedMetaDataLock = new byte[0];

    /**
     * Uses the application context from FNContext, which must already be set.
     */
    public static String getApplicationMetaData(String key) {
        Context appContext = FNContext.getInstance().getApplicationContext();
        return getApplicationMetaData(appContext, key);
    }

    /**
     * Looks up a string resource by name at runtime. A non-positive id is treated as not found and
     * gives an empty string.
     */
    public static String getGoogleLoginClientId() {
        final Context appContext = FNContext.getInstance().getApplicationContext();
        int id = ResourceUtil.getIdByName(appContext, "google_login_client_id", "string");
        if (id > 0) {
            return ResourceUtil.getStringById(appContext, id);
        }
        return "";
    }

    /**
     * Works the same way as getGoogleLoginClientId, for a different resource name.
     */
    public static String getGooglePlayGamesAppId() {
        final Context appContext = FNContext.getInstance().getApplicationContext();
        int id = ResourceUtil.getIdByName(appContext, "google_play_games_app_id", "string");
        if (id > 0) {
            return ResourceUtil.getStringById(appContext, id);
        }
        return "";
    }

    /**
     * Uses double-checked locking so the manifest is parsed once. The context only matters on the
     * first successful call, and later calls answer from the cache whatever context they pass.
     * Values go through String.valueOf, so a manifest boolean true becomes "true" and an integer 5
     * becomes "5". If the package lookup fails, the map stays null, this call returns null, and
     * the next call retries.
     */
    public static String getApplicationMetaData(final Context context, final String key) {
        if (null == cachedMetaData) {
            synchronized (cachedMetaDataLock) {
                if (null == cachedMetaData) {
                    try {
                        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        cachedMetaData = new HashMap<String, String>();
                        Iterator<String> keyIterator = applicationInfo.metaData.keySet().iterator();
                        while (keyIterator.hasNext()) {
                            String metaKey = keyIterator.next();
                            // Only keys with these prefixes are cached. Any other key returns null
                            // here even if the manifest declares it.
                            if (metaKey.startsWith("FN_") || metaKey.startsWith("XG")) {
                                String value = String.valueOf(applicationInfo.metaData.get(metaKey));
                                cachedMetaData.put(metaKey, value);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d(Tag, e.getMessage() + e);
                    }
                }
            }
        }
        return null == cachedMetaData ? null : cachedMetaData.get(key);
    }

    /**
     * Returns the label as text, or null if the lookup throws.
     */
    public static String getApplicationName() {
        Context appContext = FNContext.getInstance().getApplicationContext();
        String appName = null;
        try {
            PackageManager packageManager = appContext.getPackageManager();
            ApplicationInfo applicationInfo = appContext.getApplicationInfo();
            appName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (Throwable e) {
            Log.d(Tag, e.getMessage() + e);
        }
        return appName;
    }


    /**
     * Cache for isRoot. It is filled only after privacy agreement.
     */
    private static Boolean cachedIsRoot = null;

    /**
     * Compares the calling thread's looper with the main looper. A worker thread that has no
     * looper returns false.
     */
    public static boolean isMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }
        return false;
    }

    /**
     * Writes into the app's private files directory. MODE_PRIVATE replaces any existing file of
     * the same name. Closing the writer also closes the underlying stream. An IOException is
     * printed and swallowed, so callers cannot tell the write failed.
     */
    public static void saveFileToLocal(String filename, String fileContent, Context context) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter ow = new OutputStreamWriter(fos, "UTF-8");
            ow.write(fileContent);
            ow.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file one char at a time as UTF-8. A missing file raises
     * FileNotFoundException, which is an IOException, so defaultValue is returned. For example,
     * reading an absent file with defaultValue "{}" returns "{}".
     */
    public static String readFileFromLocal(String filename, String defaultValue, Context context) {
        String result = defaultValue;
        try {
            FileInputStream fis = context.openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            int len;
            while ((len = br.read()) > -1) {
                sb.append((char) len);
            }
            br.close();
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the lookup throws, so callers must check for null.
     */
    public static PackageInfo getPackageInfo() {
        Context appContext = FNContext.getInstance().getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        String packName = appContext.getPackageName();
        try {
            return packageManager.getPackageInfo(packName, 0);
        } catch (Throwable e) {
            Log.d(Tag, e.getMessage() + e);
            return null;
        }
    }

    /**
     * Looks at only the most recent task and compares its top activity's class name with cls. True
     * means that activity is already in front.
     */
    public static boolean isMultipleClick(Class cls) {
        ActivityManager activityManager = (ActivityManager) FNContext.getInstance().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo taskInfo = activityManager.getRunningTasks(1).get(0);
        String topClassName = taskInfo.topActivity.getClassName();
        Log.d(Tag, topClassName);
        return topClassName.equals(cls.getName());
    }

    /**
     * Subtracts the time since boot from the wall clock to estimate the boot timestamp in
     * milliseconds. For example, a clock of 1,000,000,000 ms and 400,000 ms since boot give
     * 999,600,000. The result shifts if the wall clock is changed.
     */
    public static long bootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Reads the global "device_name" setting. This may be null where that setting is not present.
     */
    public static String getDeviceName(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "device_name");
    }

    /**
     * Returns null when Wi-Fi is disabled, otherwise the MAC that WifiInfo reports. It also writes
     * an empty string to the "mac" preference every time it gets that far.
     */
    public static String getMacDefault(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        String mac = wifiInfo.getMacAddress();
        SharedPreUtil.putString(context, "mac", "");
        Log.e("PrivacyMission", "Android 6.0之前获取的mac：" + mac);
        return mac;
    }

    /**
     * Scans network interfaces for the one named "wlan0", compared without regard to case. It
     * returns "" if that interface has no hardware address. It returns null if there is no such
     * interface or an exception occurs.
     */
    private static String getMacFromHardware() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder macBuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X formats each byte as two uppercase hex digits; a negative byte such as
                    // -1 becomes "FF". The bytes {0x0A, 0x1B} build "0A:1B:".
                    macBuilder.append(String.format("%02X:", b));
                }
                // The builder is empty only for a zero-length address. Otherwise the trailing
                // colon is removed, so "0A:1B:" becomes "0A:1B".
                if (!TextUtils.isEmpty(macBuilder)) {
                    // drop the trailing ':'
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }
                Log.e("PrivacyMission", "Android 7.0之后获取的mac：" + macBuilder.toString());
                return macBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the command string through Runtime.exec and returns the first output line, trimmed. It
     * returns null when there is no output or an IOException occurs.
     */
    public static String getMacAddress() {
        String mac = null;
        try {
            Process process = Runtime.getRuntime().exec("cat/sys/class/net/wlan0/address");
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            LineNumberReader lnr = new LineNumberReader(isr);
            String line = lnr.readLine();
            if (line != null) {
                mac = line.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("PrivacyMission", "Android 6.0-7.0 获取的mac:" + mac);
        return mac;
    }

    /**
     * Before FNContext.agreePrivacy is set this returns false without caching, so the real check
     * runs on the first call after agreement. After that the stored result is returned.
     */
    public static boolean isRoot() {
        if (null != cachedIsRoot) {
            return cachedIsRoot;
        }
        if (!FNContext.agreePrivacy) {
            return false;
        }

        cachedIsRoot = EmulatorDetect.isRoot();
        return cachedIsRoot;
    }

    private static Boolean cachedIsEmulator = null;

    /**
     * Works like isRoot. A null context, or a call before privacy agreement, returns false without
     * filling the cache.
     */
    public static boolean isEmulator(Context context) {
        if (null != cachedIsEmulator) {
            return cachedIsEmulator;
        }
        if (null == context || !FNContext.agreePrivacy) {
            return false;
        }

        cachedIsEmulator = EmulatorDetect.isEmulator(context);
        return cachedIsEmulator;
    }

    /**
     * Checks whether a content provider with exactly this class name is declared in the app's
     * manifest. A null providers array is treated as empty. A failed package lookup returns false.
     */
    public static boolean isImport(Context context, String className) {
        boolean isImport = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = null == packageInfo.providers ? new ProviderInfo[0] : packageInfo.providers;
            for (ProviderInfo provider : providers) {
                Log.d(Tag, "provider.name:" + provider.name);
                if (className.equals(provider.name)) {
                    isImport = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isImport;
    }

    /**
     * A duration of 0 or less becomes 30 ms, and an amplitude of 0 or less becomes 1. On API 26
     * and later, createOneShot accepts amplitudes only from 1 to 255 (or the platform default
     * constant). Older versions use only the duration. The service comes from
     * FNApplication.getAppContext(), not from FNContext.
     */
    public static void vibratorFeedback(int duration, int amplitude) {
        if (duration <= 0) {
            duration = 30;
        }
        if (amplitude <= 0) {
            amplitude = 1;
        }
        Vibrator vibrator = (Vibrator) FNApplication.getAppContext().
                getSystemService(Context.VIBRATOR_SERVICE);
        if (null != vibrator && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(duration, amplitude);
                if (null != vibrationEffect) {
                    vibrator.vibrate(vibrationEffect);
                }
            } else {
                vibrator.vibrate(duration);
            }
        }
    }

    /**
     * 判断Asset目录下是否存在指定文件
     *
     * @param context Context对象
     * @param name    文件名
     * @return true 文件存在, false 文件不存在
     */
    public static boolean isFileExists(Context context,
                                       String name) {
        // Lists only the asset root and compares against the trimmed name. A path inside a
        // subfolder, such as "dir/a.txt", never matches; checkFileExistsInAssets handles paths by
        // opening them instead.
        AssetManager assetManager = context.getAssets();
        try {
            String[] list = assetManager.list("");
            for (int i = 0; i < list.length; i++) {
                if (list[i].equals(name.trim())) {
                    Log.d(Tag, name + "存在");
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(Tag, name + "不存在");
            return false;
        }
        Log.d(Tag, name + "不存在");
        return false;
    }

    /**
     * A null throwable gives "". Otherwise the full printed trace is returned, including any
     * "Caused by" sections.
     */
    public static String getStackTrace(Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        if (null == e) {
            return "";
        }
        try {
            e.printStackTrace(printWriter);
            return result.toString();
        } finally {
            printWriter.close();
        }
    }

    /**
     * The five codes that getLanguage can return.
     */
    private interface Language {
        String LANGUAGE_ZH_CN = "zh-CN";
        String LANGUAGE_ZH_TW = "zh-TW";
        String LANGUAGE_EN_US = "en-US";
        String LANGUAGE_KO_KR = "ko-KR";
        String LANGUAGE_JA_JP = "ja-JP";
    }

    /**
     * A language configured through ConfigHelp always wins. Otherwise the app locale's language,
     * script and region are put into a LanguageBean, and its toString() is returned. Unlike
     * getLanguage, this keeps the script.
     */
    public static String getLang() {
        final String language = ConfigHelp.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            return language;
        }

        final Locale locale = LocaleUtil.getAppCurrentLocale(null);

        String languageCode = locale.getLanguage();
        String script = locale.getScript();
        String countryCode = locale.getCountry();
        FNLog.d(Tag, "getLang >> 获取设备语言"
                + " language:" + languageCode
                + " script:" + script
                + " region:" + countryCode);
        LanguageBean languageBean = new LanguageBean();
        languageBean.setLanguage(languageCode);
        languageBean.setScript(script);
        languageBean.setRegion(countryCode);
        String lang = languageBean.toString();
        FNLog.i(Tag, "getLang >> 获取设备语言: " + lang);
        return lang;
    }

    /**
     * Joins language and country and reduces the result to one of five codes. Exact "zh-CN" is
     * kept, any other "zh-" becomes zh-TW, "ja-" becomes ja-JP, "ko-" becomes ko-KR, and
     * everything else becomes en-US. For example, zh-Hans-SG yields "zh-SG", which becomes zh-TW.
     * fr-FR becomes en-US. Chinese with no country yields "zh-", which becomes zh-TW. This method
     * ignores ConfigHelp.getLanguage.
     */
    public static String getLanguage() {
        final Locale locale = LocaleUtil.getAppCurrentLocale(null);
        final String languageCode = locale.getLanguage();
        final String countryCode = locale.getCountry();
        String language = languageCode + "-" + countryCode;
        if (!language.equals(Language.LANGUAGE_ZH_CN)) {
            if (language.startsWith("zh-")) {
                language = Language.LANGUAGE_ZH_TW;
            } else if (language.startsWith("ja-")) {
                language = Language.LANGUAGE_JA_JP;
            } else if (language.startsWith("ko-")) {
                language = Language.LANGUAGE_KO_KR;
            } else {
                language = Language.LANGUAGE_EN_US;
            }
        }
        FNLog.d(Tag, "getLanguage >> 获取设备语言（网页端） " + "lang:" + language);
        return language;
    }

    /**
     * Returns the app locale's country code, which can be empty when the locale has no region.
     */
    public static String getCountry() {
        final Locale locale = LocaleUtil.getAppCurrentLocale(null);
        return locale.getCountry();
    }

    /**
     * Checks its sources in a fixed order. Four platform values return fixed codes. Next, a
     * one-shot "restartShowLogin" preference forces 0 and is removed. Next, FN_AUTO_LOGIN must
     * equal "true", or 0 is returned. Next comes the stored last login type. Last comes 1 in the
     * overseas environment and 0 elsewhere. For example, no platform match, no restart flag,
     * auto-login "true" and a stored type of 4 give 4. A platform match returns before the restart
     * flag is read, so that flag is left in place.
     */
    public static int getLoginType() {
        int lastLoginType = 0;
        String fnPlatform = getApplicationMetaData("FN_GAME_PLATFORM");
        // A null platform is mapped to "" because switching on a null String throws
        // NullPointerException.
        switch (null == fnPlatform ? "" : fnPlatform) {
            case "JueFeng":
                lastLoginType = 13;
                return lastLoginType;
            case "DouYin":
                lastLoginType = 17;
                return lastLoginType;
            case "Goat":
                lastLoginType = 101;
                return lastLoginType;
            case "HuaWei":
                lastLoginType = 102;
                return lastLoginType;
        }

        Context appContext = FNContext.getInstance().getApplicationContext();
        // Removing the flag makes it apply to one call only. The next call goes on to the
        // auto-login checks.
        if (SharedPreUtil.containsKey(appContext, "restartShowLogin")) {
            SharedPreUtil.removeKey(appContext, "restartShowLogin");
            FNLog.d(Tag, "RestartShowLogin");
            return 0;
        }

        String isAutoLogin = getApplicationMetaData("FN_AUTO_LOGIN");
        if (!"true".equals(isAutoLogin)) {
            Log.d(Tag, "AutoLogin is false");
            return 0;
        }

        if (SharedPreUtil.containsKey(appContext, "usr.login.lastLoginType")) {
            // The default of 1 applies only if the key disappears between the contains check and
            // this read.
            lastLoginType = SharedPreUtil.getInt(appContext, "usr.login.lastLoginType", 1);
            FNLog.d(Tag, "Auto Login LastLoginType:" + lastLoginType);
            return lastLoginType;
        }
        if (ConfigHelp.isOverseasEnv()) {
            lastLoginType = 1;
        }
        return lastLoginType;
    }

    /**
     * Starts from 11 and overrides it only for the listed platform values. Two of them share 202.
     * A missing or unknown platform keeps 11.
     */
    public static int getCurrentPayType() {
        int payType = 11;
        String fnPlatform = getApplicationMetaData("FN_GAME_PLATFORM");
        switch (null == fnPlatform ? "" : fnPlatform) {
            case "Official":
                payType = 202;
                break;
            case "JueFeng":
                payType = 202;
                break;
            case "MiBilling":
                payType = 23251;
                break;
            case "Samsung":
                payType = 200;
                break;
            case "Goat":
                payType = 23250;
                break;
            case "OneStore":
                payType = 24;
                break;
        }
        return payType;
    }

    /**
     * Unlike the no-argument overload, this one does not cache and returns "" for a null context.
     */
    public static String getPackageName(Context context) {
        if (null == context) {
            return "";
        }
        return context.getPackageName();
    }

    /**
     * Returns the version code as text: the long code on API 28 and later, the int field before
     * that. It returns "" for a null context or any exception. It does not use or fill
     * cachedAppVersionCode.
     */
    public static String getVersionCode(Context context) {
        String versionCode = "";
        FNLog.i(Tag, "正在获取versionCode");
        if (null == context) {
            return versionCode;
        }
        String pkgName = getPackageName(context);
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                versionCode = String.valueOf(packageInfo.versionCode);
            }
        } catch (Exception e) {
            FNLog.e(Tag, "Exception in getVersionCode", e);
            return versionCode;
        }
        return versionCode;
    }

    /**
     * Returns the manifest targetSdkVersion, or 0 for a null context or any exception.
     */
    public static int getTargetVersion(Context context) {
        int targetVersion = 0;
        FNLog.i(Tag, "正在获取targetVersion");
        if (null == context) {
            return targetVersion;
        }
        try {
            targetVersion = context.getApplicationInfo().targetSdkVersion;
        } catch (Exception e) {
            FNLog.e(Tag, "Exception in getTargetVersion", e);
            return targetVersion;
        }
        return targetVersion;
    }

    /**
     * Returns "" for a null context or any exception during lookup, while getApplicationName
     * returns null on failure.
     */
    public static String getAppName(Context context) {
        String appName = "";
        FNLog.i(Tag, "正在获取AppName");
        if (null == context) {
            return appName;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0));
        } catch (Exception e) {
            FNLog.e(Tag, "Exception in getAppName", e);
            return appName;
        }
        return appName;
    }

    /**
     * Joins version name, version code and a fixed number with hyphens. For example, "1.2.0" and
     * 120 give "1.2.0-120-30503". If the name lookup failed, string concatenation puts "null" in
     * the first part.
     */
    public static String getVersionInfo() {
        return getAppVersionName() + "-" + getAppVersionCode() + "-30503";
    }

    /**
     * Returns the first activity, in manifest order, whose FN_MAIN_ACTIVITY meta-data boolean is
     * true. Each activity is fetched again with GET_META_DATA because the GET_ACTIVITIES listing
     * does not fill metaData. The package name comes from the cached no-argument getPackageName,
     * so FNContext must be ready. It returns null when no activity matches or any call throws.
     */
    public static String getGameActivityClassName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = getPackageName();
            int flags = PackageManager.GET_ACTIVITIES;
            PackageInfo pi = pm.getPackageInfo(packageName,
                    flags);
            ActivityInfo actManifest[] = pi.activities;
            if (null == actManifest) {
                return null;
            }
            for (ActivityInfo aac : actManifest) {
                ActivityInfo act = pm.getActivityInfo(new ComponentName(getPackageName(), aac.name), PackageManager.GET_META_DATA);
                if (null != act.metaData) {
                    boolean bool = act.metaData.getBoolean("FN_MAIN_ACTIVITY");
                    if (bool) {
                        return aac.name;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * NEW_TASK is added only for a non-Activity context. Any failure is printed and swallowed,
     * such as no app handling the URL or a null URL.
     */
    public static void jumpBrowser(Context context, String url) {
        FNLog.i(Tag, "jumpBrowser >> url:" + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty package name goes straight to jumpBrowser. Otherwise, if the package is installed,
     * the intent is pinned to it and started. If the package is missing or the start throws, the
     * same intent is unpinned and sent to any handler. If no handler resolves, only an error is
     * logged.
     */
    public static void jumpTargetApp(Context context, String targetPkgName, String url) {
        FNLog.i(Tag, "jumpTargetApp >> packageName:" + targetPkgName, " url:" + url);
        if (TextUtils.isEmpty(targetPkgName)) {
            jumpBrowser(context, url);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager packageManager = context.getPackageManager();

        boolean hasTargetPkg = false;
        try {
            packageManager.getPackageInfo(targetPkgName, PackageManager.GET_ACTIVITIES);
            hasTargetPkg = true;
        } catch (PackageManager.NameNotFoundException e) {
            FNLog.i(Tag, String.format("%s 应用未安装", targetPkgName));
        }

        if (hasTargetPkg) {
            intent.setPackage(targetPkgName);
            try {
                FNLog.i(Tag, "jumpTargetApp >> App");
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                FNLog.e(Tag, "jumpTargetApp >> 跳转应用抛出异常 e:" + e);
            }
        }

        // Clearing the package lets resolution consider every app that handles the URL. Checking
        // resolveActivity first avoids an ActivityNotFoundException when nothing can open it. No
        // NEW_TASK flag is added here, so exceptions from starting out of a non-Activity context
        // end in the catch below.
        intent.setPackage(null);
        if (intent.resolveActivity(packageManager) != null) {
            try {
                FNLog.i(Tag, "jumpTargetApp >> Browser");
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                FNLog.e(Tag, "jumpTargetApp >> 跳转浏览器抛出异常 e:" + e);
            }
        }

        FNLog.e(Tag, String.format("%s 跳转异常，请检查浏览器和目标应用是否存在", targetPkgName));
    }

    /**
     * Returns true if the native library directory contains a file whose name starts with
     * "libmono" and ends with ".so". A missing or empty directory returns false.
     */
    public static boolean hasLibMonoSoFile(Context context) {
        // A host without an unpacked native library directory (Robolectric) has nothing to check.
        if (context.getApplicationInfo().nativeLibraryDir == null) {
            return false;
        }
        File file = new File(context.getApplicationInfo().nativeLibraryDir);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.getName().startsWith("libmono") && f.getName().endsWith(".so")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries to open the asset path and closes it at once. Unlike isFileExists, this also works for
     * paths inside asset subfolders, and any IOException means the file is absent.
     */
    public static boolean checkFileExistsInAssets(Context context, String fileName) {
        FNLog.d("checkFileExistsInAssets >> fileName:" + fileName);
        AssetManager assetManager = context.getAssets();

        try {
            InputStream is = assetManager.open(fileName);
            is.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the package manager can see the package. On Android 11 and later that also depends
     * on the platform's package-visibility rules.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns an empty string whatever the context.
     */
    public static String getLocalMacAddressFromWifiInfo(Context context) {
        return "";
    }

    /**
     * Uses FN_SUB_CHANNEL_LOGIN_METHOD only when both it and FNContext.getChannelSubPackageId()
     * are non-empty. Otherwise it uses FN_LOGIN_METHOD, then the default "TEL|PASSWORD". The split
     * list is then matched against GameConf.loginTypeList. For example, "TEL|WX" with list [1, 4]
     * gains GUEST, keeps TEL and loses WX, giving [TEL, GUEST].
     */
    public static List<String> getLoginMethodList() {
        String fnLoginMethodsStr = getApplicationMetaData("FN_SUB_CHANNEL_LOGIN_METHOD");
        if (TextUtils.isEmpty(fnLoginMethodsStr) || TextUtils.isEmpty(FNContext.getChannelSubPackageId())) {
            fnLoginMethodsStr = getApplicationMetaData("FN_LOGIN_METHOD");
        }
        if (TextUtils.isEmpty(fnLoginMethodsStr)) {
            fnLoginMethodsStr = "TEL|PASSWORD";
        }
        FNLog.d("fnLoginMethodsStr:" + fnLoginMethodsStr);
        // TextUtils.split takes a regular expression, so the pipe must be escaped to split on a
        // literal "|".
        String[] methods = TextUtils.split(fnLoginMethodsStr, "\\|");
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // add and remove calls below would throw on it.
        List<String> fnLoginMethods = new ArrayList<>(Arrays.asList(methods));

        // Codes 1, 11, 4 and 2 each either add or remove GUEST, PASSWORD, TEL and WX. Code 16 can
        // only remove TAP, never add it. Added entries go at the end, and remove drops only the
        // first of any duplicate entries.
        if (GameConf.loginTypeList != null && !GameConf.loginTypeList.isEmpty()) {
            if (!GameConf.loginTypeList.contains(1)) {
                fnLoginMethods.remove("GUEST");
            } else if (!fnLoginMethods.contains("GUEST")) {
                fnLoginMethods.add("GUEST");
            }
            if (!GameConf.loginTypeList.contains(11)) {
                fnLoginMethods.remove("PASSWORD");
            } else if (!fnLoginMethods.contains("PASSWORD")) {
                fnLoginMethods.add("PASSWORD");
            }
            if (!GameConf.loginTypeList.contains(4)) {
                fnLoginMethods.remove("TEL");
            } else if (!fnLoginMethods.contains("TEL")) {
                fnLoginMethods.add("TEL");
            }
            if (!GameConf.loginTypeList.contains(2)) {
                fnLoginMethods.remove("WX");
            } else if (!fnLoginMethods.contains("WX")) {
                fnLoginMethods.add("WX");
            }
            if (!GameConf.loginTypeList.contains(16)) {
                fnLoginMethods.remove("TAP");
            }
        }
        return fnLoginMethods;
    }

    /**
     * Defaults to "WX" when the meta-data is empty. The returned list comes from Arrays.asList and
     * has a fixed size, so a caller's add or remove throws UnsupportedOperationException.
     */
    public static List<String> getPayMethodList() {
        String fnPayMethodsStr = getApplicationMetaData("FN_PAY_METHOD");
        if (TextUtils.isEmpty(fnPayMethodsStr)) {
            fnPayMethodsStr = "WX";
        }
        FNLog.d("fnPayMethod:" + fnPayMethodsStr);
        String[] methods = TextUtils.split(fnPayMethodsStr, "\\|");
        FNLog.d("payMethods:" + TextUtils.join(",", methods));
        return Arrays.asList(methods);
    }

    /**
     * Hides the soft keyboard for the window the view is attached to. A null view does nothing.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean checkLink(String lnk) {
        if (TextUtils.isEmpty(lnk)) {
            return false;
        }

        return (lnk.indexOf("https://") == 0 || lnk.indexOf("http://") == 0);
    }

    /**
     * Both checks must pass. The asset file chosen for the current environment must exist, and
     * then the matching class must load. Class.forName also runs that class's static initializer.
     */
    public static boolean checkAce(Context context) {
        String aceinfo = ConfigHelp.isOverseasEnv() ? "acginf.dat" : "tpginf.dat";
        if (!FNUtils.checkFileExistsInAssets(context, aceinfo)) {
            return false;
        }
        String name = ConfigHelp.isOverseasEnv() ? "com.ano.gshell.AnoApplication" : "com.ace.gshell.AceApplication";
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the separator from the locale's number symbols. For example, Locale.GERMANY gives '.'
     * for grouping and ',' for decimals.
     */
    public static char getGroupingSeparator(Locale locale) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        return symbols.getGroupingSeparator();
    }

    /**
     * Uses the JVM default locale, not the app locale that LocaleUtil provides to the language
     * helpers above.
     */
    public static char getDefaultGroupingSeparator() {
        return getGroupingSeparator(Locale.getDefault());
    }

    public static char getDecimalSeparator(Locale locale) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        return symbols.getDecimalSeparator();
    }

    public static char getDefaultDecimalSeparator() {
        return getDecimalSeparator(Locale.getDefault());
    }

    /**
     * Returns an empty string whatever the context.
     */
    public static String getIMEI(Context context) {
        return "";
    }
}
