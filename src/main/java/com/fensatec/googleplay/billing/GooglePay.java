/*
 * Drives one Google Play payment and, separately, static recovery of purchases the device still
 * holds. Pay stores the order and callback and waits for billing setup; onBillingSetupFinished
 * creates a server order, which leads to a product-details request. Only when a detail entry
 * matches the order's store product id does the instance register for purchase results.
 * onPurchasesUpdated then either sends the first purchase's receipt and signature to the server or
 * reports cancel or failure, mostly through fireCallback, which also updates the shared
 * FNOrderResult singleton. supplementOnResume queries INAPP and SUBS, merges both snapshots on the
 * UI thread under a generation counter, and hands them to PurchaseFulfillment after a 20-second
 * delay.
 */
package com.fensatec.googleplay.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResp;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.IFNChannelPurchase;
import com.fensatec.purchase.PayStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google Play 渠道支付实现。
 * <p>
 * 流程：服务端下单 → 查商品详情 → 监听支付结果 →
 * onPurchasesUpdated 回调里以 purchase.getOriginalJson() 向服务端确认。
 */
public class GooglePay implements IFNChannelPurchase, BillingStateObserver, QueryProductDetailListener, BillingFlow {
    private static final String TAG = GooglePay.class.getSimpleName();

    /**
     * Set by Pay and read by nearly every later step, mostly without a null check, so Pay must run
     * before the billing callbacks reach this instance.
     */
    private FNOrderInfo orderInfo;
    /**
     * May be null; every callback call in this class is preceded by a null check.
     */
    private IFNCallback<FNOrderResult> callback;
    /**
     * Null until the server order succeeds in order(); sent as fn_orderid by onPaySuc and
     * reportPayFail.
     */
    private String orderId;
    /**
     * Only assigned when the server returns a non-empty store product id, so on a fresh instance
     * it can stay null.
     */
    private List<String> productIdList;
    /**
     * Holds the last product-details, order or purchase-flow error. Its code and message are what
     * fireCallback reports on failure.
     */
    private final BillingError billingError = new BillingError();
    /**
     * Reset and refilled on each successful details response; resolveProductType falls back to the
     * order's type while it is null.
     */
    private ProductDetails productDetailInfo;

    /** supplement 防抖间隔 */
    private static final long SUPPLEMENT_MIN_INTERVAL_MS = 5000L;
    /** resume 后延迟触发补单的时长 */
    private static final long RESUME_SUPPLEMENT_DELAY_MS = 20000L;
    // 新一轮 query 时递增，旧 query 异步返回时轮号不匹配即早退
    private static int resumeSupplementGeneration = 0;
    // resume query 需要同时查 inapp + subs 两类；两路快照回齐后再延迟一轮统一补单。
    private static final int RESUME_QUERY_COUNT = 2;
    /**
     * Number of current-round resume queries still outstanding; set to 2 per round and settlement
     * happens only when it drops to 0.
     */
    private static int resumeQueryPending = 0;
    /**
     * Wall-clock time of the last accepted supplement call; starting at 0 lets the first call
     * through. Example: accepted at 10000 ms, a call at 13000 ms is debounced (3000 < 5000), one
     * at 15000 ms runs.
     */
    private static long lastSupplementAtMs = 0L;

    /**
     * Pairs one query's purchases with the product type they were queried as, so the settle
     * runnable can call fulfill per type.
     */
    private static final class ResumePurchaseBatch {
        private final String productType;
        private final List<Purchase> purchases;

        private ResumePurchaseBatch(String productType, List<Purchase> purchases) {
            this.productType = productType;
            this.purchases = purchases;
        }
    }

    /**
     * Replaced with a new list, never cleared, so the list taken by the runnable is not changed by
     * later rounds.
     */
    private static List<ResumePurchaseBatch> resumeSupplementSnapshot = new ArrayList<>();

    /**
     * A single static instance so removeCallbacks can cancel a pending delayed run; it is only
     * posted on the UI thread handler.
     */
    private static final Runnable resumeSupplementRunnable = new Runnable() {
        @Override
        public void run() {
            List<ResumePurchaseBatch> snapshot = resumeSupplementSnapshot;
            // 先换成新列表，再处理取出的旧快照
            resumeSupplementSnapshot = new ArrayList<>();
            FNLog.d(TAG, "supplementOnResume >> settle_snapshot batches:" + snapshot.size());
            // Batches are only added when non-empty, so each call here has purchases to fulfill.
            for (ResumePurchaseBatch batch : snapshot) {
                PurchaseFulfillment.fulfill(batch.productType, batch.purchases);
            }
        }
    };

    /**
     * Cancelling first bumps the generation, so the captured value tags this round. Example:
     * generation 3 becomes 4 and both listeners carry 4; a second call before they report moves it
     * to 5, and the round-4 snapshots are dropped as stale.
     */
    public static void supplementOnResume() {
        cancelResumeSupplement();
        final int generation = resumeSupplementGeneration;
        // Set after cancelResumeSupplement has zeroed it, to match the two queries started below.
        resumeQueryPending = RESUME_QUERY_COUNT;
        // 每轮 resume 只开一个结果窗口，query 回来时在这里收拢 inapp/subs 两路结果，
        // 20 秒延迟也只启动一次。
        resumeSupplementSnapshot = new ArrayList<>();

        FNLog.d(TAG, "supplementOnResume >> query_then_delay generation:" + generation);
        QueryPurchase.SnapshotListener listener = new QueryPurchase.SnapshotListener() {
            @Override
            public void onSnapshot(final String productType, final List<Purchase> purchases) {
                // Copies the list before posting, so later changes to the caller's list do not
                // affect the batch; null is passed on as null.
                final List<Purchase> snapshot = purchases == null
                        ? null
                        : new ArrayList<>(purchases);
                // 收敛到主线程后再聚合并触发延迟补单。
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onResumeSnapshot(generation, productType, snapshot);
                    }
                });
            }
        };

        // Settlement waits for two current-generation onSnapshot deliveries, one per query here.
        new QueryPurchase(BillingClient.ProductType.INAPP, listener);
        new QueryPurchase(BillingClient.ProductType.SUBS, listener);
    }

    /**
     * Invalidates the running round: posts already queued with the old generation are discarded on
     * arrival, gathered batches are dropped, and any pending delayed settlement is removed.
     */
    private static void cancelResumeSupplement() {
        resumeSupplementGeneration++;
        resumeQueryPending = 0;
        resumeSupplementSnapshot = new ArrayList<>();
        FNContext.getInstance().getUiThreadHandler().removeCallbacks(resumeSupplementRunnable);
        FNLog.d(TAG, "cancelResumeSupplement >> generation:" + resumeSupplementGeneration);
    }

    /**
     * Runs on the UI thread. A null or empty snapshot still uses up one pending slot but adds no
     * batch.
     */
    private static void onResumeSnapshot(int generation, String productType, List<Purchase> purchases) {
        if (generation != resumeSupplementGeneration) {
            // 旧一轮 query 迟到回来，直接丢弃。
            FNLog.d(TAG, "onResumeSnapshot >> stale generation:" + generation);
            return;
        }
        if (purchases != null && !purchases.isEmpty()) {
            resumeSupplementSnapshot.add(new ResumePurchaseBatch(productType, purchases));
        }
        // Example: INAPP returns one purchase (pending 2 to 1, return), then SUBS returns none (1
        // to 0); one batch exists, so the delayed settlement is scheduled.
        resumeQueryPending--;
        if (resumeQueryPending > 0) {
            return;
        }
        // When both queries came back empty, nothing is scheduled for this round.
        if (resumeSupplementSnapshot.isEmpty()) {
            FNLog.d(TAG, "supplementOnResume >> snapshot_empty");
            return;
        }
        // inapp/subs 两路 query 回齐后再统一延迟一轮补单。
        FNLog.d(TAG, "supplementOnResume >> delay_ms:" + RESUME_SUPPLEMENT_DELAY_MS
                + " batches:" + resumeSupplementSnapshot.size());
        // Removing before posting keeps at most one pending settlement.
        FNContext.getInstance().getUiThreadHandler().removeCallbacks(resumeSupplementRunnable);
        FNContext.getInstance().getUiThreadHandler().postDelayed(resumeSupplementRunnable, RESUME_SUPPLEMENT_DELAY_MS);
    }

    /**
     * Debounced by wall clock; unlike the resume path, the queries here get no listener and are
     * not merged or delayed here.
     */
    public static void supplement() {
        long now = System.currentTimeMillis();
        if (now - lastSupplementAtMs < SUPPLEMENT_MIN_INTERVAL_MS) {
            FNLog.d(TAG, "supplement >> debounced");
            return;
        }
        lastSupplementAtMs = now;
        FNLog.d(TAG, "supplement >>");
        FNDataMissions.addPurchaseStepMission(40, "", 1);
        new QueryPurchase(BillingClient.ProductType.INAPP);
        new QueryPurchase(BillingClient.ProductType.SUBS);
    }

    /**
     * Each payment needs its own instance because the order, callback and details are per-instance
     * fields.
     */
    @Override
    public IFNChannelPurchase getNewInstance() {
        return new GooglePay();
    }


    /**
     * Registration as a billing-state observer continues the flow in onBillingSetupFinished; the
     * purchase query for the order's type is constructed first.
     */
    @Override
    public void Pay(int payType, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        this.orderInfo = orderInfo;
        this.callback = callback;
        new QueryPurchase(getProductType());
        BillingClientManager.addBillingClientStateObserver(this);
    }

    /** 统一收口：更新订单结果并回调业务。 */
    private void fireCallback(PayStatus status) {
        FNLog.d(TAG, "fireCallback: " + status);
        // The result singleton is updated before the callback null check, so order state is
        // recorded even without a listener.
        if (status == PayStatus.SUCCESS) {
            FNOrderResult.getInstance().onOrderSuccess();
            if (callback == null) return;
            callback.onSuccess(FNOrderResult.getInstance());
        } else if (status == PayStatus.CANCELED) {
            FNOrderResult.getInstance().onOrderCanceled();
            if (callback == null) return;
            callback.onCancel();
        } else {
            FNOrderResult.getInstance().onOrderFailed();
            if (callback == null) return;
            // The message repeats the code in front. Example: code 5 with message "m" gives
            // onError(5, "5,m").
            callback.onError(billingError.getCode(), billingError.getCode() + "," + billingError.getErrorMsg());
        }
    }

    /**
     * Each setup notification starts a new server order for this instance.
     */
    @Override
    public void onBillingSetupFinished() {
        FNLog.d(TAG, "onBillingSetupFinished: ");
        order();
    }

    /**
     * Creates the server order. On success it stores the order id, copies a non-empty store
     * product id into both the result singleton and orderInfo, and asks for product details with
     * this instance as listener; that request reads getProductIdList and getProductType. On error
     * the server code and message go into billingError before failing.
     */
    private void order() {
        FNLog.d(TAG, "order >> orderInfo:" + orderInfo);
        FNOrderResult.getInstance().onOrderStart(orderInfo,11);
        FNDataMissions.addPurchaseStepMission(10, orderInfo.Pid, 1);

        HashMap<String, String> params = new HashMap<>();
        params.put("billVer", "8.3.0");
        params.put("pt", String.valueOf(11));
        params.put("accRegion", FNContext.getInstance().GoogleAccountCountryCode);
        FNMissions.addPayOrderMission(orderInfo, params, new IFNSysCallback<FNOrderResp>() {
            @Override
            public void onSuccess(FNOrderResp resp) {
                FNDataMissions.addPurchaseStepMission(11, orderInfo.Pid, 1);
                FNLog.d(TAG, "onSuccess: " + resp.toString());
                orderId = resp.getOrderId();
                FNOrderResult.getInstance().onOrderCreated(orderId);
                // With an empty store product id, productIdList and StorePid keep their previous
                // values, but details are still requested.
                if (!TextUtils.isEmpty(resp.getStorePid())) {
                    FNLog.d(TAG, "onSuccess: " + resp.getStorePid());
                    FNOrderResult.getInstance().info.StorePid = resp.getStorePid();
                    orderInfo.StorePid = resp.getStorePid();

                    productIdList = new ArrayList<>();
                    productIdList.add(orderInfo.StorePid);
                }
                BillingClientManager.addQueryProductDetail(GooglePay.this);
            }

            @Override
            public void onError(int code, String msg) {
                FNDataMissions.addPurchaseStepMission(11, orderInfo.Pid, 0);
                billingError.setErrs(code, msg);
                fireCallback(PayStatus.PAY_FAILED);
            }
        });

    }

    /**
     * Details must include an entry whose id equals orderInfo.StorePid; only then is the
     * pay-result observer added, and without it onPurchasesUpdated is never reached for this
     * order.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        FNLog.d(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
        billingError.Init(billingResult);
        if (billingError.hasError()) {
            FNLog.d(TAG, "onProductDetailsResponse: " + billingError.getCode() + "," + billingError.getErrorMsg());
            fireCallback(PayStatus.PAY_FAILED);
            FNDataMissions.addPurchaseStepMission(13, orderInfo.Pid, 0);
            return;
        }
        // Cleared so details from an earlier response are not reused when this one has no match.
        productDetailInfo = null;
        for (ProductDetails productDetails : list) {
            // Exact string comparison; the first matching entry wins.
            if (productDetails.getProductId().equals(orderInfo.StorePid)) {
                productDetailInfo = productDetails;
                break;
            }
        }
        if (productDetailInfo == null) {
            FNLog.d(TAG, "onProductDetailsResponse: " + billingError.getCode() + "," + billingError.getErrorMsg());
            fireCallback(PayStatus.PAY_FAILED);
            FNDataMissions.addPurchaseStepMission(13, orderInfo.Pid, 0);
        } else {
            FNDataMissions.addPurchaseStepMission(13, orderInfo.Pid, 1);
            // 只有找到对应商品详情后，才挂支付结果观察者。
            BillingClientManager.addPayResultObserver(this);
        }
    }

    /**
     * OK goes to server settlement. Every other code is recorded in billingError, step-logged and
     * reported through reportPayFail. USER_CANCELED yields CANCELED plus a recheck query 8 seconds
     * later; ITEM_ALREADY_OWNED also queries existing purchases but still ends in PAY_FAILED.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        FNLog.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            FNDataMissions.addPurchaseStepMission(20, orderInfo.Pid, 1);
            FNLog.d(TAG, "BillingResponseCode.OK");
            onPaySuc(purchases);
        } else {
            billingError.Init(billingResult);
            if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                FNLog.w(TAG, "BillingResponseCode.ITEM_ALREADY_OWNED");
                // productDetailInfo was set before the pay-result observer was registered, so the
                // type comes from the matched details.
                new QueryPurchase(productDetailInfo.getProductType());
            }
            FNDataMissions.addPurchaseStepMission(20, orderInfo.Pid, 0);
            FNLog.e(TAG, "BillingResponseCode:" + responseCode);
            reportPayFail(billingResult);
            if (responseCode == BillingResponseCode.USER_CANCELED) {
                fireCallback(PayStatus.CANCELED);
                // 针对玩家取消支付状态码，延迟8秒后调用补单再次确认
                FNLog.i(TAG, "针对玩家取消支付状态码，延迟8秒后调用补单再次确认");
                FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The product type is resolved when the runnable runs, 8 seconds after the
                        // cancel.
                        new QueryPurchase(resolveProductType());
                    }
                }, 8000L);
            } else {
                fireCallback(PayStatus.PAY_FAILED);
            }
        }

    }

    /**
     * Needs orderId and orderInfo from the earlier steps. Only the first purchase is settled. A
     * non-zero server result calls the callback directly with the server's ret and parsed message,
     * so billingError is not used and the message carries no code prefix.
     */
    public void onPaySuc(List<Purchase> purchases) {
        FNDataMissions.addPurchaseStepMission(25, orderInfo.Pid, 1);
        if (purchases == null || purchases.isEmpty()) {
            // 回调缺少 purchase 没有任何可校验事实，不向服务端确认；直接本地失败。
            fireCallback(PayStatus.PAY_FAILED);
            return;
        }

        FNLog.d(TAG, "onPaySuc: " + purchases);
        // 只处理第一条 purchase
        Purchase purchase = purchases.get(0);
        FNLog.d(TAG, "onPaySuc purchase: " + purchase.toString());
        Map<String, String> params = new HashMap<>();
        params.put("fn_orderid", orderId);
        params.put("signature", purchase.getSignature());
        params.put("receipt", purchase.getOriginalJson());
        params.put("store_pid", orderInfo.StorePid);
        params.put("pid", orderInfo.Pid);
        // Details type when known, otherwise the type derived from the order.
        params.put("productType", resolveProductType());
        FNLog.d(TAG, "onPaySuc params = " + params);
        FNMissions.addPaySuccessMission(params, new FNLoginHandler() {
            @Override
            public void onLoginResult(int ret, String response) {
                FNLog.d(TAG, "onPaySuc >> ret:" + ret + " response:" + response);
                if (ret == 0) {
                    FNDataMissions.addPurchaseStepMission(26, orderInfo.Pid, 1);
                    FNLog.d(TAG, "支付成功,fn_orderid=" + orderId);
                    fireCallback(PayStatus.SUCCESS);
                } else {
                    FNDataMissions.addPurchaseStepMission(26, orderInfo.Pid, 0);
                    String msg = readSettleMsg(response);
                    FNLog.w(TAG, "onPaySuc >> settle_fail ret:" + ret + " msg:" + msg);
                    // Bypasses fireCallback, so the failure status is set here by hand.
                    FNOrderResult.getInstance().onOrderFailed();
                    if (callback != null) callback.onError(ret, msg);
                }
            }
        });

    }

    /**
     * Returns the response's "msg" field, or "" for an empty response, a missing field or any
     * parse error. Example: {"msg":"dup"} gives "dup".
     */
    private static String readSettleMsg(String response) {
        if (TextUtils.isEmpty(response)) {
            return "";
        }
        try {
            return new JSONObject(response).optString("msg", "");
        } catch (Throwable t) {
            FNLog.w(TAG, "readSettleMsg >> parse_fail:" + t.getMessage());
            return "";
        }
    }

    /**
     * Fields default to "" when orderInfo is null; fn_orderid is null if no server order was
     * created.
     */
    private void reportPayFail(BillingResult billingResult) {
        Map<String, String> params = new HashMap<>();
        params.put("fn_orderid", orderId);
        params.put("store_pid", orderInfo != null ? orderInfo.StorePid : "");
        params.put("pid", orderInfo != null ? orderInfo.Pid : "");
        params.put("param", orderInfo != null ? orderInfo.Params : "");
        params.put("productType", resolveProductType());
        params.put("code", String.valueOf(billingResult.getResponseCode()));
        params.put("msg", billingResult.getDebugMessage());
        FNMissions.addPayFailMission(params);
    }

    private String resolveProductType() {
        if (productDetailInfo != null && !TextUtils.isEmpty(productDetailInfo.getProductType())) {
            return productDetailInfo.getProductType();
        }
        return getProductType();
    }

    @Override
    public ProductDetails getProductDetails() {
        // The log line calls toString on productDetailInfo, so this must only run after a matching
        // detail was found.
        FNLog.d(TAG, "getProductDetails >> productDetailInfo:" + productDetailInfo.toString());
        return productDetailInfo;
    }

    @Override
    public String getProductType() {
        // Only an exact "subs" maps to SUBS; any other value, or no order, gives INAPP.
        return (orderInfo != null && "subs".equals(orderInfo.getProductType())) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public List<String> getProductIdList() {
        // Null when the server order returned no store product id.
        return this.productIdList;
    }


}
