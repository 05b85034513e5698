/*
 * Turns a count of seconds into a countdown of days, hours, minutes and seconds. Each part is
 * followed by its label from string resources, and parts are separated by single spaces.
 */
package com.fensatec.sdk.overseas.utils;

import android.content.Context;

import com.fensatec.liboversea.R;

public class TimeUtil {
    public static String formatCountdown(Context context, long countdownSeconds) {
        String str = "";
        // Negative input is clamped to zero, and zero returns an empty string.
        countdownSeconds = Math.max(0, countdownSeconds);
        if (countdownSeconds <= 0) return str;

        // Each unit is the remainder left after the larger ones, so 90061 seconds gives 1 day, 1
        // hour, 1 minute and 1 second.
        long day = (countdownSeconds / (1 * 24 * 60 * 60));
        long hour = ((countdownSeconds / (1 * 60 * 60)) % 24);
        long minute = ((countdownSeconds / (1 * 60)) % 60);
        long second = (countdownSeconds % 60);
        StringBuilder countdownFormat = new StringBuilder();
        // 天
        if (day > 0) {
            countdownFormat.append(day).append(context.getString(R.string.fn_day));
        }
        // 时
        if (hour > 0) {
            // Zero parts are skipped, and a space is added only after an earlier part. So 3600
            // prints just the hour, with no leading space.
            if (countdownFormat.length() > 0) countdownFormat.append(" ");
            countdownFormat.append(hour).append(context.getString(R.string.fn_hour));
        }
        // 分
        if (minute > 0) {
            if (countdownFormat.length() > 0) countdownFormat.append(" ");
            countdownFormat.append(minute).append(context.getString(R.string.fn_minute));
        }
        // 秒
        if (second > 0) {
            if (countdownFormat.length() > 0) countdownFormat.append(" ");
            countdownFormat.append(second).append(context.getString(R.string.fn_second));
        }
        String countdownPattern = countdownFormat.toString();
        return countdownPattern;
    }
}
