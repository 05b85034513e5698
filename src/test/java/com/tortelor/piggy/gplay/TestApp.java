package com.tortelor.piggy.gplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fensatec.FNSdk;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.user.FNUserinfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.SdkServer;

/** The program as its jobs start from: the stand-in server, the launcher activity, a guest login. */
public final class TestApp {

    private TestApp() {
    }

    /** The stand-in for the SDK's server, on the port of the manifest's FN_DOMAIN. */
    public static SdkServer server() {
        return SdkServer.start(18443);
    }

    /** Starts the launcher activity as Android does and waits for the account request's reply. */
    public static FNUnityPlayerActivity launch() {
        server();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FNUnityPlayerActivity activity = Robolectric.buildActivity(FNUnityPlayerActivity.class, launch).setup().get();
        until(() -> !FNUserinfo.getInstance().Token.isEmpty());
        return activity;
    }

    /** launch(), then the game's guest login (type 1) through FNSdk. */
    public static FNUnityPlayerActivity launchLoggedIn() {
        FNUnityPlayerActivity activity = launch();
        final FNLoginUserinfo[] user = new FNLoginUserinfo[1];
        FNSdk.Login(1, new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo info) {
                user[0] = info;
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(String message, String code) {
                throw new AssertionError("guest login failed: " + code + " " + message);
            }
        });
        until(() -> user[0] != null);
        assertTrue(!FNUserinfo.getInstance().FnUid.isEmpty());
        return activity;
    }

    /** The first request to path whose field key holds value, running the main looper until the stand-in has it. */
    public static SdkServer.Received request(String path, String key, String value) {
        SdkServer.Received[] hit = new SdkServer.Received[1];
        until(() -> (hit[0] = server().received().stream()
                .filter(r -> r.path().equals(path) && value.equals(r.field(key))).findFirst().orElse(null)) != null);
        return hit[0];
    }

    /** Runs the main looper until the condition holds: replies come back on it from OkHttp's threads. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
