package com.fensatec.util;

/**
 * Age band of the player for anti-addiction rules (GameConf "minor_level": 0 ADULT, 1 OVER16,
 * 2 OVER8, 3 UNDER8).
 */
public enum Minor {
    ADULT,
    OVER16,
    OVER8,
    UNDER8
}
