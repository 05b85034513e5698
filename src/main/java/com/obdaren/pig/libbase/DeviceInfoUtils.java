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
        String str1 = "";
        String str2 = "";
        String str3 = "0";
        String str4 = "";
        try {
            str1 = Build.BRAND;
            str2 = Build.MODEL;
            str3 = String.valueOf(Build.VERSION.SDK_INT);
            str4 = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str1 + "_" + str2 + "|" + str3 + "|" + str4;
    }

    /**
     * productInfo    <br>
     * DEVICE + '|' + SERIAL + '|' + PRODUCT + '|' + HARDWARE <br>
     */
    private static String getProductInfo() {
        String str1 = "";
        String str2 = "";
        String str3 = "";
        String str4 = "";
        try {
            str1 = Build.DEVICE;
            str2 = Build.SERIAL;
            str3 = Build.PRODUCT;
            str4 = Build.HARDWARE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str1 + "|" + str2 + "|" + str3 + "|" + str4;
    }

    /**
     * installInfo <br>
     * firstInstallTime + '|' + lastUpdateTime, formatted as yyyy-M-dd HH:mm:ss
     */
    private static String getInstallInfo(Activity activity) {
        String ininfostr = "|";
        PackageInfo packageInfo;
        String firstInstallTime = "";
        String lastUpdateTime = "";
        if (activity != null) {
            try {
                packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.getDefault());
                String[] strArr = {format.format(new Date(packageInfo.firstInstallTime)),
                        format.format(new Date(packageInfo.lastUpdateTime))};
                firstInstallTime = strArr[0];
                lastUpdateTime = strArr[1];

                ininfostr = firstInstallTime + "|" + lastUpdateTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ininfostr;
    }

    /**
     * cpuInfo
     */
    private static String getCpuInfo() {
        String result = "|";
        String[] cpuInfo = {"", ""};
        String[] arrayOfString;
        BufferedReader localBufferedReader = null;
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            localBufferedReader = new BufferedReader(fr, 8192);
            arrayOfString = localBufferedReader.readLine().split("\\s+");
            for (int i = 2; i < arrayOfString.length; i++) {
                cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
            }
            arrayOfString = localBufferedReader.readLine().split("\\s+");
            cpuInfo[1] += arrayOfString[2];
            localBufferedReader.close();
            result = cpuInfo[0] + "|" + cpuInfo[1];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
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
        long momery = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            momery = Integer.valueOf(localBufferedReader.readLine().split("\\s+")[1]).intValue() * 1024L;
            localBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(momery);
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
        return simnumber == null ? "" : simnumber;
    }

    private static String getSubscriberId(Activity activity) {
        String subscriberIdStr = null;
        try {
            subscriberIdStr = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        String deviceAccounts = "";
        return deviceAccounts;
    }
}
