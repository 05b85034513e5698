/*
 * Callback run after billing setup finishes, successful or not.
 */
package com.fensatec.googleplay.billing;

public interface BillingStateObserver {
    void onBillingSetupFinished();
}
