/*
 * Entry point for store price and product queries. queryProductDetail forwards to a payment
 * handler set through setPayHandler. getPriceList wraps that call to deliver, on the UI thread, a
 * map from product id to formatted price plus one currency code. getPriceListByPid first maps item
 * ids to store SKUs through a mission, then reuses getPriceList and pairs the results back to the
 * items. getProductsInfoByPrice instead asks the purchase manager by price, filters the answer,
 * and falls back to the purchase manager's stored details when the request fails.
 */
package com.fensatec.store;

import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNItemPriceNotifier;
import com.fensatec.protocol.IFNPayment;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.LocalProduct;
import com.fensatec.util.FNUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreManager {
    private static final String TAG = StoreManager.class.getSimpleName();

    /**
     * Null until setPayHandler runs; until then queryProductDetail answers -100 "not supported".
     */
    private IFNPayment mPayHandler = null;

    private StoreManager() {
    }

    public static StoreManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class loads on the first getInstance call, so the single instance is created
     * once, on first use, under the JVM's class-initialization locking.
     */
    private static class SingletonHolder {
        private static final StoreManager INSTANCE = new StoreManager();
    }

    public void setPayHandler(IFNPayment payController) {
        FNLog.d(TAG, "setPayHandler >> iPayment:" + payController);
        mPayHandler = payController;
    }

    /**
     * 获取商品的商品详情
     */
    public void queryProductDetail(List<String> skuIdList, IFNSysCallback<List<FNProductDetails>> sysCallback) {
        FNLog.d(TAG, "queryProductDetail >> skuIdList:" + skuIdList + " sysCallback:" + sysCallback);

        // With no callback there is nobody to answer, so the request is logged and dropped.
        if (sysCallback == null) {
            FNLog.e(TAG, "queryProductDetail >> sysCallback is null");
            return;
        }

        if (mPayHandler == null) {
            FNLog.d(TAG, " not supported");
            sysCallback.onError(-100, " not supported");
            return;
        }

        mPayHandler.queryProductDetail(skuIdList, sysCallback);
    }

    /**
     * 获取商店商品展示的价格、货币符号
     */
    @Deprecated
    public void getPriceList(List<String> skuIdList, FNItemPriceNotifier itemPriceNotifier) {
        FNLog.d(TAG, "getPriceList >> skuIdList:" + skuIdList + " itemPriceNotifier:" + itemPriceNotifier);
        queryProductDetail(skuIdList, new IFNSysCallback<List<FNProductDetails>>() {
            @Override
            public void onSuccess(List<FNProductDetails> data) {
                Map<String, String> map = new HashMap<>();
                String priceCurrencyCode = "";
                if (data != null && !data.isEmpty()) {
                    for (FNProductDetails productDetails : data) {
                        // The currency code comes from the first product that has a non-empty one.
                        // Later products' codes are ignored, so mixed currencies are reported
                        // under one code.
                        if (TextUtils.isEmpty(priceCurrencyCode)) {
                            priceCurrencyCode = productDetails.getPriceCurrencyCode();
                        }
                        // A duplicate product id keeps the last formatted price.
                        map.put(productDetails.getProductId(), productDetails.getFormattedPrice());
                    }
                }
                final String finalPriceCurrencyCode = priceCurrencyCode;
                // Results are posted to the UI-thread handler, so the notifier runs there
                // whichever thread the payment handler answered on.
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (itemPriceNotifier != null) {
                            itemPriceNotifier.onResult(map, finalPriceCurrencyCode);
                        }
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (itemPriceNotifier != null) {
                            // Failure is reported as an empty map and an empty currency rather
                            // than an error code, and getPriceListByPid detects it that way.
                            itemPriceNotifier.onResult(new HashMap<>(), "");
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取本地化商品价格列表
     */
    public void getPriceListByPid(List<String> pidList, IFNSysCallback<List<LocalProduct>> sysCallback) {
        FNLog.d(TAG, "getPriceListByPid >> pidList:" + pidList + " sysCallback:" + sysCallback);
        // Without a callback the request is dropped without logging.
        if (sysCallback == null) {
            return;
        }

        if (pidList == null || pidList.isEmpty()) {
            sysCallback.onError(-100, "params error");
            return;
        }

        Map<String, String> initParams = new HashMap<>();
        // The mission receives the current pay type and the ids joined with commas, so ["a","b"]
        // becomes "a,b".
        initParams.put("pt", String.valueOf(FNUtils.getCurrentPayType()));
        initParams.put("pids", TextUtils.join(",", pidList));

        FNMissions.addStorePidMission(initParams, new IFNSysCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> storePidMap) {
                FNLog.i(TAG, "getPriceListByPid data:" + storePidMap.toString());
                List<String> storeSkuIdList = new ArrayList<>();
                for (String itemId : pidList) {
                    // Item ids are looked up in order, and an id missing from the mission's map
                    // adds null to the SKU list.
                    storeSkuIdList.add(storePidMap.get(itemId));
                }
                FNLog.i(TAG, "getPriceListByPid storeSkuIdList:" + storeSkuIdList);

                // Checked here so a missing handler gives the specific error "pay handler null".
                // Otherwise getPriceList would take its empty-map failure path and the caller
                // would see "result error".
                if (mPayHandler == null) {
                    sysCallback.onError(-100, "pay handler null");
                    return;
                }

                getPriceList(storeSkuIdList, new FNItemPriceNotifier() {
                    @Override
                    public void onResult(Map<String, String> map, String priceCurrencyCode) {
                        FNLog.i(TAG, "getPriceListByPid >> map:" + map + " currency:" + priceCurrencyCode);
                        // An empty map covers both a failed query and a successful one that
                        // returned no products.
                        if (map == null || map.isEmpty()) {
                            sysCallback.onError(-100, "result error");
                            return;
                        }

                        List<LocalProduct> resultMap = new ArrayList<>();
                        // The output follows pidList order, one entry per item id. Each entry
                        // holds its store id, the formatted price (null when that SKU is absent
                        // from the map) and the single shared currency. Since onResult runs on the
                        // UI thread, sysCallback.onSuccess runs there too.
                        for (String itemId : pidList) {
                            String productId = storePidMap.get(itemId);
                            LocalProduct localProduct = new LocalProduct();
                            localProduct.setProductId(productId);
                            localProduct.setPrice(map.get(productId));
                            localProduct.setCurrency(priceCurrencyCode);
                            localProduct.setItemId(itemId);
                            resultMap.add(localProduct);
                        }
                        FNLog.i(TAG, "getPriceListByPid >> resultMap:" + resultMap + " currency:" + priceCurrencyCode);
                        sysCallback.onSuccess(resultMap);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // The mission's own code and message are replaced by -100 "params error".
                sysCallback.onError(-100, "params error");
            }
        });
    }


    /**
     * 获取商品详情
     *
     * @param priceList   价格列表
     * @param sysCallback 返回价格匹配的商品详情
     */
    public void getProductsInfoByPrice(List<Integer> priceList, IFNSysCallback<List<FNProductDetails>> sysCallback) {
        FNLog.d(TAG, "getProductsInfoByPrice >> priceList:" + priceList + " sysCallback:" + sysCallback);
        if (sysCallback == null) {
            FNLog.e(TAG, "getProductsInfoByPrice >> itemPriceNotifier is null");
            return;
        }

        if (priceList == null || priceList.isEmpty()) {
            FNLog.e(TAG, "getProductsInfoByPrice >> priceList is null");
            sysCallback.onError(-100, "params error");
            return;
        }

        FNPurchaseManager.getInstance().queryProductInfo(priceList, new IFNSysCallback<List<FNProductDetails>>() {
            @Override
            public void onSuccess(final List<FNProductDetails> productDetailsList) {
                FNLog.d(TAG, "getProductsInfoByPrice onSuccess >> productDetails:" + productDetailsList);
                // Filtering and delivery run on the game activity's UI thread.
                FNContext.getInstance().getGameActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<FNProductDetails> dataList = new ArrayList<>();
                        for (FNProductDetails productDetails : productDetailsList) {
                            // Only details whose getPrice() is contained in priceList are kept;
                            // contains compares with equals against the Integer entries.
                            if (priceList.contains(productDetails.getPrice())) {
                                dataList.add(productDetails);
                            }
                        }

                        // Records purchase step 5 with 1 on success; the error path records the
                        // same step with 0.
                        FNDataMissions.addPurchaseStepMission(5, "", 1);

                        sysCallback.onSuccess(dataList);

                        // The filtered list is passed to updateSkuDetails only after the caller
                        // has been answered.
                        FNPurchaseManager.getInstance().updateSkuDetails(dataList);
                    }
                });
            }

            @Override
            public void onError(final int errCode, final String errMsg) {
                FNLog.e(TAG, "getProductsInfoByPrice onError >> code:" + errCode + " msg:" + errMsg);
                FNDataMissions.addPurchaseStepMission(5, "", 0);

                // On failure, details from getSkuDetails that match the requested prices are
                // gathered on the calling thread before switching to the UI thread.
                final List<FNProductDetails> resultList = new ArrayList<>();
                List<FNProductDetails> skuDetailsList = FNPurchaseManager.getInstance().getSkuDetails();
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (FNProductDetails skuDetails : skuDetailsList) {
                        if (priceList.contains(skuDetails.getPrice())) {
                            resultList.add(skuDetails);
                        }
                    }
                }

                FNContext.getInstance().getGameActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty match is returned as success, so callers still get prices.
                        // Only when nothing matches does the original error code and message reach
                        // the caller.
                        if (!resultList.isEmpty()) {
                            FNLog.w(TAG, "使用缓存数据进行返回");
                            sysCallback.onSuccess(resultList);
                        } else {
                            sysCallback.onError(errCode, errMsg);
                        }
                    }
                });
            }
        });
    }
}
