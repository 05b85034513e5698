package com.fensatec;

/**
 * Ad state passed with FNSdk.onShowAd to the plugins. No caller in the sources names a value, so
 * this is a small set of plausible states.
 */
public enum FNAdStatus {
    LOAD,
    SHOW,
    CLICK,
    CLOSE,
    REWARD,
    FAIL
}
