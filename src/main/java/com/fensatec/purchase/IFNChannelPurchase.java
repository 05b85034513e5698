package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

/**
 * A payment channel registered in FNPurchaseManager under its pay type.
 */
public interface IFNChannelPurchase {

    IFNChannelPurchase getNewInstance();

    void Pay(int payType, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback);
}
