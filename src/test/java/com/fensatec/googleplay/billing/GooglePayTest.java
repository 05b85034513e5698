package com.fensatec.googleplay.billing;

import static org.junit.Assert.assertEquals;

import com.fensatec.FNSdk;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.tortelor.piggy.gplay.PayAnswers;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** FNSdk.Pay through Google Play billing: the order at the server, the store's answer, the settle. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    private final PayAnswers notifier = new PayAnswers();

    private void pay(String pid) {
        FNSdk.Pay(new FNOrderInfo(pid, "gems_" + pid, 499, "Gems", "100 gems", "lvl3"), notifier);
    }

    /** The test plays a store that knows the product: it answers the pay's product query. */
    private static void storeKnows(String storePid) throws Exception {
        TestApp.until(() -> PlayStore.state("currentQueryProductDetailListener") instanceof GooglePay);
        PlayStore.answerProductQuery(storePid);
    }

    private String result(int n) {
        TestApp.until(() -> notifier.answers.size() >= n);
        return notifier.answers.get(n - 1);
    }

    @Test
    public void payCreatesTheOrderAndOnlyAHandedInPurchaseSettlesIt() throws Exception {
        SdkServer server = TestApp.server();
        server.setActUiVer(0); // no pay sheet: Pay goes straight to store billing
        TestApp.launchLoggedIn();

        // The server refuses the order: the notifier gets the server's code.
        server.refuseOnce("/pay/google/order", 7, "sold out");
        pay("gem1");
        assertEquals("failed 7:7,order error", result(1));
        server.await("/pay/google/order", 1000);

        // No Play Store: the product query answers the library's error, and a later Pay answers too.
        pay("gem1");
        assertEquals("failed -1:-1,Service connection is disconnected.", result(2));
        SdkServer.Received order = server.await("/pay/google/order", 1000);
        assertEquals("gem1 gems_gem1 11 8.3.0", order.field("pid") + " " + order.field("store_pid") + " "
                + order.field("pt") + " " + order.field("billVer"));

        // The store knows the product, but no Play Store shows the purchase flow.
        pay("gem2");
        storeKnows("gems_gem2");
        assertEquals("failed -1:-1,Service connection is disconnected.", result(3));
        assertEquals(FNOrderResult.getInstance().orderid, server.await("/pay/payfail", 20000).field("fn_orderid"));

        // The test's purchase ends the flow: settled at the server, paid.
        pay("gem3");
        storeKnows("gems_gem3");
        String orderId = FNOrderResult.getInstance().orderid;
        PlayStore.updatePurchases(PlayStore.purchase("gems_gem3", orderId));
        assertEquals("paid " + orderId, result(4));
        SdkServer.Received settle = server.await("/pay/google/settle", 20000);
        assertEquals(orderId + " gems_gem3 signature-" + orderId, settle.field("fn_orderid") + " "
                + settle.field("store_pid") + " " + settle.field("signature"));
    }
}
