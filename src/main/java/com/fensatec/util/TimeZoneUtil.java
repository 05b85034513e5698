package com.fensatec.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Describes the device's default time zone for request parameters.
 */
public class TimeZoneUtil {

    /**
     * The current UTC offset, daylight saving included, e.g. "GMT+08:00" or "GMT-03:30".
     */
    public static String getTimeZone() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * The IANA id of the default zone, e.g. "Asia/Shanghai".
     */
    public static String getIanaId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The region part of the IANA id, e.g. "Asia" for "Asia/Shanghai"; the whole id when it has no "/".
     */
    public static String getTimeZoneRegion() {
        String id = getIanaId();
        int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : id;
    }
}
