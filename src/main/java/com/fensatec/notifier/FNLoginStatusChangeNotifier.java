package com.fensatec.notifier;

/**
 * Login status listener held by FNNotifierMgr. Nothing in this build calls it, so it has no
 * methods.
 */
public interface FNLoginStatusChangeNotifier {
}
