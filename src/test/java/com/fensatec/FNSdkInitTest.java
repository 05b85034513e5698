package com.fensatec;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fensatec.callback.IFNSysCallback;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SdkServer;

/** FNSdk.Init: answered once the account request ends, with its error when the server refuses it. */
@RunWith(RobolectricTestRunner.class)
public class FNSdkInitTest {

    private static IFNSysCallback<Map<String, String>> recordTo(List<String> answers) {
        return new IFNSysCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                answers.add("success");
            }

            @Override
            public void onError(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };
    }

    @Test
    public void initAnswersTheAccountRequestsOutcome() {
        SdkServer server = TestApp.server();
        server.refuse("/box/app/account", 1, "server busy");
        List<String> answers = new ArrayList<>();
        // The game calls Init before the account request (started by the game activity's create) has ended.
        FNSdk.Init(recordTo(answers));
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(FNUnityPlayerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        TestApp.until(() -> !answers.isEmpty());
        assertEquals(List.of("-100 init failed"), answers);

        // A later Init waits; the guest login sends the account request again, which now succeeds.
        server.clearRefusals();
        answers.clear();
        FNSdk.Init(recordTo(answers));
        FNSdk.Login(1, new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo info) {
                answers.add("login");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(String message, String code) {
                answers.add("login failed " + code);
            }
        });
        TestApp.until(() -> answers.contains("login"));
        assertEquals("success", answers.get(0));
        // Once the account request has succeeded, Init answers at once.
        FNSdk.Init(recordTo(answers));
        TestApp.until(() -> answers.size() == 3);
        assertEquals(List.of("success", "login", "success"), answers);
    }
}
