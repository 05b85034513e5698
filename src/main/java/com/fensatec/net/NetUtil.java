/*
 * Static helpers that gather network facts for probe reports: host and default port from a URL
 * string, whether a VPN-like interface is up, the carrier name, and the active network's transport
 * type and DNS servers. They also provide a debug dump of every network interface. The helpers
 * share no state, and each call that takes a Context looks up its system service afresh. Most of
 * them turn a missing service, network or capability into an empty or neutral value instead of
 * throwing.
 */
package com.fensatec.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.fensatec.common.log.FNLog;
import com.fensatec.util.FNUtils;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetUtil {
    private static final String TAG = "NetUtil";

    /**
     * 从url里面获取host
     */
    public static String getHost(String url) {
        // URLs that FNUtils.checkLink rejects yield an empty string rather than null.
        if (!FNUtils.checkLink(url)) {
            return "";
        }
        int start = url.indexOf("://") + 3;
        String other = url.substring(start);
        int end = other.indexOf("/");
        if (end < 0) {
            end = other.length();
        }
        return url.substring(start, start + end);
    }

    /**
     * 从url里面获取port
     */
    public static int getPort(String url) {
        // The scheme is matched by prefix, with https checked first because "https" also starts
        // with "http"; a port written in the URL is not read, and any other scheme gives 0.
        if (url.startsWith("https")) {
            return 443;
        } else if (url.startsWith("http")) {
            return 80;
        } else {
            return 0;
        }
    }

    /**
     * 判断当前是否处于使用VPN的情况
     */
    public static boolean isUseVpn() {
        try {
            List<NetworkInterface> niList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : niList) {
                // Only interfaces that are up count, and the match is a substring test on the
                // name, so any name containing tun, ppp or pptp is reported as a VPN.
                if (!intf.isUp()) {
                    continue;
                }
                String intfName = intf.getName();
                if (intfName.contains("tun") || intfName.contains("ppp") || intfName.contains("pptp")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Errors while listing interfaces are logged and reported as no VPN.
            FNLog.e(TAG, e);
        }
        return false;
    }

    /**
     * 判断当前是否处于使用蜂窝网络的情况
     */
    public static boolean isCellular(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cap = null;
        if (cm != null) {
            cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
        }
        // The result is false whenever no capabilities come back, including when there is no
        // active network.
        return cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * 获取当前运营商
     */
    public static String getCarrier(Context ctx) {
        String carrier = "";
        try {
            // The result defaults to the empty string, both when the service is absent and when it
            // throws.
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                carrier = tm.getNetworkOperatorName();
            }
        } catch (Exception e) {
            FNLog.w(TAG, "carrier read fail " + e.getMessage());
        }
        return carrier;
    }

    public static String getNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This path needs the connectivity service, because cm is dereferenced directly; the
        // active network is then classified by getNetworkTypeFromNetwork.
        Network networkInfo = cm.getActiveNetwork();
        return getNetworkTypeFromNetwork(ctx, networkInfo);
    }

    public static String getNetworkTypeFromNetwork(Context ctx, Network networkInfo) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cap = null;
        if (cm != null) {
            cap = cm.getNetworkCapabilities(networkInfo);
        }
        if (cap == null) {
            return "unknown";
        }
        // Transports are tested in a fixed order, so a network that reports both VPN and Wi-Fi
        // transports is labelled "wifi".
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        } else {
            return "other";
        }
    }

    public static List<String> getSystemDnsServers(Context ctx) {
        List<String> dnsServers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return dnsServers;
        }
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return dnsServers;
        }
        LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
        if (linkProperties == null) {
            return dnsServers;
        }
        // Addresses keep the order LinkProperties reports them in, and duplicate host-address
        // strings are dropped; a missing service, active network or link properties yields the
        // empty list instead.
        for (InetAddress ia : linkProperties.getDnsServers()) {
            String add = ia.getHostAddress();
            if (!dnsServers.contains(add)) {
                dnsServers.add(add);
            }
        }
        return dnsServers;
    }

    public static void printNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            FNLog.d(TAG, "printNetworkInterfaces >> networkInterfaces:" + networkInterfaces);
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                String name = networkInterface.getName();
                String displayName = networkInterface.getDisplayName();
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                int mtu = networkInterface.getMTU();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                StringBuilder stringBuilder = new StringBuilder();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress socketAddress = inetAddresses.nextElement();
                    stringBuilder.append(",").append(socketAddress.getHostAddress());
                }
                // Replaces the leading comma with "[" to give "[a,b]"; an interface with no
                // addresses prints just "]".
                stringBuilder = new StringBuilder(stringBuilder.toString().replaceFirst(",", "[") + "]");
                List<InterfaceAddress> interfaceAddressesList = networkInterface.getInterfaceAddresses();
                boolean up = networkInterface.isUp();
                boolean loopback = networkInterface.isLoopback();
                boolean virtual = networkInterface.isVirtual();
                boolean pointToPoint = networkInterface.isPointToPoint();
                FNLog.d(TAG, "printNetworkInterfaces >> name:" + name + " displayName:" + displayName + " hardwareAddress:" + Arrays.toString(hardwareAddress) + " mtu:" + mtu + " inetAddressList:" + stringBuilder + " interfaceAddressesList:" + interfaceAddressesList + " up:" + up + " loopback:" + loopback + " virtual:" + virtual + " pointToPoint:" + pointToPoint );
            }
        } catch (Exception e) {
            // Any failure is logged and ends the dump; nothing is thrown to the caller.
            FNLog.e(TAG, "printNetworkInterfaces >> error:" + e);
        }
    }
}
