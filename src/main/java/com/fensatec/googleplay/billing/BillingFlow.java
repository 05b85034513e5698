/*
 * A purchase request: supplies product and order id, receives its purchase update.
 */
package com.fensatec.googleplay.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;

public interface BillingFlow extends PurchasesUpdatedListener {

    ProductDetails getProductDetails();

    String getOrderId();
}
