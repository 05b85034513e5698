package com.fensatec.notifier;

/**
 * Ad listener held by FNNotifierMgr. No ad module in this build calls it, so it has no methods.
 */
public interface FnAdNoifier {
}
