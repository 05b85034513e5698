/*
 * Routes payment requests to purchase channels registered by integer pay type, and looks up store
 * product prices through a cache keyed by price. The public pay overloads wrap the caller's
 * notifier in a callback. They then pick a channel from the FN_GAME_PLATFORM metadata or fall back
 * to FNPurchaseViewManager. Pay and payNotView give the chosen channel this manager as its
 * callback, so channel results pass through onSuccess, onCancel and onError here. Those update the
 * paid total, broadcast the outcome, close the loading dialog and forward to the stored callback.
 * In the overseas environment, product queries are queued until account init reports success or
 * failure; otherwise they are answered from the price cache or from a store price mission.
 */
package com.fensatec.purchase;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.analysis.FNActInfo;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.widget.LoadingDialog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.cpsdk.R;
import com.fensatec.help.EventHelp;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.store.StoreManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the channel interface itself and also serves as the callback that concrete channels
 * report to; the caller's callback waits in the callback field between dispatch and result.
 */
public class FNPurchaseManager implements IFNChannelPurchase, IFNCallback<FNOrderResult> {

    private static final String TAG = FNPurchaseManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call; pay(int, ...) and the price lookups go through
     * this object.
     */
    private static FNPurchaseManager instance;
    private IFNCallback<FNOrderResult> callback = null;
    /**
     * Static, so channels registered through any manager object, including ones from
     * getNewInstance, are visible to all of them; putting the same pay type again replaces the
     * earlier channel.
     */
    private static final Map<Integer, IFNChannelPurchase> purchaseChannelMap = new HashMap<>();
    /**
     * Order in which payNotView tries pay types; the first one present in the channel map is used.
     */
    private static final List<Integer> defaultList = Arrays.asList(24, 200, 11);
    /**
     * Price cache keyed by the integer price; stays null until the first non-empty
     * updateSkuDetails call.
     */
    private HashMap<Integer, FNProductDetails> priceSkuDetails;
    /**
     * Guards pendingProductQueries and the three accountInitFail fields, which the account-init
     * callbacks and queryProductInfo touch.
     */
    private final Object productQueryLock = new Object();
    private final List<PendingProductQuery> pendingProductQueries = new ArrayList<>();
    /**
     * Set by failPendingProductQuery and cleared by clearAccountInitFailed; while it is set,
     * overseas product queries fail at once with the stored code and message.
     */
    private boolean accountInitFailed;
    private int accountInitFailCode;
    private String accountInitFailMsg;

    /**
     * Arguments of a queryProductInfo call held back until account init finishes, replayed or
     * failed as a unit.
     */
    private static final class PendingProductQuery {
        private final List<Integer> priceList;
        private final IFNSysCallback<List<FNProductDetails>> queryCallback;

        private PendingProductQuery(List<Integer> priceList,
                                    IFNSysCallback<List<FNProductDetails>> queryCallback) {
            this.priceList = priceList;
            this.queryCallback = queryCallback;
        }
    }

    public static FNPurchaseManager getInstance() {
        if (null == instance) {
            instance = new FNPurchaseManager();
        }
        return instance;
    }

    /**
     * The map is static, so a registration here is seen by every manager object.
     */
    public void registerPurchaseChannel(int purchaseType, IFNChannelPurchase purchaseChannel) {
        FNLog.d(TAG, "registerPurchaseChannel >> purchaseType:"
				+ purchaseType + " purchaseChannel:" + purchaseChannel);
        purchaseChannelMap.put(purchaseType, purchaseChannel);
    }

    @Override
    public IFNChannelPurchase getNewInstance() {
        // The new object has its own callback field but shares the static channel map.
        return new FNPurchaseManager();
    }

    @Override
    public void Pay(int payType, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> payCallback) {
        FNLog.d(TAG, "Pay >> payType:" + payType + " orderInfo:"
				+ orderInfo + " payCallback:" + payCallback);
        if (null == payCallback) {
            FNLog.d(TAG, "Pay callback is null");
            return;
        }
        if (null == orderInfo) {
            FNLog.d(TAG, "order is invalid");
            return;
        }
        // Pay type 0 means the default, so Pay(0, ...) is dispatched exactly like Pay(11, ...).
        if (payType == 0) {
            payType = 11;
        }
        if (!purchaseChannelMap.containsKey(payType)) {
            FNLog.d(TAG, "Pay not supported:" + payType);
            payCallback.onError(-100, "not_supported");
            return;
        }
        // Set only after the type passes the containsKey check, so an unsupported request leaves
        // the previously stored callback untouched.
        callback = payCallback;
        IFNChannelPurchase purchaseChannel = purchaseChannelMap.get(payType);
        // containsKey is true even when null was registered for the type, so the value itself is
        // checked too.
        if (null == purchaseChannel) {
            FNLog.d(TAG, "Pay not supported:" + payType);
			if (callback != null) {
				callback.onError(-100, "not_supported");
			}
            return;
        }
        // This manager, not payCallback, goes to the channel, so the result first passes through
        // onSuccess/onCancel/onError below before reaching the stored callback.
        purchaseChannel.Pay(payType, orderInfo, this);
    }

    /**
     * Default entry point: logs purchase step 1 with flag 0, wraps the notifier in a toast-showing
     * callback, then chooses a route from the platform metadata.
     */
    public void pay(FNOrderInfo orderInfo, FnPaymentNotifier paymentNotifier) {
        FNLog.d(TAG, "pay >> orderInfo:" + orderInfo + " paymentNotifier:" + paymentNotifier);
        FNDataMissions.addPurchaseStepMission(1, "cp_call_pay", 0);
        final IFNCallback<FNOrderResult> payCallback = new IFNCallback<FNOrderResult>() {
			// True unless the metadata value is exactly "false"; a missing value also counts as
			// true.
			final boolean isShowPayTips = !"false".equals(FNUtils.getApplicationMetaData("FN_PAY_CALLBACK_TIPS_CONTROL"));
            @Override
            public void onSuccess(FNOrderResult orderResult) {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_pay_success, false, isShowPayTips);
                if (paymentNotifier == null) {
                    return;
                }
                paymentNotifier.onSuccess(orderResult);
            }

            @Override
            public void onCancel() {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_pay_cancel, false, isShowPayTips);
                if (paymentNotifier == null) {
                    return;
                }
                paymentNotifier.onCancel();
            }

            @Override
            public void onError(int resultCode, String msg) {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_pay_failed, false, isShowPayTips);
                // Errors go to FNSdk.onPayError along with the notifier instead of calling the
                // notifier here.
                FNSdk.onPayError(resultCode, msg, paymentNotifier);
            }
        };
        FNSdk.onReportFirebase("Order");
        String gamePlatform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // A missing platform becomes "" because switching on a null String throws
        // NullPointerException; "" and any unlisted name fall through to PayView at the end.
        switch (null == gamePlatform ? "" : gamePlatform) {
            case "Official":
                // For "Official", only the overseas environment goes straight to the purchase
                // view.
                if (ConfigHelp.isOverseasEnv()) {
                    FNPurchaseViewManager.getInstance().PayView(orderInfo, payCallback);
                    return;
                }
                // outside the overseas environment, handled like the domestic platforms below
            case "GDT":
            case "TouTiao":
            case "TapTap":
                // For GDT, TouTiao, TapTap and non-overseas Official: with no channel under type
                // 9, the order is paid with type 6; with a type 9 channel, the break leads to the
                // purchase view instead.
                if (!purchaseChannelMap.containsKey(9)) {
                    Pay(6, orderInfo, payCallback);
					return;
                }
                break;
            case "DouYin":
                Pay(29, orderInfo, payCallback);
                return;
            case "Goat":
                Pay(23250, orderInfo, payCallback);
                return;
            case "JueFeng":
                Pay(202, orderInfo, payCallback);
                return;
            case "MiBilling":
                Pay(23251, orderInfo, payCallback);
                return;
        }
        // Reached by the break above or by an unlisted platform; FNPurchaseViewManager uses its
        // registered view or else falls back to payNotView.
        FNPurchaseViewManager.getInstance().PayView(orderInfo, payCallback);
    }

	/**
	 * Explicit-type entry point: skips platform routing and toasts, calls Pay with the given type,
	 * and logs step 30 with the order's Pid, flag 1 on success and 0 on cancel or error.
	 */
	public void pay(int payType, FNOrderInfo orderInfo, FnPaymentNotifier paymentNotifier) {
		FNLog.d(TAG, "pay >> payType:" + payType + " orderInfo:" + orderInfo + " paymentNotifier:" + paymentNotifier);
        FNDataMissions.addPurchaseStepMission(1, "cp_call_pay", 1);
		FNPurchaseManager.getInstance().Pay(payType, orderInfo, new IFNCallback<FNOrderResult>() {
			@Override
			public void onSuccess(FNOrderResult orderResult) {
                FNDataMissions.addPurchaseStepMission(30, orderInfo.Pid, 1);
				if (paymentNotifier != null) {
					paymentNotifier.onSuccess(orderResult);
				}
			}

			@Override
			public void onCancel() {
                FNDataMissions.addPurchaseStepMission(30, orderInfo.Pid, 0);
				if (paymentNotifier != null) {
					paymentNotifier.onCancel();
				}
			}

			@Override
			public void onError(int resultCode, String msg) {
                FNDataMissions.addPurchaseStepMission(30, orderInfo.Pid, 0);
				FNSdk.onPayError(resultCode, msg, paymentNotifier);
			}
		});
	}

    /**
     * Created on demand with the current game activity and set back to null on dismiss, so each
     * payNotView payment builds a fresh dialog.
     */
    LoadingDialog loadingDialog = null;
    /**
     * A showing dialog means an earlier payNotView payment has not reported back yet; a dialog is
     * created just to answer the check.
     */
    private boolean checkPayLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(FNContext.getInstance().getGameActivity());
        }
        return loadingDialog.isShowing();
    }

    private void showPayLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(FNContext.getInstance().getGameActivity());
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

    }

    private void dismissPayLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Fallback without a purchase view. It tries defaultList in order. With types 200 and 11
     * registered, 24 is skipped and 200 is used. A busy dialog gives onError(-100, "Payment in
     * progress"). If no type is found, the result is onError(-100, "not_supported").
     */
    public void payNotView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> payCallback) {
        FNLog.d(TAG, "payNotView >> orderInfo:" + orderInfo + " payCallback:" + payCallback);
        if (null == payCallback) {
            FNLog.d(TAG, "Pay callback is null");
            return;
        }
        if (null == orderInfo) {
            FNLog.d(TAG, "order is invalid");
            return;
        }
        // Stored before the busy check, so the "Payment in progress" error is delivered to this
        // new callback.
        callback = payCallback;
        for (int i = 0; i < defaultList.size(); i++) {
            int payType = defaultList.get(i);
            IFNChannelPurchase purchaseChannel;
            if (purchaseChannelMap.containsKey(payType)) {
                if (checkPayLoading()) {
                    callback.onError(-100, "Payment in progress");
                    return;
                }
                purchaseChannel = purchaseChannelMap.get(payType);
            } else {
                continue;
            }
            if (purchaseChannel != null) {
                // The dialog stays up until onSuccess, onCancel or onError here dismisses it.
                showPayLoading();
                purchaseChannel.Pay(payType, orderInfo, this);
                return;
            }
        }
        callback.onError(-100, "not_supported");
    }


    /**
     * Answers from the price cache only when every requested price is found there. For request
     * [99, 499] with only 99 cached, matchCount is 1 against size 2, so the store price mission
     * runs. A duplicate price counts and adds the same cached detail twice.
     */
    public void queryProductInfo(List<Integer> priceList, IFNSysCallback<List<FNProductDetails>> queryCallback) {
        if (deferProductQueryUntilInit(priceList, queryCallback)) {
            return;
        }
        List<FNProductDetails> detailList = FNPurchaseManager.getInstance().getSkuDetails();
        if (detailList != null && !detailList.isEmpty()) {
            List<FNProductDetails> newDetailList = new ArrayList<>();
            int matchCount = 0;
            for (Integer price : priceList) {
                for (FNProductDetails priceDetails : detailList) {
                    if (priceDetails.getPrice() == price) {
                        newDetailList.add(priceDetails);
                        matchCount++;
                        break;
                    }
                }
            }
            FNLog.d(TAG, "queryProductInfo matchCount:" + matchCount + " priceList.size:" + priceList.size());
            if (matchCount == priceList.size()) {
                if (queryCallback != null) {
                    queryCallback.onSuccess(newDetailList);
                }
                return;
            }
        }
        // Fetches the server price table; the current pay type then decides how it becomes product
        // details.
        FNMissions.addStorePriceMission(null, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // 202, the type the JueFeng platform is routed to, takes prices straight from the
                // server; 23251, the MiBilling route, fails with -100; every other type resolves
                // store product ids through StoreManager.
                if (FNUtils.getCurrentPayType() == 202) {
                    getChannelPriceList(result, queryCallback);
                } else if (FNUtils.getCurrentPayType() == 23251) {
                    FNLog.w(TAG, "MiBilling not support queryProductInfo");
                    if (queryCallback != null) {
                        queryCallback.onError(-100, "MiBilling not support queryProductInfo");
                    }
                } else {
                    getGooglePriceList(priceList, result, queryCallback);
                }

            }

            @Override
            public void onError(int resultCode, String msg) {
                FNLog.e(TAG, "InitIsOverseas onError: " + msg);
                if (queryCallback != null) {
                    queryCallback.onError(resultCode,msg);
                }
            }
        });
    }

    /**
     * Returns true when the caller must stop. Outside the overseas environment, or after a
     * successful account request, the query goes ahead. Before init finishes it is queued. After a
     * recorded failure it fails with the stored code and message, and that callback runs after the
     * lock is released.
     */
    private boolean deferProductQueryUntilInit(List<Integer> priceList,
                                               IFNSysCallback<List<FNProductDetails>> queryCallback) {
        if (!ConfigHelp.isOverseasEnv()) {
            return false;
        }

        int errorCode;
        String errorMsg;
        synchronized (productQueryLock) {
            if (FNMissions.isAccountRequestSuccess) {
                return false;
            }
            if (!accountInitFailed) {
                FNLog.d(TAG, "queryProductInfo >> init_not_ready priceList:" + priceList);
                pendingProductQueries.add(new PendingProductQuery(priceList, queryCallback));
                return true;
            }
            errorCode = accountInitFailCode;
            errorMsg = accountInitFailMsg;
        }

        FNLog.e(TAG, "queryProductInfo >> init_failed code:" + errorCode + " msg:" + errorMsg);
        if (queryCallback != null) {
            queryCallback.onError(errorCode, errorMsg);
        }
        return true;
    }

    /**
     * Does nothing until the account request has succeeded. The queue is copied and cleared under
     * the lock, and each query is re-run outside it through queryProductInfo, which now passes the
     * defer check.
     */
    public void replayPendingProductQuery() {
        List<PendingProductQuery> pendingQueries;
        synchronized (productQueryLock) {
            if (!FNMissions.isAccountRequestSuccess) {
                FNLog.d(TAG, "replayPendingProductQuery >> account_not_ready");
                return;
            }
            pendingQueries = new ArrayList<>(pendingProductQueries);
            pendingProductQueries.clear();
        }
        FNLog.d(TAG, "replayPendingProductQuery >> pending_size:" + pendingQueries.size());
        for (PendingProductQuery pendingQuery : pendingQueries) {
            queryProductInfo(pendingQuery.priceList, pendingQuery.queryCallback);
        }
    }

    /**
     * Records the failure even when nothing is queued, so later overseas queries fail at once
     * until clearAccountInitFailed is called; queued callbacks are told outside the lock.
     */
    public void failPendingProductQuery(int resultCode, String msg) {
        List<PendingProductQuery> pendingQueries;
        synchronized (productQueryLock) {
            accountInitFailed = true;
            accountInitFailCode = resultCode;
            accountInitFailMsg = msg;
            pendingQueries = new ArrayList<>(pendingProductQueries);
            pendingProductQueries.clear();
        }
        if (pendingQueries.isEmpty()) {
            return;
        }
        FNLog.e(TAG, "failPendingProductQuery >> code:" + resultCode + " msg:" + msg
                + " pending_size:" + pendingQueries.size());
        for (PendingProductQuery pendingQuery : pendingQueries) {
            if (pendingQuery.queryCallback != null) {
                pendingQuery.queryCallback.onError(resultCode, msg);
            }
        }
    }

    /**
     * Only the flag is reset; the old code and message stay but are unused until the next failure
     * overwrites them.
     */
    public void clearAccountInitFailed() {
        synchronized (productQueryLock) {
            accountInitFailed = false;
        }
    }

    /**
     * Reads price and storepid from each entry of payload "data"; a null priceList accepts every
     * entry. A missing or malformed "data" gives onError(-1001, ...) before any store call.
     */
    public void getGooglePriceList(List<Integer> priceList, JSONObject payload, IFNSysCallback<List<FNProductDetails>> itemPriceNotifier) {
        Map<Integer, String> priceSkuMap = new HashMap<>();
        List<String> skuList = new ArrayList<>();
        try {
            JSONArray skuArray = payload.getJSONArray("data");
            for (int i = 0; i < skuArray.length(); i++) {
                JSONObject sku = skuArray.getJSONObject(i);
                // optInt and optString give 0 and "" for missing keys, so such entries are kept
                // only when priceList is null or contains 0.
                int serverPrice = sku.optInt("price");
                String serverSkuId = sku.optString("storepid");
                if (priceList != null && !priceList.contains(serverPrice)) {
                    FNLog.w(TAG, "getGooglePriceList priceSkuList not support: " + serverPrice);
                } else {
                    // Two entries with one price keep only the later storepid in the map, though
                    // both ids are queried.
                    priceSkuMap.put(serverPrice, serverSkuId);
                    skuList.add(serverSkuId);
                    FNLog.d(TAG, "getGooglePriceList priceSkuList support >> price:" + serverPrice + " storePid:" + serverSkuId);
                }
            }
        } catch (JSONException e) {
            FNLog.e(TAG, "getGooglePriceList error: " + e);
            if (itemPriceNotifier != null) {
                itemPriceNotifier.onError(-1001, "JSONException >> e:" + e);
            }
            return;
        }
        StoreManager.getInstance().queryProductDetail(skuList, new IFNSysCallback<List<FNProductDetails>>() {
            @Override
            public void onSuccess(List<FNProductDetails> productDetailsList) {
                FNLog.d(TAG, "getGooglePriceList >> onSuccess data:" + productDetailsList);
                if (productDetailsList == null || productDetailsList.isEmpty()) {
                    FNLog.e(TAG, "getGooglePriceList >> onSuccess data is empty");
                    if (itemPriceNotifier != null) {
                        itemPriceNotifier.onError(-1001, "price list error");
                    }
                    return;
                }
                // The local currency is taken from the first returned detail only.
                FNPFeature.getInstance().setLocalCurrencyCode(productDetailsList.get(0).getPriceCurrencyCode());
                List<FNProductDetails> newDetailList = new ArrayList<>();
                for (Map.Entry<Integer, String> pricePriceEntry : priceSkuMap.entrySet()) {
                    int price = pricePriceEntry.getKey();
                    String storePid = pricePriceEntry.getValue();
                    for (FNProductDetails productDetails : productDetailsList) {
                        // Each server price is copied onto the store detail with the same product
                        // id; store details with no matching id keep their own price and are not
                        // cached.
                        if (productDetails.getProductId().equals(storePid)) {
                            productDetails.setPrice(price);
                            newDetailList.add(productDetails);
                            break;
                        }
                    }
                }
                FNPurchaseManager.getInstance().updateSkuDetails(newDetailList);
                if (itemPriceNotifier != null) {
                    // The full store list is returned, not newDetailList; its matched entries
                    // already carry the server price set above.
                    itemPriceNotifier.onSuccess(productDetailsList);
                }
            }

            @Override
            public void onError(int resultCode, String msg) {
                FNLog.e(TAG, "getGooglePriceList >> onError code:" + resultCode + " msg:" + msg);
                if (itemPriceNotifier != null) {
                    itemPriceNotifier.onError(resultCode, msg);
                }
            }
        });
    }

    /**
     * Builds details straight from the payload: the storepid of each entry, the top-level
     * currencyCode for all, the integer price and the localPrice string as the formatted price.
     * Any exception, including one thrown from onSuccess, is reported as onError(-1002, ...).
     */
    public void getChannelPriceList(JSONObject payload, IFNSysCallback<List<FNProductDetails>> itemPriceNotifier) {
        List<FNProductDetails> newDetailList = new ArrayList<>();
        try {
            JSONArray jsonArray = payload.getJSONArray("data");
            String currencyCode = payload.optString("currencyCode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject map = jsonArray.getJSONObject(i);
                int price = map.optInt("price");
                String localPrice = map.optString("localPrice");
                String storepid = map.optString("storepid");
                FNProductDetails productDetails = new FNProductDetails();
                productDetails.setProductId(storepid);
                productDetails.setPriceCurrencyCode(currencyCode);
                productDetails.setPrice(price);
                productDetails.setFormattedPrice(localPrice);
                newDetailList.add(productDetails);
            }
            FNPurchaseManager.getInstance().updateSkuDetails(newDetailList);
            if (itemPriceNotifier != null) {
                itemPriceNotifier.onSuccess(newDetailList);
            }
        } catch (Exception e) {
            FNLog.e(TAG, "getChannelPriceList error: " + e);
            if (itemPriceNotifier != null) {
                itemPriceNotifier.onError(-1002, "Exception >> e:" + e);
            }
        }
    }

    /**
     * Returns a new list and never null; order follows the HashMap, not the price.
     */
    public List<FNProductDetails> getSkuDetails() {
        if (priceSkuDetails == null || priceSkuDetails.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(priceSkuDetails.values());
    }

    /**
     * Merges into the cache by price, so a detail with an already cached price replaces the old
     * one; no entry is ever removed.
     */
    public void updateSkuDetails(List<FNProductDetails> productDetails) {
        if (productDetails == null || productDetails.isEmpty()) {
            return;
        }
        if (priceSkuDetails == null) {
            priceSkuDetails = new HashMap<>();
        }
        for (FNProductDetails detail : productDetails) {
            priceSkuDetails.put(detail.getPrice(), detail);
        }
    }

    @Override
    public void onSuccess(FNOrderResult data) {
        FNLog.d(TAG, "onSuccess >> data:" + data + " 无应用");
        FNOrderResult orderResult = FNOrderResult.getInstance();
        FNLog.d(TAG, "onSuccess >> orderResult:" + orderResult);
        if (FNUserinfo.getInstance().pAmt == 0) {
            FNUserinfo.getInstance().pAmt = orderResult.info.AmountUsd;
            FNSdk.onReportFirebase(EventHelp.getEventName("FirstCharge", "", "1", null));
            FNActInfo actInfo = new FNActInfo("", "FirstCharge", "", "");
            actInfo.setActivityRank(1);
            FNSdk.onActivityProgress(actInfo);
            FNLog.i(TAG, "首冲上报: " + orderResult.info.AmountUsd);
        } else {
            FNUserinfo.getInstance().pAmt = FNUserinfo.getInstance().pAmt + orderResult.info.AmountUsd;
        }
        FNLog.i(TAG, "onSuccess >> 更新本地记录累计金额（分） pAmt:" + FNUserinfo.getInstance().pAmt);
        // Broadcast and dialog dismissal come before the caller's callback, so both happen even if
        // the callback throws.
        FNLifecycleBroadcast.getInstance().onSettle(orderResult);
        dismissPayLoading();
        if (callback != null) {
            callback.onSuccess(orderResult);
        }
    }

    @Override
    public void onCancel() {
        FNLog.d(TAG, "order Cancel");
        // The shared order result is broadcast because onCancel receives no data.
        FNLifecycleBroadcast.getInstance().onPayCanceled(FNOrderResult.getInstance());
        dismissPayLoading();
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void onError(int resultCode, String msg) {
        FNLog.d(TAG, "order onError");
        FNLifecycleBroadcast.getInstance().onPayFail(FNOrderResult.getInstance());
        dismissPayLoading();
        if (callback != null) {
            callback.onError(resultCode, msg);
        }
    }
}
