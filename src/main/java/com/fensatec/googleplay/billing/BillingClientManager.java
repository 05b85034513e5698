/*
 * Wraps one shared Google Play BillingClient for the game. The client is built and connected
 * lazily. Three kinds of async request are run one at a time: product-detail queries, purchase
 * flows and purchase queries. Each kind keeps a "current" slot plus a FIFO waiting list. When a
 * callback arrives, the slot is cleared, the request is notified and the next queued one is
 * started. Purchase updates go to the pending purchase flow if there is one; otherwise successful
 * updates go to PurchaseFulfillment for automatic delivery. The query and launch methods use
 * billingClient without a null check, so initBillingClient (directly or through
 * addBillingClientStateObserver) must run first.
 */
package com.fensatec.googleplay.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.user.FNUserinfo;

import java.util.ArrayList;
import java.util.List;

public class BillingClientManager {
    private static final String TAG = "BillingClientManager";
    /**
     * Null until initBillingClient builds it and never reset here, so later init calls return
     * early even while the client is disconnected.
     */
    private static BillingClient billingClient;

    /**
     * A pending flow started through addPayResultObserver receives every update, whatever its
     * response code. Without one, only an OK update with a non-empty list is fulfilled, for
     * example a purchase completed while nothing was waiting. Other codes are only logged.
     */
    private static void dispatchPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        FNLog.i(TAG, "onPurchasesUpdated >>"
                + " responseCode:" + billingResult.getResponseCode()
                + " hasCurrentPay:" + (currentPayResult != null)
                + " size:" + (list == null ? 0 : list.size())
        );
        if (currentPayResult != null) {
            notifyPayResultObserver(billingResult, list);
            return;
        }

        // 没有当前支付 但是 有未闭单的商品, 需要自动补单
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null
                && !list.isEmpty()) {
            FNLog.i(TAG, "onPurchasesUpdated >> no_current_pay deliver_to_server");
            PurchaseFulfillment.fulfillAutoType(list);
        }
    }

    /**
     * Passed to the client builder, so every purchase update the client reports enters through
     * dispatchPurchasesUpdated.
     */
    private final static PurchasesUpdatedListener purchasesUpdatedListener = BillingClientManager::dispatchPurchasesUpdated;

    public static void initBillingClient(){
        // A second call keeps the existing client and starts no new connection, even if isReady()
        // is false; reconnection is left to enableAutoServiceReconnection.
        if (billingClient != null) {
            FNLog.d(TAG, "initBillingClient >> billingClient exists ready:" + billingClient.isReady());
            return;
        }
        FNLog.d(TAG, "initBillingClient >>");
        // Built on the game activity from FNContext, which must exist by the first call; pending
        // purchases are enabled for one-time products only.
        billingClient = BillingClient.newBuilder(FNContext.getInstance().getGameActivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();

        billingClient.startConnection(stateListener);
    }

    /**
     * Waiting setup observers are notified and cleared on every setup result, success or failure,
     * so they must check readiness themselves.
     */
    private static final BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            FNLog.d(TAG, "onBillingSetupFinished >> billingResult.responseCode:" + billingResult.getResponseCode());

             notifyBillingClientStateObserver();
             // The country lookup needs a connected client: asked after a failed setup, the
             // library reconnects and calls this listener again, without end.
             if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                 return;
             }
             billingClient.getBillingConfigAsync(
                     GetBillingConfigParams.newBuilder().build(),
                     new BillingConfigResponseListener() {
                         @Override
                         public void onBillingConfigResponse(BillingResult billingResult, BillingConfig config) {
                             // The config can be null, and then the stored country code keeps its
                             // previous value.
                             if(config != null) {
                                 String countryCode = config.getCountryCode();
                                 FNContext.getInstance().GoogleAccountCountryCode = countryCode;
                                 FNLog.i(TAG, "onBillingConfigResponse >> countryCode:" + countryCode);
                             }
                         }
                     }
             );
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Only logged: no queued request is failed here, so a request in flight keeps its slot
            // until its callback arrives.
            FNLog.i(TAG, "onBillingServiceDisconnected");
        }
    };

    /**
     * Builds one Product per id, all with the listener's single product type. The result goes
     * through notifyQueryProductDetail to whichever listener is current, not necessarily the one
     * passed here.
     */
    public static void queryProductDetailsAsync(QueryProductDetailListener detailListener) {

        FNLog.d(TAG, "queryProductDetailsAsync");
        ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String productId : detailListener.getProductIdList()) {
            FNLog.d(TAG, "queryProductDetailsAsync productId:" + productId);
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(detailListener.getProductType())
                    .build();
            list.add(product);
        }

        // No ids means no library callback, so a synthetic ERROR result with an empty list goes
        // through the same notify path to keep the queue moving.
        if(list.isEmpty()) {
            notifyQueryProductDetail(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("queryProductDetails productIdList is empty")
                    .build(),
                    new ArrayList<>()
            );
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(list)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsListener);
    }

    private static final ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult
                queryProductDetailsResult) {
            final List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            FNLog.d(TAG, "onProductDetailsResponse >>"
                    +" billingResult:" + billingResult + ":" + billingResult.getDebugMessage()
                    +" productDetailsList:" + productDetailsList
                    +" size:" + productDetailsList.size()
                    +" unfetched_size:" + queryProductDetailsResult.getUnfetchedProductList().size()
            );

            // Ids listed as unfetched are only counted in the log and are not passed on.
            notifyQueryProductDetail(billingResult, productDetailsList);
        }
    };

    /**
     * Observers waiting for setup; unlike the request queues, access is not synchronized.
     */
    private static final ArrayList<BillingStateObserver> mBillingStateObserverList = new ArrayList<>();

    /**
     * When the client is ready, the observer is called at once and not stored. Otherwise it is
     * queued and init is triggered. If a client exists but is not ready, init returns early and
     * the observer waits for the next onBillingSetupFinished.
     */
    public static void addBillingClientStateObserver(BillingStateObserver stateObserver) {
        FNLog.d(TAG, "addBillingClientStateObserver");
        if(billingClient != null && billingClient.isReady()) {
            FNLog.d(TAG, "billingClient is already init");
            stateObserver.onBillingSetupFinished();
        } else {
            mBillingStateObserverList.add(stateObserver);
            initBillingClient();
        }
    }

    private static void notifyBillingClientStateObserver(){
        FNLog.d(TAG, "notifyBillingClientStateObserver");
        for(BillingStateObserver stateObserver : mBillingStateObserverList){
            stateObserver.onBillingSetupFinished();
        }
        // Clearing after the loop means each registration is called at most once.
        mBillingStateObserverList.clear();
    }

    private static final ArrayList<QueryProductDetailListener> mQueryProductDetailListenerList = new ArrayList<>();

    /**
     * If A, B and C are added back to back, A's query runs and B and C wait. A's callback starts
     * B, and B's starts C.
     */
    public static synchronized void addQueryProductDetail(QueryProductDetailListener detailListener) {
        FNLog.d(TAG, "addQueryProductDetail");
        if(currentQueryProductDetailListener != null) {
            FNLog.d(TAG, "currentQueryProductDetail is not null");
            mQueryProductDetailListenerList.add(detailListener);
        }else {
            currentQueryProductDetailListener = detailListener;
            FNLog.d(TAG, "addQueryProductDetail: "+currentQueryProductDetailListener.toString());
            queryProductDetailsAsync(currentQueryProductDetailListener);
        }
    }

    /**
     * The request whose result is awaited; null means no query is in flight.
     */
    private static QueryProductDetailListener currentQueryProductDetailListener = null;

    /**
     * The slot is cleared before the listener runs. Since the lock is reentrant, a listener that
     * calls addQueryProductDetail from its callback starts at once, ahead of already-queued
     * requests.
     */
    private static synchronized void notifyQueryProductDetail(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        FNLog.d(TAG, "notifyQueryProductDetail:" + billingResult);
        QueryProductDetailListener detailListener = currentQueryProductDetailListener;
        currentQueryProductDetailListener = null;
        if(detailListener == null){
            FNLog.d(TAG, "currentQueryProductDetail is null");
            // Purchase step 12 is recorded with 0 when a result finds no waiting listener, and
            // with 1 when it is delivered.
            FNDataMissions.addPurchaseStepMission(12, "", 0);
            return;
        }
        FNDataMissions.addPurchaseStepMission(12, "", 1);
        detailListener.onProductDetailsResponse(billingResult, productDetailsList);
        if(!mQueryProductDetailListenerList.isEmpty()){
            FNLog.d(TAG, "notifyQueryProductDetail , 111");
            // The next request is placed in the slot before its query starts, so its callback
            // finds it there.
            currentQueryProductDetailListener = mQueryProductDetailListenerList.remove(0);
            queryProductDetailsAsync(currentQueryProductDetailListener);
        }

    }

    public static void launchBillingFlow(BillingFlow billingFlow) {
        // The step's id is read from FNOrderResult, not from billingFlow.
        FNDataMissions.addPurchaseStepMission(15,
                FNOrderResult.getInstance().info.Pid, 1);
        ProductDetails productDetails = billingFlow.getProductDetails();
        ArrayList<BillingFlowParams.ProductDetailsParams> newProductDetailsParamsList =
                new ArrayList<>();
        // A subscription takes the first offer's token, so its offer list must be non-empty. A
        // subscription with a null offer list, or any other product, is sent without a token.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())
                && productDetails.getSubscriptionOfferDetails() != null) {
            newProductDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build());
        } else {
            newProductDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());
        }

        // build flow
        BillingFlowParams.Builder billingFlowBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(newProductDetailsParamsList);

        String fnUid = FNUserinfo.getInstance().FnUid;
        if (!TextUtils.isEmpty(fnUid)) {
            FNLog.d(TAG, "launchBillingFlow fnUid:" + fnUid);
            billingFlowBuilder.setObfuscatedAccountId(fnUid);
        }

        String orderId = billingFlow.getOrderId();
        if (!TextUtils.isEmpty(orderId)) {
            FNLog.d(TAG, "launchBillingFlow orderId:" + orderId);
            billingFlowBuilder.setObfuscatedProfileId(orderId);
        }

        BillingFlowParams billingFlowParams = billingFlowBuilder.build();
        // The launch result is only logged; the pay queue advances only when
        // dispatchPurchasesUpdated receives an update.
        BillingResult result = billingClient.launchBillingFlow(FNContext.getInstance().getGameActivity(),
                billingFlowParams);
        FNLog.d(TAG, "launchBillingFlow result:" + result.getResponseCode() +
                        " msg:" + result.getDebugMessage() + " orderId:" + billingFlow.getOrderId());
    }

    private static final ArrayList<BillingFlow> payResultObserverList = new ArrayList<>();
    /**
     * A null value makes dispatchPurchasesUpdated treat incoming updates as unsolicited purchases.
     */
    private static BillingFlow currentPayResult = null;

    /**
     * Same one-at-a-time scheme as the other queues; the flow is launched inside the lock, on the
     * caller's thread.
     */
    public static synchronized void addPayResultObserver(BillingFlow billingFlow) {
        FNLog.d(TAG, "addPayResultObserver");
        if(currentPayResult != null) {
            FNLog.d(TAG, "currentPayResult is not null");
            payResultObserverList.add(billingFlow);
        }else {
            FNLog.d(TAG, "addPayResultObserver >> launchBillingFlow");
            currentPayResult = billingFlow;
            launchBillingFlow(currentPayResult);
        }
    }

    /**
     * The result is handed over even when it is a cancel or error, then the next queued flow is
     * launched.
     */
    private static synchronized void notifyPayResultObserver(BillingResult billingResult, List<Purchase> purchases) {
        FNLog.d(TAG, "notifyPayResultObserver");
        BillingFlow billingFlow = currentPayResult;
        currentPayResult = null;
        if(billingFlow != null) {
            billingFlow.onPurchasesUpdated(billingResult, purchases);
        }

        if(!payResultObserverList.isEmpty()){
            currentPayResult = payResultObserverList.remove(0);
            launchBillingFlow(currentPayResult);
        }

    }

    /**
     * FIFO of purchase queries waiting behind currentQueryPurchase.
     */
    private static final ArrayList<QueryPurchase> mQueryPurchaseList = new ArrayList<>();


    public static synchronized void addQueryPurchase(QueryPurchase queryPurchaseAsync) {
        FNLog.d(TAG, "addQueryPurchase");
        if(currentQueryPurchase != null) {
            FNLog.d(TAG, "currentQueryPurchase is not null");
            mQueryPurchaseList.add(queryPurchaseAsync);
        }else {
            currentQueryPurchase = queryPurchaseAsync;
            queryPurchaseAsync(currentQueryPurchase);
        }
    }

    /**
     * Public and unsynchronized; its result always goes to currentQueryPurchase, so a direct call
     * bypasses the queue.
     */
    public static void queryPurchaseAsync(QueryPurchase queryPurchaseAsync) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(queryPurchaseAsync.getProductType())
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        notifyQueryPurchaseAsync(billingResult, list);
                    }
                });
    }

    private static QueryPurchase currentQueryPurchase = null;

    private static synchronized void notifyQueryPurchaseAsync(BillingResult billingResult, List<Purchase> list) {
        FNLog.d(TAG, "notifyQueryPurchaseAsync billingResult:"+billingResult.toString());
        QueryPurchase queryPurchaseAsync = currentQueryPurchase;
        currentQueryPurchase = null;
        // A result with no current query is dropped after logging, and the queue is not advanced.
        if(queryPurchaseAsync == null){
            FNLog.d(TAG, "currentQueryProductDetail is null");
            return;
        }
        queryPurchaseAsync.onQueryPurchasesResponse(billingResult, list);
        if(!mQueryPurchaseList.isEmpty()){
            FNLog.d(TAG, "notifyQueryPurchaseAsync next");
            currentQueryPurchase = mQueryPurchaseList.remove(0);
            queryPurchaseAsync(currentQueryPurchase);
        }

    }

    /**
     * Does nothing without a client or with a null or empty token; the consume result is only
     * logged, so callers get no confirmation.
     */
    public static void consumeInApp(String purchaseToken) {
        FNLog.i(TAG, "consumeInApp >>");
        if (billingClient == null || TextUtils.isEmpty(purchaseToken)) {
            FNLog.w(TAG, "consumeInApp >> skip, billingClient_null:" + (billingClient == null));
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = (billingResult, s) -> {
            FNLog.i(TAG, "consumeInApp >> code:" + billingResult.getResponseCode() +
                    " msg:" + billingResult.getDebugMessage());
        };

        billingClient.consumeAsync(consumeParams, listener);
    }
}
