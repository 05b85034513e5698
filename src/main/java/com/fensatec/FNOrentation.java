package com.fensatec;

/**
 * Screen orientation the SDK enforces on the main activity, as an ActivityInfo.SCREEN_ORIENTATION_*
 * value. -1 means the orientation is not enforced.
 */
public class FNOrentation {
    public static int orientation = -1;
}
