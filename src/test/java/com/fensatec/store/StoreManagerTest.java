package com.fensatec.store;

import static org.junit.Assert.assertEquals;

import com.fensatec.FNSdk;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.notifier.FNItemPriceNotifier;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/** Store prices: the store ids come from the server, the prices from Play (none here). */
@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {

    private final List<String> answers = new ArrayList<>();

    /**
     * Formats success as "success " plus the data, and errors as code and message, e.g. "-100
     * params error".
     */
    private <T> IFNSysCallback<T> callback() {
        return new IFNSysCallback<T>() {
            @Override
            public void onSuccess(T data) {
                answers.add("success " + data);
            }

            @Override
            public void onError(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };
    }

    /**
     * The currency is quoted, so an empty currency shows as `''`.
     */
    private final FNItemPriceNotifier notifier = (prices, currency) -> answers.add(prices + " '" + currency + "'");

    /**
     * Index of the next result not yet checked.
     */
    private int taken;

    /**
     * Waits until an unchecked result exists, returns it and moves past it.
     */
    private String answer() {
        TestApp.until(() -> answers.size() > taken);
        return answers.get(taken++);
    }

    private static long count(SdkServer server, String path) {
        return server.received().stream().filter(r -> r.path().equals(path)).count();
    }

    @Test
    public void pricesAskTheServerThenTheStore() {
        SdkServer server = TestApp.server();
        TestApp.launchLoggedIn();

        FNSdk.getPriceListByPid(List.of("gem1", "gem2"), callback());
        // The server's normalize request is still sent before this error answer.
        assertEquals("-100 result error", answer());
        assertEquals("gem1,gem2", server.await("/pay/pid/normalize", 1000).field("pids"));

        FNSdk.getPriceList(List.of("pgem1"), notifier);
        assertEquals("{} ''", answer());

        // Counted before the call, so the check below proves this lookup sent exactly one request.
        long asked = count(server, "/pay/pid/price_normalize");
        FNSdk.getProductsInfoByPrice(List.of("499", "4.99"), this.<List<FNProductDetails>>callback());
        // The server was asked first; the error comes from the store connection.
        assertEquals("-1 Service connection is disconnected.", answer());
        assertEquals(asked + 1, count(server, "/pay/pid/price_normalize"));

        // Empty lists: refused before the server, or answered without asking the store.
        FNSdk.getPriceListByPid(List.of(), callback());
        assertEquals("-100 params error", answer());
        // A single price string is refused the same way as the empty id list.
        FNSdk.getProductsInfoByPrice(List.of("4.99"), this.<List<FNProductDetails>>callback());
        assertEquals("-100 params error", answer());
        FNSdk.getPriceList(List.of(), notifier);
        assertEquals("{} ''", answer());
        // Only the first `getPriceListByPid` reached the server; the empty-list call stopped
        // before it.
        assertEquals(1, count(server, "/pay/pid/normalize"));
    }
}
