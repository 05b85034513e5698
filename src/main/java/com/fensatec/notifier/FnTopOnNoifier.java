package com.fensatec.notifier;

/**
 * Old ad-loaded listener.
 *
 * @see FnAdNoifier
 */
@Deprecated
public interface FnTopOnNoifier {
    void onLoaded();
}
