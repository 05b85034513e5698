/*
 * Computes fingerprints of the running app's signing certificate. getSignBytes loads the
 * certificate through PackageManager and MessageDigest hashes it. The hex result is written as
 * colon-separated uppercase pairs, except for the key hash, which is Base64. Every public method
 * returns null when the signature cannot be read or hashing fails.
 */
package com.fensatec.common.algorithm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public class SignaturesUtil {

    /**
     * 获取应用签名字节
     *
     * @param context 上下文
     * @return 签名字节数组
     */
    private static byte[] getSignBytes(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is used, and any further signers are ignored.
            Signature signature = packageInfo.signatures[0];

            return signature.toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            // %02x prints a byte as two lowercase digits and treats negative values as unsigned,
            // so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * 格式化输出
     *
     * @param hexMD5PK 待格式化字符串
     * @return 格式化之后的字符串
     */
    private static String format(String hexMD5PK) {

        StringBuilder builder = new StringBuilder();

        String upper = hexMD5PK.toUpperCase();

        // Emits pairs with a colon between them but none after the last. Example: "ab12cd" becomes
        // "AB:12:CD"; with length 6 the colon test i < 4 fails only at i = 4. An odd trailing
        // character is dropped.
        for (int i = 0; i < upper.length() - 1; i += 2) {
            builder.append(upper.substring(i, i + 2));
            builder.append(i < upper.length() - 2 ? ":" : "");
        }

        return builder.toString();
    }

    /**
     * 获取应用签名的MD5值
     *
     * @param context 上下文
     * @return 签名的MD5值
     */
    public static String getMD5(Context context) {
        try {
            byte[] signByte = getSignBytes(context);

            if (signByte == null) {
                return null;
            }

            return format(bytesToHex(MessageDigest.getInstance("MD5").digest(signByte)));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取应用签名的SHA1值
     *
     * @param context 上下文
     * @return 签名的SHA1值
     */
    public static String getSHA1(Context context) {
        try {
            byte[] signByte = getSignBytes(context);

            if (signByte == null) {
                return null;
            }

            return format(bytesToHex(MessageDigest.getInstance("SHA-1").digest(signByte)));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取应用签名的SHA256值
     *
     * @param context 上下文
     * @return 签名的SHA256值
     */
    public static String getSHA256(Context context) {
        try {
            byte[] signByte = getSignBytes(context);

            if (signByte == null) {
                return null;
            }

            return format(bytesToHex(MessageDigest.getInstance("SHA-256").digest(signByte)));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取应用签名的KeyHash
     *
     * @param context 上下文
     * @return 签名的KeyHash
     */
    public static String getKeyHash(Context context) {
        try {
            byte[] signByte = getSignBytes(context);

            if (signByte == null) {
                return null;
            }

            // Returns Base64 of the SHA-1 digest instead of hex. With DEFAULT flags the encoded
            // string ends in a line break.
            return Base64.encodeToString(MessageDigest.getInstance("SHA").digest(signByte), Base64.DEFAULT);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

}
