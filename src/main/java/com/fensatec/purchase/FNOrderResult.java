/*
 * Single shared record of the payment in progress, moved through its states by the onOrder methods
 * and queried with isFinished and isSuccess. onOrderStart resets every field for a new attempt,
 * onOrderCreated records the order id, and success, failure or cancel end it. No method checks the
 * order in which these are called.
 */
package com.fensatec.purchase;

import android.util.Log;

public class FNOrderResult {

    private static final String TAG = "FNContext";

    private long startTime;

    /**
     * Starts as an empty order so toString has data before the first onOrderStart, which may later
     * replace it with null.
     */
    public FNOrderInfo info = new FNOrderInfo();

    public PayStatus status;

    public String payMethod;

    public String orderid;

    public String payId;

    public void setPayId(String payId) {
        this.payId = payId;
    }

    @Override
    public String toString() {
        String inf = (info != null ? info.toString() : "");
        return "info:" + inf + ", status:" + status + ", payMethod:" + payMethod + ", orderid:" + orderid + ", payId:" + payId + ", startTime:" + startTime;
    }

    private FNOrderResult() {
    }

    /**
     * The holder class defers creation to the first call, and class loading makes it happen
     * exactly once.
     */
    public static FNOrderResult getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        static final FNOrderResult instance = new FNOrderResult();
    }

    public void onOrderStart(FNOrderInfo info, int payMethod) {
        this.info = info;
        status = PayStatus.PAY_INTERFACE;
        // Kept as a decimal string, so 3 becomes "3".
        this.payMethod = String.valueOf(payMethod);
        orderid = "";
        payId = "";
        startTime = System.currentTimeMillis();
    }

    public void onOrderCreated(String orderid) {
        status = PayStatus.PAYING;
        this.orderid = orderid;
    }

    public void onOrderSuccess() {
        status = PayStatus.SUCCESS;
    }

    public void onOrderFailed() {
        status = PayStatus.PAY_FAILED;
    }

    public void onOrderCanceled() {
        status = PayStatus.CANCELED;
    }

    public boolean isFinished() {
        // A null status means no attempt has started, which counts as finished.
        if (status == null) {
            Log.d(TAG, "isFinished null");
            return true;
        }
        switch (status) {
            // CONFIRM_FAILED counts as terminal although no method here sets it; PAY_INTERFACE and
            // PAYING fall to the default and return false.
            case SUCCESS:
            case CANCELED:
            case PAY_FAILED:
            case CONFIRM_FAILED:
                return true;
            default:
                return false;
        }
    }

    public boolean isSuccess() {
        return status == PayStatus.SUCCESS;
    }
}
