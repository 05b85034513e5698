/*
 * Implements the Model by handing each action to shared SDK singletons. The in-app route passes
 * the store pay type held by FayDeckManager to FNPurchaseManager. The web route records the order
 * start in the FNOrderResult singleton, queues an order-creation request with the offer id, stores
 * the returned order id and hands the "fntype14" string to the caller. The status query later
 * reads the order id cached in that same singleton, so it has something to look up only after an
 * order id has been stored there.
 */
package com.fensatec.sdk.overseas.fay;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FayDeckModel implements FayDeckContract.Model {
    private static final String TAG = "FayDeckModel";

    @Override
    public void fayIab(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        // The store pay type comes from FayDeckManager, not from the caller.
        int storepType = FayDeckManager.getInstance().getIabPType();
        FNPurchaseManager.getInstance().Pay(storepType, orderInfo, callback);
    }

    @Override
    public void fayWeb(Activity activity, int payType, int offerId, FNOrderInfo orderInfo, IFNSysCallback<String> callback) {
        // The start is recorded before the create request is queued, so the singleton already
        // knows the order and pay type while the request is pending.
        FNOrderResult.getInstance().onOrderStart(orderInfo, payType);
        Map<String, String> params = new HashMap<>();
        // 拼接 offerId
        params.put("offerId", offerId > 0 ? String.valueOf(offerId) : "");
        params.put("offerCode", "");

        FNMissions.addCreatePurchaseOrderMission(activity, payType, orderInfo, params, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject successData) {
                String temp = successData.optString("FPBOrderID");
                // "FPBOrderID" is preferred, with "orderid" as the fallback. optString returns ""
                // for a missing key, so the id is empty when both keys are absent.
                String orderid = TextUtils.isEmpty(temp) ? successData.optString("orderid") : temp;
                String orderdata = successData.optString("fntype14");
                // The created id is stored before the caller's callback runs, so the singleton is
                // updated before callers react to the result.
                FNOrderResult.getInstance().onOrderCreated(orderid);
                callback.onSuccess(orderdata);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void queryOrderStatus(IFNSysCallback<Void> callback) {
        // A null callback makes the method return at once, so no request is sent.
        if (callback == null) {
            return;
        }
        String orderId = FNOrderResult.getInstance().orderid;
        if (TextUtils.isEmpty(orderId)) {
            FNLog.w(TAG, "queryOrderStatus >> empty_orderid");
            // Code -1 marks local problems here and in the null-data case, while code 0 marks a
            // reply that says the order is unpaid.
            callback.onError(-1, "orderId empty");
            return;
        }
        String requestUrl = ConfigHelp.getSdkBaseUrl() + "/pay/order/query";
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        FNLog.d(TAG, "queryOrderStatus >> orderId:" + orderId);
        FNMissions.addMission(requestUrl, params, new IMissionCallback() {
            @Override
            public void onSuccess(String retString, JSONObject dataJson) {
                if (dataJson == null) {
                    FNLog.w(TAG, "queryOrderStatus >> data_null");
                    callback.onError(-1, "dataError");
                    return;
                }
                // A missing status defaults to QUERY_UNPAID and only 2 counts as paid. For
                // example, a status of 1 leads to onError(0, "fail") and a status of 2 leads to
                // onSuccess(null).
                int status = dataJson.optInt("status", QUERY_UNPAID);
                if (status != 2) {
                    FNLog.d(TAG, "queryOrderStatus >> unpaid status:" + status);
                    callback.onError(QUERY_UNPAID, "fail");
                    return;
                }
                FNLog.i(TAG, "queryOrderStatus >> paid");
                callback.onSuccess(null);
            }

            @Override
            public void onFail(int code, String msg) {
                FNLog.w(TAG, "queryOrderStatus >> fail ret:" + code + " msg:" + msg);
                // Failure codes and messages from the request are passed through unchanged.
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Used both as the default when "status" is missing and as the error code for an unpaid reply.
     */
    static final int QUERY_UNPAID = 0;
}
