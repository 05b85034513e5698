/*
 * Guesses whether the app runs on an emulator or an altered device by combining four signals:
 * /proc/cpuinfo contents, the presence of a light sensor, Build and telephony strings, and an su
 * binary in two system paths. isEmulator runs every check, logs each result and a dump of Build
 * fields, then returns true if the CPU or sensor check fails or if the build or root check hits.
 * Any exception raised along the way also yields true. The helpers only read system state and
 * share no fields.
 */
package com.fensatec.common.runtime;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fensatec.common.log.FNLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class EmulatorDetect {
    private static final String TAG = "EmulatorDetect";

    public static boolean isEmulator(Context context) {
        try {
            // All four checks run before they are combined, so every result is available for the
            // log line even when one of them alone already decides the outcome.
            boolean judgeRealSocCpuInfo = judgeRealSocCpuInfo(context);
            boolean judgeLightSensor = judgeLightSensor(context);
            boolean judgeEmulatorBuildInfo = judgeEmulatorBuildInfo(context);
            boolean isRoot = isRoot();
            boolean isEmulator = !judgeRealSocCpuInfo || !judgeLightSensor || judgeEmulatorBuildInfo || isRoot;
            printBuildInfo(context);
            FNLog.d(TAG, "isEmulator >> " + isEmulator +
                    ", judgeRealSocCpuInfo: " + judgeRealSocCpuInfo +
                    ", judgeLightSensor: " + judgeLightSensor +
                    ", judgeEmulatorBuildInfo: " + judgeEmulatorBuildInfo +
                    ", isRoot: " + isRoot
            );
            return isEmulator;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure counts as an emulator. For example, a missing telephony service makes
            // judgeEmulatorBuildInfo throw, and the exception lands here.
            return true;
        }
    }

    private static void printBuildInfo(Context context) {
        // Passes the value of every listed Build field to FNLog.markDebugTipsByDay under the key
        // EmulatorBuildInfo. It is diagnostic only and does not affect the result.
        FNLog.markDebugTipsByDay(context, "EmulatorBuildInfo", TAG, "printBuildInfo >> "
                + "\n VERSION_CODENAME:" + Build.VERSION.CODENAME
                + "\n VERSION_SDK_INT:" + Build.VERSION.SDK_INT
                + "\n VERSION_PREVIEW_SDK_INT:" + Build.VERSION.PREVIEW_SDK_INT
                + "\n VERSION_RELEASE:" + Build.VERSION.RELEASE
                + "\n VERSION_BASE_OS:" + Build.VERSION.BASE_OS
                + "\n VERSION_INCREMENTAL:" + Build.VERSION.INCREMENTAL
                + "\n VERSION_SECURITY_PATCH:" + Build.VERSION.SECURITY_PATCH
                + "\n ID:" + Build.ID
                + "\n MANUFACTURER:" + Build.MANUFACTURER
                + "\n MODEL:" + Build.MODEL
                + "\n BRAND:" + Build.BRAND
                + "\n BOARD:" + Build.BOARD
                + "\n BOOTLOADER:" + Build.BOOTLOADER
                + "\n HOST:" + Build.HOST
                + "\n SERIAL:" + Build.SERIAL
                + "\n DEVICE:" + Build.DEVICE
                + "\n USER:" + Build.USER
                + "\n FINGERPRINT:" + Build.FINGERPRINT
                + "\n HARDWARE:" + Build.HARDWARE
                + "\n CPU_ABI:" + Build.CPU_ABI
                + "\n CPU_ABI2:" + Build.CPU_ABI2
                + "\n DISPLAY:" + Build.DISPLAY
                + "\n PRODUCT:" + Build.PRODUCT
                + "\n TAGS:" + Build.TAGS
                + "\n TYPE:" + Build.TYPE
                + "\n UNKNOWN:" + Build.UNKNOWN
                + "\n TIME:" + Build.TIME
        );
    }

    private static boolean judgeEmulatorBuildInfo(Context context) {
        // Any single matching string is enough. The && binds tighter than ||, so the generic-brand
        // test also requires the device name to start with generic. The last term uses the
        // telephony service without a null guard, so a throw there propagates to isEmulator.
        return Build.MANUFACTURER.contains("Genymotion")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("MuMu")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.SERIAL.equalsIgnoreCase("android")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.PRODUCT.equals("google_sdk")
                || isArmAbiWithX86Abi2()
                || isSpoofedMarlinBuild()
                || ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().equalsIgnoreCase("android");
    }

    /**
     * Flags an ARM primary ABI whose secondary ABI is x86, for example CPU_ABI armeabi-v7a with
     * CPU_ABI2 x86. A null field makes it answer false.
     */
    private static boolean isArmAbiWithX86Abi2() {
        String cpuAbi = Build.CPU_ABI;
        String cpuAbi2 = Build.CPU_ABI2;
        if (cpuAbi == null || cpuAbi2 == null) {
            return false;
        }
        cpuAbi = cpuAbi.toLowerCase();
        cpuAbi2 = cpuAbi2.toLowerCase();
        return cpuAbi.contains("arm") && cpuAbi2.contains("x86");
    }

    /**
     * True only for builds that show the marlin device name or fingerprint while neither brand nor
     * manufacturer is google. Null fields are turned into empty strings so the comparisons cannot
     * throw.
     */
    private static boolean isSpoofedMarlinBuild() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase();
        // 如果不是相关设备，直接通过检测
        if (!fingerprint.contains("aosp_marlin")
                && !fingerprint.contains("/marlin:")
                && !"marlin".equalsIgnoreCase(Build.DEVICE)) {
            return false;
        }
        // 如果是谷歌相关设备，直接通过检测
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (brand.equals("google") || manufacturer.equals("google")) {
            return false;
        }
        return true;
    }

    /**
     * An exception here leaves the device treated as real, so only a confirmed missing light
     * sensor counts against it.
     */
    private static boolean judgeLightSensor(Context context) {
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            return lightSensor != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private static boolean judgeRealSocCpuInfo(Context context) {
        File cpuinfo = new File("/proc/cpuinfo");
        // Without the file there is nothing to judge, so the CPU check passes.
        if (!cpuinfo.exists()) {
            return true;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(cpuinfo)));
            String line;
            // The result starts as real and can only flip to false; later lines cannot restore it.
            boolean result = true;
            StringBuilder sb = new StringBuilder("proc/cpuinfo");
            int lineCount = 0;
            int hardwareLineIndex = 0;
            while ((line = br.readLine()) != null) {
                lineCount++;
                sb.append("\n").append(line);
                String cpuinfoTmp = line.toLowerCase();
                // Matching is done on the lowercased line, so Hardware and hardware both hit. A
                // hardware line that contains placeholder marks the SoC as not real.
                if (cpuinfoTmp.contains("hardware")) {
                    hardwareLineIndex = lineCount;
                    if (cpuinfoTmp.contains("placeholder")) {
                        result = false;
                    }
                } else if (hardwareLineIndex - lineCount <= 2
                        && cpuinfoTmp.contains("serial") && (cpuinfoTmp.contains("0000000000000001") || cpuinfoTmp.contains("0000000000000000"))) {
                    // A serial line containing either of the two 16-digit literals also marks the
                    // device as not real.
                    result = false;
                }
                // Desktop Intel or AMD model names on any line fail the check, because each line
                // is tested on its own.
                if (isIntelCpu(cpuinfoTmp) || isAmdCpu(cpuinfoTmp)) {
                    result = false;
                }
            }
            // The whole file text, prefixed with proc/cpuinfo, is logged whatever the result.
            FNLog.markDebugTipsByDay(context, "SocCpuInfo", TAG, "proc/cpuinfo >> " + sb);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // A read error counts as not real, which makes isEmulator return true.
            return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isIntelCpu(String cpuinfo) {
        return cpuinfo.contains("intel") && (cpuinfo.contains("core") || cpuinfo.contains("xeon") || cpuinfo.contains("pentium") || cpuinfo.contains("celeron"));
    }

    private static boolean isAmdCpu(String cpuinfo) {
        // String.matches must fit the whole line, hence the leading and trailing .*. The pattern
        // catches model tokens such as a10- in amd a10-7850k.
        return cpuinfo.contains("amd") && (cpuinfo.contains("ryzen") || cpuinfo.contains("athlon") || cpuinfo.contains("fx-") || cpuinfo.contains("phenom") || cpuinfo.contains("sempron") || cpuinfo.matches(".*a\\d{1,2}-.*"));
    }

    /**
     * Looks only for an su file in two fixed system paths, and a file at either path is enough.
     */
    public static boolean isRoot() {
        String suPath = "/system/bin/su";
        File file = new File(suPath);
        boolean isRoot = file.exists();
        if (!isRoot) {
            suPath = "/system/xbin/su";
            file = new File(suPath);
            isRoot = file.exists();
        }
        return isRoot;
    }
}
