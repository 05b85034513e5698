/*
 * Sends purchases held on the device to the server for settlement without an in-app order: fulfill
 * filters a list by state and type, fulfillAutoType first guesses each purchase's type, and
 * deliverToServer builds the receipt request. A static token set, locked on itself, keeps one
 * request per purchase token in flight; the token is added before the request and removed in the
 * response callback, so a later call can retry once the server has answered.
 */
package com.fensatec.googleplay.billing;

import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 按商品类型把本地 purchase 交给服务端确认。 */
public final class PurchaseFulfillment {
    private static final String TAG = PurchaseFulfillment.class.getSimpleName();

    // 同一个 purchaseToken 同时只允许一条在途请求。
    private static final Set<String> inFlightTokens = new HashSet<>();

    private PurchaseFulfillment() {}

    /**
     * A null or empty list does nothing; null entries are skipped; only PURCHASED purchases go on,
     * and for SUBS acknowledged ones are skipped while acknowledged INAPP ones are still sent.
     * Example: SUBS list [pending, purchased+acknowledged, purchased+unacknowledged] sends only
     * the third.
     */
    public static void fulfill(String productType, List<Purchase> purchases) {
        FNLog.d(TAG, "fulfill >> productType:" + productType + " size:" + (purchases == null ? 0 : purchases.size()));
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase == null) {
                continue;
            }
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                FNLog.d(TAG, "fulfill >> skip non-purchased state:" + purchase.getPurchaseState());
                continue;
            }
            if (BillingClient.ProductType.SUBS.equals(productType) && purchase.isAcknowledged()) {
                FNLog.d(TAG, "fulfill >> subs already acknowledged, skip orderId:" + purchase.getOrderId());
                continue;
            }
            deliverToServer(productType, purchase);
        }
    }

    /**
     * Each purchase is passed alone, so every one can be checked under its own inferred type.
     */
    public static void fulfillAutoType(List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase == null) {
                continue;
            }
            fulfill(inferProductType(purchase), Collections.singletonList(purchase));
        }
    }

    /**
     * A plain substring test: any occurrence of "autoRenewing" in the original JSON means SUBS;
     * empty or missing JSON means INAPP.
     */
    private static String inferProductType(Purchase purchase) {
        String originalJson = purchase.getOriginalJson();
        if (!TextUtils.isEmpty(originalJson) && originalJson.contains("autoRenewing")) {
            return BillingClient.ProductType.SUBS;
        }
        return BillingClient.ProductType.INAPP;
    }

    private static void deliverToServer(String productType, Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();
        if (TextUtils.isEmpty(purchaseToken)) {
            FNLog.w(TAG, "deliverToServer >> purchaseToken empty");
            return;
        }
        String finalStorePid = "";
        if (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) {
            finalStorePid = purchase.getProducts().get(0);
        }
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String finalFnOrderId = "";
        if (accountIdentifiers != null
                && !TextUtils.isEmpty(accountIdentifiers.getObfuscatedProfileId())) {
            finalFnOrderId = accountIdentifiers.getObfuscatedProfileId();
        }
        synchronized (inFlightTokens) {
            // The check and the add happen as one step under the lock, so only one caller wins for
            // a given token.
            if (!inFlightTokens.add(purchaseToken)) {
                FNLog.d(TAG, "deliverToServer >> already in flight, skip token");
                return;
            }
        }
        FNDataMissions.addPurchaseStepMission(43, purchase.getOrderId(), 1);
        Map<String, String> params = new HashMap<>();
        params.put("fn_orderid", finalFnOrderId);
        params.put("pid", "");
        params.put("store_pid", finalStorePid);
        params.put("productType", productType);
        params.put("receipt", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        FNLog.i(TAG, "deliverToServer >> store_pid:" + finalStorePid + " fn_orderid:" + finalFnOrderId);
        FNDataMissions.addPurchaseStepMission(44, finalStorePid, 1);
        final String finalStorePid1 = finalStorePid;
        FNMissions.addPaySuccessMission(params, new FNLoginHandler() {
            @Override
            public void onLoginResult(int ret, String response) {
                FNLog.d(TAG, "deliverToServer callback >> ret:" + ret + " msg:" + response + " store_pid:" + finalStorePid1);
                try {
                    if (ret == 0) {
                        FNDataMissions.addPurchaseStepMission(45, purchase.getOrderId(), 1);
                        FNLog.i(TAG, "deliverToServer success >> orderId:" + purchase.getOrderId());
                    } else {
                        FNLog.e(TAG, "deliverToServer fail >> purchase:" + purchase.getOriginalJson());
                        FNDataMissions.addPurchaseStepMission(45, purchase.getOrderId(), 0);
                    }
                } finally {
                    // Runs in finally, so the token is released on success, on failure and if the
                    // logging above throws.
                    synchronized (inFlightTokens) {
                        inFlightTokens.remove(purchaseToken);
                    }
                }
            }
        });
    }

}
