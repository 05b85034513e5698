package com.tortelor.piggy.gplay;

import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;

import java.util.ArrayList;
import java.util.List;

/** A login notifier as the game passes one: records each answer in order ("success", "cancel", "failed message code"). */
public class LoginAnswers implements FNLoginNotifier {
    public final List<String> answers = new ArrayList<>();
    public FNLoginUserinfo user;

    @Override
    public void onSuccess(FNLoginUserinfo userinfo) {
        user = userinfo;
        answers.add("success");
    }

    @Override
    public void onCancel() {
        answers.add("cancel");
    }

    @Override
    public void onFailed(String message, String code) {
        answers.add("failed " + message + " " + code);
    }
}
