package com.fensatec.sdk.overseas.fay;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNPFeature;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FayOfferTest {

    @Test
    public void pickedOfferChangesThePriceAndExpiredOffersAreFolded() throws Exception {
        PaySheet p = new PaySheet().roleLogin(1);
        JSONArray offers = FNPFeature.getInstance().getInfo().getJSONArray("offers");
        p.server.expireOffer(offers.getJSONObject(0).getInt("offerId"));
        int tenPercentOff = offers.getJSONObject(1).getInt("offerId");

        // The web method: its default offer (the first) has expired, so the full price shows.
        p.pay(PaySheet.order());
        p.clickRow(R.id.fay_act_rv_p_type, 1);
        Button confirm = p.view(R.id.fay_act_btn_confirm);
        assertEquals("Pay: USD 9.99", confirm.getText().toString());

        // The coupon picker: the valid offer, then the fold bar over the expired one, which unfolds.
        p.click(p.view(R.id.fay_act_btn_offer));
        RecyclerView list = (RecyclerView) PaySheet.find(PaySheet.dialog(), v -> v instanceof RecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        p.click(PaySheet.row(list, 1));
        assertEquals(3, list.getAdapter().getItemCount());
        p.click(PaySheet.row(list, 0));
        p.clickInDialog("OK");

        // 10% off 9.99 (99 cents) is shown in the amount to pay and sent with the web order.
        assertEquals("Pay: USD 9.00", confirm.getText().toString());
        p.click(confirm);
        assertEquals(String.valueOf(tenPercentOff), p.server.await("/pay/pay/order", 20000).field("offerId"));
    }
}
