/*
 * Reads the battery temperature from the sticky battery-changed broadcast and buckets it into four
 * thermal levels; getThermalLevel calls getTemperature and maps an unreadable value to the lowest
 * level.
 */
package com.fensatec.common.runtime;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class DeviceInfo {
    public static final float INVALID_TEMPERATURE = -1.0f;
    private static final int INVALID_RAW_TEMPERATURE = Integer.MIN_VALUE;
    private static final float CRITICAL_TEMPERATURE = 52f;
    private static final float SERIOUS_TEMPERATURE = 45f;
    private static final float FAIR_TEMPERATURE = 38f;

    public static float getTemperature(Context context) {
        if (context == null) return INVALID_TEMPERATURE;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
            // intent, so there is nothing to unregister afterwards.
            Intent batteryStatus = context.registerReceiver(null, filter);
            if (batteryStatus == null) {
                return INVALID_TEMPERATURE;
            }
            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, INVALID_RAW_TEMPERATURE);
            if (temperature == INVALID_RAW_TEMPERATURE) {
                return INVALID_TEMPERATURE;
            }
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so a raw 415 becomes 41.5.
            return temperature / 10f;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return INVALID_TEMPERATURE;
    }

    public static TemperatureLevel getThermalLevel(Context context) {
        float temperature = getTemperature(context);
        // INVALID_TEMPERATURE is negative, so an unreadable value falls into Nominal. The
        // thresholds are strict: 41.5 is above 38 but not above 45 and gives Fair, and exactly
        // 45.0 is still Fair.
        if (temperature < 0) {
            return TemperatureLevel.Nominal;
        } else if (temperature > CRITICAL_TEMPERATURE) {
            return TemperatureLevel.Critical;
        } else if (temperature > SERIOUS_TEMPERATURE) {
            return TemperatureLevel.Serious;
        } else if (temperature > FAIR_TEMPERATURE) {
            return TemperatureLevel.Fair;
        } else {
            return TemperatureLevel.Nominal;
        }
    }

    public enum TemperatureLevel {
        Nominal,
        Fair,
        Serious,
        Critical
    }
}
