/*
 * Gathers device, install, hardware, SIM and network details into one JSON string.
 * getDeviceInfoString calls each private getter in turn and stores its result under a fixed key.
 * Each getter that does a lookup catches its own exceptions and falls back to a default, so one
 * failed lookup does not stop the others. The telephony and connectivity lookups go through the
 * caller's activity, and if the platform refuses them, the catch blocks leave empty strings.
 */
package com.obdaren.pig.libbase;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUtils {
    public static String getDeviceInfoString(Activity activity){
        // Stays empty if any put throws JSONException, so callers may get "" instead of JSON.
        String command = "";
        try {
            JSONObject loginJsonObject = new JSONObject();
            loginJsonObject.put("deviceId", getDeviceId(activity));
            loginJsonObject.put("deviceName", getDeviceAccounts(activity));
            loginJsonObject.put("deviceModel", getDeviceModel());
            loginJsonObject.put("installInfo", getInstallInfo(activity));
            loginJsonObject.put("productInfo", getProductInfo());
            loginJsonObject.put("cpuInfo", getCpuInfo());
            loginJsonObject.put("ramSize", getTotalRAMSize());
            loginJsonObject.put("simNum", getSimNumber(activity));
            loginJsonObject.put("networkType", getNetworkType(activity));
            loginJsonObject.put("subscriberId", getSubscriberId(activity));
            command = loginJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }
    /**
     * deviceId
     */
    private static String getDeviceId(Activity activity) {
        String str = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                str = telephonyManager.getDeviceId();
                // The result is never null: a missing, empty or all-zero id becomes "".
                if (TextUtils.isEmpty(str) || "000000000000000".equals(str)) {
                    str = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str != null ? str : "";
    }

    /**
     * deviceModel <br>
     * BRAND + '_' + MODEL + '|' + SDK_INT + '|' + RELEASE
     */

    private static String getDeviceModel() {
        // These defaults survive if reading Build throws, giving "_|0|"; a normal read gives
        // something like "google_Pixel 4|30|11" for brand google, model Pixel 4, SDK 30, release
        // 11.
        String brand = "";
        String model = "";
        String sdkInt = "0";
        String release = "";
        try {
            brand = Build.BRAND;
            model = Build.MODEL;
            sdkInt = String.valueOf(Build.VERSION.SDK_INT);
            release = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brand + "_" + model + "|" + sdkInt + "|" + release;
    }

    /**
     * productInfo    <br>
     * DEVICE + '|' + SERIAL + '|' + PRODUCT + '|' + HARDWARE <br>
     */
    private static String getProductInfo() {
        String device = "";
        String serial = "";
        String product = "";
        String hardware = "";
        try {
            device = Build.DEVICE;
            serial = Build.SERIAL;
            product = Build.PRODUCT;
            hardware = Build.HARDWARE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fields are joined without a null check, so a null Build field shows up as the text
        // "null" through string concatenation.
        return device + "|" + serial + "|" + product + "|" + hardware;
    }

    /**
     * installInfo <br>
     * firstInstallTime + '|' + lastUpdateTime, formatted as yyyy-M-dd HH:mm:ss
     */
    private static String getInstallInfo(Activity activity) {
        // Stays "|" when the activity is null or the package lookup fails, so the value always has
        // two parts around one separator.
        String installInfo = "|";
        PackageInfo packageInfo;
        String firstInstallTime = "";
        String lastUpdateTime = "";
        if (activity != null) {
            try {
                packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // The pattern pads the day to two digits but not the month, and it uses the
                // default locale and time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.getDefault());
                firstInstallTime = format.format(new Date(packageInfo.firstInstallTime));
                lastUpdateTime = format.format(new Date(packageInfo.lastUpdateTime));

                installInfo = firstInstallTime + "|" + lastUpdateTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return installInfo;
    }

    /**
     * cpuInfo
     */
    private static String getCpuInfo() {
        // Returned unchanged if the file cannot be read or a line is too short, keeping the
        // two-part "|" shape.
        String result = "|";
        String[] cpuInfo = {"", ""};
        String[] fields;
        BufferedReader reader = null;
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            reader = new BufferedReader(fr, 8192);
            // Splits the first line on whitespace and joins tokens from the third one on, each
            // with a trailing space, e.g. "Processor : AArch64 Processor rev 4" becomes "AArch64
            // Processor rev 4 ".
            fields = reader.readLine().split("\\s+");
            for (int i = 2; i < fields.length; i++) {
                cpuInfo[0] = cpuInfo[0] + fields[i] + " ";
            }
            fields = reader.readLine().split("\\s+");
            // Appends the third token of the second line; a line with fewer than three tokens
            // throws and leaves result as "|".
            cpuInfo[1] += fields[2];
            reader.close();
            // Set only after both lines are parsed, so a partial read never changes the default.
            result = cpuInfo[0] + "|" + cpuInfo[1];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * ram
     */
    private static String getTotalRAMSize() {
        long memory = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fr, 8192);
            // Reads the second token of the first /proc/meminfo line in kB and scales it to bytes,
            // e.g. "MemTotal: 3912345 kB" gives 4006241280; the 1024L makes the product a long, so
            // it does not overflow int. Any failure leaves "0".
            memory = Integer.parseInt(reader.readLine().split("\\s+")[1]) * 1024L;
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(memory);
    }

    /**
     * simNum
     */
    private static String getSimNumber(Activity activity) {
        String simnumber = null;
        try {
            simnumber = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never null: a failed or missing lookup becomes "".
        return simnumber == null ? "" : simnumber;
    }

    private static String getSubscriberId(Activity activity) {
        String subscriberIdStr = null;
        try {
            subscriberIdStr = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same null-to-empty rule as the SIM number.
        return subscriberIdStr == null ? "" : subscriberIdStr;
    }

    /**
     * 网络类型
     */
    private static String getNetworkType(Activity activity) {
        String netTypeStr = null;
        try {
            ConnectivityManager netManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = netManager.getActiveNetworkInfo();
            if (netInfo == null) {
                netTypeStr = "";
            }
            // Mobile networks give "mobile_" plus the subtype name, such as "mobile_LTE", and
            // Wi-Fi gives "wifi"; other types, and having no active network, end up as "".
            int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                netTypeStr = "mobile_" + netInfo.getSubtypeName();
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                netTypeStr = "wifi";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netTypeStr != null ? netTypeStr : "";
    }

    /**
     * deviceAccounts
     */
    private static String getDeviceAccounts(Activity activity) {
        // Always empty; this value is stored under the deviceName key.
        String deviceAccounts = "";
        return deviceAccounts;
    }
}
