/*
 * Formats money as a currency code, a space and a number with exactly two decimals in the device's
 * default locale, shortening large values with a T, B, M or K suffix. The long and double
 * overloads convert to BigDecimal and pass to formatAmount(BigDecimal), which does all the scaling
 * and formatting.
 */
package com.fensatec.sdk.overseas.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyUtil {
    public static String format(String currencyCode, long amount) {
        BigDecimal price = new BigDecimal(amount);
        return format(currencyCode, price);
    }

    public static String format(String currencyCode, double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays exactly 0.1 instead of its
        // full binary expansion.
        BigDecimal price = BigDecimal.valueOf(amount);
        return format(currencyCode, price);
    }

    public static String format(String currencyCode, BigDecimal amount) {
        return currencyCode + " " + formatAmount(amount);
    }

    public static String formatAmount(long amount) {
        BigDecimal bigDecimal = new BigDecimal(amount);
        return formatAmount(bigDecimal);
    }

    public static String formatAmount(double amount) {
        BigDecimal bigDecimal = BigDecimal.valueOf(amount);
        return formatAmount(bigDecimal);
    }

    public static String formatAmount(BigDecimal price) {
        String priceVal = "";
        String unit = "";
        // Thresholds are checked from largest down, and K starts at 100000 rather than 1000. So
        // 99999 stays "99,999.00" in a grouping locale, while 250000 becomes 250 and prints
        // "250.00K". Negative amounts match no branch and never get a suffix.
        if (price.compareTo(new BigDecimal("1000000000000")) >= 0) {
            price = price.divide(new BigDecimal("1000000000000"), 2, RoundingMode.HALF_UP);
            unit = "T";
        } else if (price.compareTo(new BigDecimal("1000000000")) >= 0) {
            price = price.divide(new BigDecimal("1000000000"), 2, RoundingMode.HALF_UP);
            unit = "B";
        } else if (price.compareTo(new BigDecimal("1000000")) >= 0) {
            // Division rounds half up to two places, so 1234567 gives 1.23 and prints "1.23M".
            price = price.divide(new BigDecimal("1000000"), 2, RoundingMode.HALF_UP);
            unit = "M";
        } else if (price.compareTo(new BigDecimal("100000")) >= 0) {
            price = price.divide(new BigDecimal("1000"), 2, RoundingMode.HALF_UP);
            unit = "K";
        }
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(true);
        double priceValue = price.doubleValue();
        priceVal = numberFormat.format(priceValue) + unit;
        return priceVal;
    }
}
