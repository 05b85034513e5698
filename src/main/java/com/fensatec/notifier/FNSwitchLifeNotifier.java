package com.fensatec.notifier;

/**
 * Told when the app comes to the foreground (onShow) or goes to the background (onHide).
 */
public interface FNSwitchLifeNotifier {
    void onShow();

    void onHide();
}
