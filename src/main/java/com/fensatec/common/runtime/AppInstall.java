/*
 * Reports which app store installed this app and builds an int bitmask of which groups in a fixed
 * list of package names have at least one member installed. getInstallAppBitMask walks
 * PACKAGE_GROUPS, probes each name through isAppInstalled and sets bit i for group i. hasApp reads
 * one bit back by the same index, and maskToBinaryStr renders the mask as text. The row order of
 * PACKAGE_GROUPS therefore fixes the meaning of every bit, so reordering or inserting rows changes
 * how stored masks decode.
 */
package com.fensatec.common.runtime;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fensatec.common.log.FNLog;

public class AppInstall {
    private static final String TAG = "MarketSource";
    /**
     * Each row is one bit position, and alternative packages in a row count as the same app. With
     * 13 rows the mask uses bits 0 to 12, well inside an int.
     */
    private static final String[][] PACKAGE_GROUPS = {
            {"com.tencent.mm"},
            {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"},      // Douyin、DouyinLite
            {"com.taobao.taobao"},
            {"jp.naver.line.android"},
            {"com.ss.android.ugc.trill"},
            {"com.kakao.talk"},
            {"com.facebook.katana", "com.facebook.lite"},  // Facebook
            {"com.whatsapp", "com.whatsapp.w4b"},  // WhatsApp
            {"com.google.android.googlequicksearchbox", "com.google.android.apps.searchlite"},
            {"com.instagram.android", "com.instagram.lite"},
            {"com.eg.android.AlipayGphone"},
            {"com.tencent.mobileqq", "com.tencent.qqlite", "com.tencent.minihd.qq", "com.tencent.tim"},  // QQ
            {"com.smile.gifmaker", "com.kuaishou.nebula"}  //快手
    };

    /**
     * Returns the installer package name, which may be null, and also returns null when the lookup
     * throws. On API 30 and above it uses the initiating package from InstallSourceInfo; older
     * releases use getInstallerPackageName.
     */
    public static String getInstallMarketPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                return installSourceInfo.getInitiatingPackageName();
            } else {
                return packageManager.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null or empty names count as not installed without calling PackageManager, and an unknown
     * package surfaces as NameNotFoundException, which also yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getInstallAppBitMask(Context context) {
        int appMask = 0;
        for (int i = 0; i < PACKAGE_GROUPS.length; i++) {
            String[] packages = PACKAGE_GROUPS[i];
            for (String packageName : packages) {
                if (isAppInstalled(context, packageName)) {
                    FNLog.w(TAG, "isAppInstalled >> " + packageName + ":" + true);
                    // Example: if only the second package of row 1 is installed, row 0 adds
                    // nothing and this sets 1 << 1, giving mask 2. The break skips the rest of a
                    // row once one member matches.
                    appMask |= (1 << i);
                    break;
                } else {
                    FNLog.w(TAG, "isAppInstalled >> " + packageName + ":" + false);
                }
            }
        }
        return appMask;
    }

    public static boolean hasApp(int appMask, int appIndex) {
        // Indices outside the group range have no defined bit, so they are logged and reported as
        // absent.
        if (appIndex < 0 || appIndex >= PACKAGE_GROUPS.length) {
            FNLog.w(TAG, "hasApp >> appIndex out of range:" + appIndex);
            return false;
        }
        return (appMask & (1 << appIndex)) != 0;
    }

    public static String maskToBinaryStr(int appMask) {
        // 左侧补0至至少10位
        String binaryRepresentation = Integer.toBinaryString(appMask);
        StringBuilder paddedBinary = new StringBuilder();
        // This is negative when the binary form already has more than ten digits, so the loop adds
        // nothing. For example, mask 5 becomes 0000000101.
        int zerosToPrepend = 10 - binaryRepresentation.length();
        for (int i = 0; i < zerosToPrepend; i++) {
            paddedBinary.append("0");
        }
        paddedBinary.append(binaryRepresentation);
        return paddedBinary.toString();
    }
}
