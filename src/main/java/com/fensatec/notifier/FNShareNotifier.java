package com.fensatec.notifier;

/**
 * Share listener held by FNNotifierMgr. Nothing in this build calls it, so it has no methods.
 */
public interface FNShareNotifier {
}
