package com.tortelor.piggy.gplay;

import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.purchase.FNOrderResult;

import java.util.ArrayList;
import java.util.List;

/** A pay notifier as the game passes one: records each answer in order ("paid orderid", "canceled", "failed message"). */
public class PayAnswers implements FnPaymentNotifier {
    public final List<String> answers = new ArrayList<>();

    @Override
    public void onSuccess(FNOrderResult result) {
        answers.add("paid " + result.orderid);
    }

    @Override
    public void onCancel() {
        answers.add("canceled");
    }

    @Override
    public void onFailed(FNOrderResult result, String msg) {
        answers.add("failed " + msg);
    }
}
