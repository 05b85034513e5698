package com.fensatec.record;

/**
 * Recording state listener. No recorder in this build calls it, so it has no methods.
 */
public interface FNScreenRecordNotifier {
}
