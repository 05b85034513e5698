/*
 * Contract for a purchase screen that FNPurchaseViewManager delegates to once registered.
 */
package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

public interface IFNPurchaseView {
    void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback);
    void fetchStatus();
    void refreshData();
}
