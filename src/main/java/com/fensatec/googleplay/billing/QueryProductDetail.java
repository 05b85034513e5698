/*
 * Looks up prices for a list of product ids. The constructor registers as a billing-state
 * observer; once setup finishes, it requests product details with itself as listener, and that
 * request reads getProductIdList and getProductType, which is INAPP for every instance. The
 * response is converted into FNProductDetails entries for the callback, or a billing or local
 * error code is reported instead.
 */
package com.fensatec.googleplay.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetail implements BillingStateObserver,QueryProductDetailListener {
    private static final String TAG = QueryProductDetail.class.getSimpleName();
    private final List<String> productIdList;

    private final IFNSysCallback<List<FNProductDetails>> callback;
    private final String productType;
    private final BillingError billingError = new BillingError();

    /**
     * Registration starts the lookup; the callback may be null, and each use checks it.
     */
    public QueryProductDetail(List<String> productIdList, IFNSysCallback<List<FNProductDetails>> cb) {
        FNLog.d(TAG,"GetGooglePlayPriceList >> productIdList:" + productIdList);
        this.productType = BillingClient.ProductType.INAPP;
        this.productIdList = productIdList;
        this.callback = cb;
        BillingClientManager.addBillingClientStateObserver(this);
    }

    @Override
    public void onBillingSetupFinished() {
        FNLog.d(TAG,"onBillingSetupFinished");
        BillingClientManager.addQueryProductDetail(this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        FNLog.d(TAG,"onProductDetailsResponse >> billingResult:" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage());
        billingError.Init(billingResult);
        if (billingError.hasError()) {
            FNLog.d(TAG,"onProductDetailsResponse: error : " + billingError.getCode() + "," + billingError.getErrorMsg());
            if (callback != null) {
                callback.onError(billingError.getCode(), billingError.getErrorMsg());
            }
            return;
        }
        if (skuDetailsList.isEmpty()) {
            if (callback != null) {
                callback.onError(-1001, "skuDetails is empty");
            }
        } else {
            List<FNProductDetails> rsp = new ArrayList<>();
            for (ProductDetails skuDetails : skuDetailsList) {
                FNProductDetails fnProductDetails;
                long priceAmountMicros = 0;
                String formattedPrice = "";
                String priceCurrencyCode = "";
                // INAPP entries use the one-time offer for micros, formatted price and currency;
                // SUBS entries use the first pricing phase of the first offer, and their micros
                // stay 0. Entries of any other type, or without offer details, are skipped.
                if (BillingClient.ProductType.INAPP.equals(skuDetails.getProductType()) && skuDetails.getOneTimePurchaseOfferDetails() != null) {
                    priceAmountMicros = skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    formattedPrice = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    priceCurrencyCode = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                } else if (BillingClient.ProductType.SUBS.equals(skuDetails.getProductType()) && skuDetails.getSubscriptionOfferDetails() != null) {
                    formattedPrice = skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    priceCurrencyCode = skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                } else {
                    continue;
                }

                // Entries with no formatted price are left out of the result.
                if (TextUtils.isEmpty(formattedPrice)) {
                    continue;
                }

                fnProductDetails = new FNProductDetails();
                fnProductDetails.setProductId(skuDetails.getProductId());
                fnProductDetails.setPriceAmountMicros(priceAmountMicros);
                fnProductDetails.setPriceCurrencyCode(priceCurrencyCode);
                fnProductDetails.setFormattedPrice(formattedPrice);

                rsp.add(fnProductDetails);
            }
            FNLog.d(TAG,"onProductDetailsResponse >> fnProductDetails:" + rsp);
            if (callback != null) {
                callback.onSuccess(rsp);
            }
        }
    }

    @Override
    public List<String> getProductIdList() {
        // The log line calls toString, so productIdList must be non-null.
        FNLog.d(TAG,"getProductIdList: " + productIdList.toString());
        return productIdList;
    }

    @Override
    public String getProductType() {
        return productType;
    }
}
