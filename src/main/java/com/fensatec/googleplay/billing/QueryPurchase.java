/*
 * Asks the billing layer for the user's existing purchases of one product type and routes the
 * answer. The constructor registers the object as a billing state observer. Once setup finishes,
 * the object hands itself to BillingClientManager.addQueryPurchase, and the answer comes back
 * through onQueryPurchasesResponse. An optional SnapshotListener sees every outcome; without one,
 * non-empty lists go to PurchaseFulfillment.
 */
package com.fensatec.googleplay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;

import java.util.List;

public class QueryPurchase implements BillingStateObserver, PurchasesResponseListener {
    private static final String TAG = "QueryPurchase";
    private final String productType;
    private final SnapshotListener snapshotListener;

    /**
     * Receives one query's outcome: the purchase list on success, or null when the billing result
     * carries an error.
     */
    interface SnapshotListener {
        void onSnapshot(String productType, List<Purchase> purchases);
    }

    /**
     * Registration happens in the constructor, so the observer is live as soon as the object
     * exists. billingError is already set here, because field initializers run before this body.
     */
    QueryPurchase(String productType, SnapshotListener snapshotListener) {
        this.productType = productType;
        this.snapshotListener = snapshotListener;
        BillingClientManager.addBillingClientStateObserver(this);
    }

    public QueryPurchase(String productType) {
        this(productType, (SnapshotListener) null);
    }

    public String getProductType() {
        return this.productType;
    }

    public void onBillingSetupFinished() {
        FNLog.d(TAG, "onBillingSetupFinished");
        BillingClientManager.addQueryPurchase(this);
    }

    /**
     * Every response first records step mission 41. It then reloads the shared billingError from
     * this result, so the error state always reflects the latest response.
     */
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
        FNLog.d(TAG, "onQueryPurchasesResponse >> ResponseCode:" + billingResult.getResponseCode() + " DebugMessage:" + billingResult.getDebugMessage() + " productType:" + this.productType);
        FNDataMissions.addPurchaseStepMission(41, "", 1);
        this.billingError.Init(billingResult);
        if (this.billingError.hasError()) {
            FNLog.d(TAG, "onQueryPurchasesResponse >> Code:" + this.billingError.getCode() + " ErrorMsg:" + this.billingError.getErrorMsg());
            // On error a listener receives null. Without a listener the error is only logged and
            // nothing is fulfilled.
            deliverSnapshot((List<Purchase>) null);
            return;
        }
        FNLog.d(TAG, "onQueryPurchasesResponse >> listSize:" + purchaseList.size());
        // With a listener, the list is passed on even when empty and fulfillment is skipped.
        // Without one, only a non-empty list goes on: for example, two purchases record mission 42
        // with the count "2" and are sent to PurchaseFulfillment.
        if (this.snapshotListener != null) {
            deliverSnapshot(purchaseList);
        } else if (!purchaseList.isEmpty()) {
            FNDataMissions.addPurchaseStepMission(42, String.valueOf(purchaseList.size()), 1);
            PurchaseFulfillment.fulfill(this.productType, purchaseList);
        }
    }

    private void deliverSnapshot(List<Purchase> list) {
        if (this.snapshotListener != null) {
            this.snapshotListener.onSnapshot(this.productType, list);
        }
    }

    /**
     * One instance is reused across all responses instead of being created for each call.
     */
    private final BillingError billingError = new BillingError();
}
