/*
 * Classifies the OS flavour from reflective system-property and vendor-class lookups, Build
 * strings and the process cgroup file. getHarmonyCode returns 1 when any JoyRun check hits,
 * otherwise 2 when getOsBrand reports harmony, otherwise 0, so the JoyRun checks take precedence.
 * getOsBrand and getHarmonyVersion feed isHarmony and isDroitong. The reflective lookups catch
 * their failures and fall back to an empty string or false.
 */
package com.fensatec.common.runtime;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class HarmonyOs {

    public static int getHarmonyCode(Context context) {
        if (HarmonyOs.isRunningOnJoyRun(context)) {
            return 1;
        } else if (HarmonyOs.isHarmony(context)) {
            return 2;
        }
        return 0;
    }

    /**
     * Requires three things: the vendor name in manufacturer or brand, a non-empty platform
     * version whose first character is at least 4, and an OS brand exactly equal to emui after
     * trimming. Only one character of the version is compared, so 4.2.0 passes and 3.1.0 fails.
     */
    public static boolean isDroitong(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("huawei")) {
            String harmonyOsVer = getHarmonyVersion();
            if (TextUtils.isEmpty(harmonyOsVer)) {
                return false;
            }
            harmonyOsVer = harmonyOsVer.trim();
            if (harmonyOsVer.charAt(0) < '4') {
                return false;
            }
            String emuiVer = getOsBrand(context);
            if (TextUtils.isEmpty(emuiVer)) {
                return false;
            }
            emuiVer = emuiVer.trim();
            return "emui".equals(emuiVer);
        }
        return false;
    }

    public static String getOsBrand(Context context) {
        String brand = "";
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // Any failure here, including the class being absent, is caught and leaves brand
            // empty.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            brand = osBrand != null ? osBrand.toString() : "";
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Only non-empty values made of letters, digits and whitespace are accepted. Otherwise the
        // framework string resource config_os_brand is tried, and a missing resource or any error
        // gives an empty string.
        if (!TextUtils.isEmpty(brand) && Pattern.matches("^[a-zA-Z0-9\\s]*$", brand)) {
            return brand;
        } else {
            try {
                return context.getString(Resources.getSystem().getIdentifier("config_os_brand", "string", "android"));
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static boolean isHarmony(Context context) {
        return "harmony".equalsIgnoreCase(getOsBrand(context));
    }

    /**
     * 获取鸿蒙系统版本
     */
    public static String getHarmonyVersion() {
        // The result is empty when the property is absent or unreadable, and isDroitong treats
        // that as no match.
        return getProp("hw_sc.build.platform.version", "");
    }

    private static String getProp(String key, String defaultvalue) {
        String value = defaultvalue;
        try {
            // SystemProperties is reached through reflection; an empty or failed read falls back
            // to defaultvalue.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            value = (String) (get.invoke(c, key));
            if (TextUtils.isEmpty(value)) {
                value = defaultvalue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean isRunningOnJoyRun(Context context) {
        // The checks short-circuit in this order, so the Build.BRAND comparison runs first and the
        // file read only if everything else answered false.
        return checkByBrand() ||
                checkBySystemAbility() ||
                checkByRuntimeProperty(context) ||
                checkByCgroup();
    }

    // 1. 通过Build.BRAND返回标记是否为JoyRun
    private static boolean checkByBrand() {
        return "Droi".equalsIgnoreCase(Build.BRAND);
    }

    // 2. 通过SystemAbilityHelper检查特定系统能力是否可用
    private static boolean checkBySystemAbility() {
        try {
            Class<?> helperClass = Class.forName("ohos.sysability.samgr.SystemAbilityHelper");
            Method method = helperClass.getMethod("getSystemAbility", String.class);
            // A null receiver makes this a static call. A missing class or method lands in the
            // catch and gives false.
            return method.invoke(null, "joyrun") != null; // 假设存在特定服务ID "joyrun"
        } catch (Exception e) {
            return false;
        }
    }

    // 3. 检查系统属性"sys.runtime.env"是否包含特定值
    private static boolean checkByRuntimeProperty(Context context) {
        try {
            // Looks up a public getProperty(String) on the runtime class of the context. Without
            // one, NoSuchMethodException makes the check false.
            Method getPropertyMethod = context.getClass().getMethod("getProperty", String.class);
            String property = (String) getPropertyMethod.invoke(context, "sys.runtime.env");
            return property != null && property.contains("joyrun");
        } catch (Exception e) {
            return false;
        }
    }

    //4. 检测Cgroup
    private static boolean checkByCgroup() {
        BufferedReader br = null;
        try {
            // Returns true on the first line naming either marker. Read errors are logged, and the
            // method then answers false.
            br = new BufferedReader(new FileReader("/proc/self/cgroup"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("isulad") || line.contains("anco")) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    // 忽略
                }
            }
        }
        return false;
    }

    //5. 检测Build.* 属性字段
    private static boolean checkByBuildProperties() {
        // Scans every declared Build field through reflection, lowercasing each non-null value and
        // testing it for either marker. Exceptions are swallowed and give false.
        try {
            Field[] fields = Build.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(null);
                if (value != null) {
                    String lowerValue = value.toString().toLowerCase();
                    if (lowerValue.contains("joyrun") || lowerValue.contains("droi")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }
        return false;
    }
}
