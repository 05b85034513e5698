package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.fensatec.callback.IFNSysCallback;
import com.fensatec.liboversea.login.LoginActivity;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.LocalProduct;
import com.fensatec.util.FNUtils;
import com.tortelor.piggy.gplay.LoginAnswers;
import com.tortelor.piggy.gplay.PayAnswers;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** A manifest without FN_GAME_PLATFORM meta-data: the platform counts as an unlisted one. */
@RunWith(RobolectricTestRunner.class)
public class NoPlatformTest {

    @Test
    public void loginAndPayWithoutPlatform() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("FN_GAME_PLATFORM");
        // The application has read its meta-data already: FNUtils reads it again on next use.
        Field cache = FNUtils.class.getDeclaredField("cachedMetaData");
        cache.setAccessible(true);
        cache.set(null, null);
        Activity game = TestApp.launch();

        // The game's login with no type: no platform type, no FN_AUTO_LOGIN, so the login page.
        FNSdk.Login(new LoginAnswers());
        TestApp.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        LoginAnswers guest = new LoginAnswers();
        FNSdk.Login(1, guest);
        TestApp.until(() -> !guest.answers.isEmpty());
        assertEquals(List.of("success"), guest.answers);

        PayAnswers pay = new PayAnswers();
        FNSdk.Pay(new FNOrderInfo("gem1", "gems_gem1", 499, "Gems", "100 gems", "lvl3"), pay);
        TestApp.until(() -> !pay.answers.isEmpty());
        // No platform has no in-app billing type.
        assertEquals(List.of("failed -100:not_supported"), pay.answers);

        // The store's price query asks the server with the default pay type.
        FNSdk.getPriceListByPid(List.of("gem1"), new IFNSysCallback<List<LocalProduct>>() {
            @Override
            public void onSuccess(List<LocalProduct> prices) {
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        assertEquals("11", TestApp.server().await("/pay/pid/normalize", 1000).field("pt"));
    }
}
