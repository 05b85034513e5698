/*
 * Callback contract for one product-details lookup: it supplies the product type and IDs to query,
 * then receives the billing result with the matching details.
 */
package com.fensatec.googleplay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface QueryProductDetailListener {

    String getProductType();

    List<String> getProductIdList();

    void onProductDetailsResponse(BillingResult result, List<ProductDetails> list);
}
