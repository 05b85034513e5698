/*
 * Three outcomes: success with the order, cancel with nothing, failure with order and message.
 */
package com.fensatec.notifier;

import com.fensatec.purchase.FNOrderResult;

/**
 * Payment result for the game.
 */
public interface FnPaymentNotifier {
    void onSuccess(FNOrderResult orderResult);

    void onCancel();

    void onFailed(FNOrderResult orderResult, String msg);
}
