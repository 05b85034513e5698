/*
 * Wraps one SharedPreferences file in static typed getters and setters. Every method first checks
 * the Context: a null Context makes writes return false and reads return a fallback. getInstance
 * opens the file lazily and caches it for the life of the process. Every write goes through
 * commit, so it runs synchronously and its boolean reports whether the change was saved.
 */
package com.fensatec.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensatec.common.log.FNLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPreUtil {


    private static final String TAG = "SharedPreUtil";

    private final static int MODE = Context.MODE_PRIVATE;

    /**
     * This file name is used only when the cached instance is first created. The constructor can
     * replace it, but only before any get or put has run.
     */
    private static String SP_NAME = "fensatec_sp";


    private static SharedPreferences DEFAULT_SP;

    /**
     * Uses double-checked creation: the first caller opens the file under the class lock, and
     * later calls return the cached instance whatever name they pass.
     */
    private static SharedPreferences getInstance(Context context, String name) {
        if (null == DEFAULT_SP) {
            synchronized (SharedPreUtil.class) {
                if (null == DEFAULT_SP) {
                    DEFAULT_SP = context.getSharedPreferences(name, MODE);
                }
            }
        }
        return DEFAULT_SP;
    }


    public static boolean putString(Context context, String key, String value) {

        if (null == context) {
            return false;
        }

        // 值可能是密码或令牌，不写入日志
        FNLog.d(TAG, "putString >> key:" + key);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        return getInstance(context, SP_NAME).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {

        // With a null Context this returns "", not defValue, unlike the other typed getters.
        if (null == context) {
            return "";
        }

        return getInstance(context, SP_NAME).getString(key, defValue);
    }


    public static boolean putStringSet(Context context, String key, Set<String> set) {

        if (null == context) {
            return false;
        }

        FNLog.d(TAG, "putStringSet >> key:" + key + ", value:" + set);
        return getInstance(context, SP_NAME).edit().putStringSet(key, set).commit();
    }

    public static Set<String> getStringSet(Context context, String key, Set<String> defSet) {

        // A null Context yields a new empty set rather than defSet.
        if (null == context) {
            return new HashSet<String>();
        }

        return getInstance(context, SP_NAME).getStringSet(key, defSet);
    }



    public static boolean putBoolean(Context context, String key, boolean value) {

        if (null == context) {
            return false;
        }

        FNLog.d(TAG, "putBoolean >> key:" + key + ", value:" + value);
        return getInstance(context, SP_NAME).edit().putBoolean(key, value).commit();
    }


    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (null == context) {
            return defValue;
        }
        return getInstance(context, SP_NAME).getBoolean(key, defValue);
    }


    public static boolean putInt(Context context, String key, int value) {
        if (null == context) {
            return false;
        }

        FNLog.d(TAG, "putInt >> key:" + key + ", value:" + value);
        return getInstance(context, SP_NAME).edit().putInt(key, value).commit();
    }


    public static int getInt(Context context, String key, int defValue) {
        if (null == context) {
            return defValue;
        }
        return getInstance(context, SP_NAME).getInt(key, defValue);
    }


    public static boolean putFloat(Context context, String key, float value) {
        if (null == context) {
            return false;
        }

        FNLog.d(TAG, "putFloat >> key:" + key + ", value:" + value);
        return getInstance(context, SP_NAME).edit().putFloat(key, value).commit();
    }


    public static float getFloat(Context context, String key, float defValue) {
        if (null == context) {
            return defValue;
        }
        return getInstance(context, SP_NAME).getFloat(key, defValue);
    }


    public static boolean putLong(Context context, String key, long value) {
        if (null == context) {
            return false;
        }

        FNLog.d(TAG, "putLong >> key:" + key + ", value:" + value);
        return getInstance(context, SP_NAME).edit().putLong(key, value).commit();
    }


    public static long getLong(Context context, String key, long defValue) {
        if (null == context) {
            return defValue;
        }
        return getInstance(context, SP_NAME).getLong(key, defValue);
    }


    public static boolean containsKey(Context context, String key) {
        if (null == context) {
            return false;
        }
        return getInstance(context, SP_NAME).contains(key);
    }


    public static Map<String, ?> getAll(Context context) {
        // A null Context returns null, so callers must check before iterating.
        if (null == context) {
            return null;
        }

        return getInstance(context, SP_NAME).getAll();
    }


    public static boolean removeKey(Context context, String key) {
        if (null == context) {
            return false;
        }

        return getInstance(context, SP_NAME).edit().remove(key).commit();
    }


    /**
     * Clears every key in the shared file, including keys written by other callers of this class.
     */
    public static boolean clearAllKey(Context context) {
        if (null == context) {
            return false;
        }

        return getInstance(context, SP_NAME).edit().clear().commit();
    }


    /**
     * Constructing an instance only changes the static file name shared by all callers; the object
     * itself holds no state.
     */
    public SharedPreUtil(String spName) {
        SharedPreUtil.SP_NAME = spName;
    }

    /**
     * Does the same as the constructor. Because the preferences are cached on first use, a new
     * name has no effect after that.
     */
    public static SharedPreUtil newBuild(String spName) {
        return new SharedPreUtil(spName);
    }
}
