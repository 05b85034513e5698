package com.fensatec.sdk.overseas.fay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaySheetOffTest {

    @Test
    public void disabledOrRefusedSheetGoesStraightToStoreBilling() {
        // The server refuses the sheet at the role login: Pay opens no sheet and orders at the store.
        PaySheet p = new PaySheet().roleLogin(0);
        assertNull(p.pay(PaySheet.order()));
        assertEquals("gold_999", p.server.await("/pay/google/order", 20000).field("pid"));
        assertEquals(List.of("failed"), p.results);

        // The sheet is on, but the pay's own /pay/act/info is refused: the same.
        p.roleLogin(1);
        p.server.refuseOnce("/pay/act/info", 1, "busy");
        assertNull(p.pay(PaySheet.order()));
        assertEquals("gold_999", p.server.await("/pay/google/order", 20000).field("pid"));
        assertEquals(List.of("failed", "failed"), p.results);
    }
}
