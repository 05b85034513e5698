package com.fensatec.googleplay.billing;

import static org.junit.Assert.assertEquals;

import com.fensatec.FNSdk;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** Purchase supplement: a paid purchase no pay is waiting for is settled at the server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFulfillmentTest {

    /** A Pay with no Play Store: the order stays unpaid at the server; returns its id. */
    private static String unpaidOrder(String pid) {
        final String[] failed = new String[1];
        FNSdk.Pay(new FNOrderInfo(pid, "gems_" + pid, 499, "Gems", "100 gems", ""), new FnPaymentNotifier() {
            @Override
            public void onSuccess(FNOrderResult result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(FNOrderResult result, String msg) {
                failed[0] = result.orderid;
            }
        });
        TestApp.until(() -> failed[0] != null);
        return failed[0];
    }

    @Test
    public void unacknowledgedPurchasesAreSettled() throws Exception {
        SdkServer server = TestApp.server();
        server.setActUiVer(0); // no pay sheet: Pay goes straight to store billing
        TestApp.launchLoggedIn();

        // Delivered by the store with no pay in progress (e.g. paid after the app was killed).
        String first = unpaidOrder("gem1");
        PlayStore.updatePurchases(PlayStore.purchase("gems_gem1", first));
        SdkServer.Received settle = server.await("/pay/google/settle", 20000);
        assertEquals(first + " gems_gem1 signature-" + first, settle.field("fn_orderid") + " "
                + settle.field("store_pid") + " " + settle.field("signature"));

        // Found by the purchase query a later Pay starts.
        String second = unpaidOrder("gem2");
        TestApp.until(() -> PlayStore.state("currentQueryPurchase") == null);
        FNSdk.Pay(new FNOrderInfo("gem3", 499, "Gems", "100 gems", ""), null);
        TestApp.until(() -> PlayStore.state("currentQueryPurchase") != null);
        PlayStore.answerPurchaseQuery(PlayStore.purchase("gems_gem2", second));
        settle = server.await("/pay/google/settle", 20000);
        assertEquals(second + " gems_gem2", settle.field("fn_orderid") + " " + settle.field("store_pid"));
    }
}
