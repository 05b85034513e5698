package com.fensatec.googleplay.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The test's own hand-ins where Play would answer: products and purchases built from Play's JSON, handed to the
 * listeners the app gave the real BillingClient (BillingClientManager's), as the library calls them.
 */
final class PlayStore {

    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

    private PlayStore() {
    }

    static Object state(String name) {
        try {
            Field f = BillingClientManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The store's details of an in-app product, answering the product query in flight. */
    static void answerProductQuery(String storePid) throws Exception {
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        ProductDetails details = c.newInstance("{\"productId\":\"" + storePid + "\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"name\":\"Gems\",\"description\":\"\",\"skuDetailsToken\":\"st\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\",\"offerIdToken\":\"ot\"}}");
        ((ProductDetailsResponseListener) state("productDetailsListener"))
                .onProductDetailsResponse(OK, QueryProductDetailsResult.create(List.of(details), List.of()));
    }

    /** A paid, unacknowledged purchase as Play signs it; the flow put the SDK's order id in obfuscatedProfileId. */
    static Purchase purchase(String storePid, String orderId) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + orderId + "\",\"packageName\":\"com.tortelor.piggy.gplay\",\"productId\":\""
                + storePid + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId
                + "\",\"quantity\":1,\"acknowledged\":false,\"obfuscatedProfileId\":\"" + orderId + "\"}", "signature-" + orderId);
    }

    static void updatePurchases(Purchase purchase) {
        ((PurchasesUpdatedListener) state("purchasesUpdatedListener")).onPurchasesUpdated(OK, List.of(purchase));
    }

    /** The owned purchases, answering the purchase query in flight. */
    static void answerPurchaseQuery(Purchase purchase) throws Exception {
        Method m = BillingClientManager.class.getDeclaredMethod("notifyQueryPurchaseAsync", BillingResult.class, List.class);
        m.setAccessible(true);
        m.invoke(null, OK, List.of(purchase));
    }
}
