package com.obdaren.pig.libbase;

import android.content.Context;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;

public class GetMacUtils {
    static final String TAG = "GetMacUtils";

    /**
     * The hardware address of the Wi-Fi interface (wlan0) as "aa:bb:cc:dd:ee:ff", or "" when the
     * device has no such interface or does not expose its address.
     */
    public static String getMacAddr(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMacAddr: " + e);
        }
        return "";
    }
}
