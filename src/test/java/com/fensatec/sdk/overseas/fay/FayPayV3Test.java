package com.fensatec.sdk.overseas.fay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.sdk.overseas.fay.fayactv3.FayActV3Fragment;
import com.fensatec.sdk.overseas.fay.fayweb.FayWebFragment;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FayPayV3Test {

    @Test
    public void sheetV3PaysWithGooglePlayOrOnTheWebCheckoutAndItsReturnLink() throws Exception {
        PaySheet p = new PaySheet().roleLogin(3);

        // The V3 sheet with running events: while Google Play is selected the web row warns (its bonus is lost).
        p.pay(PaySheet.order());
        assertTrue(p.content() instanceof FayActV3Fragment);
        View webRow = PaySheet.row(p.view(R.id.fay_v3_act_rv_p_type), 1);
        assertEquals(View.VISIBLE, webRow.findViewById(R.id.fay_v3_item_p_type_ll_warn).getVisibility());
        assertEquals(View.GONE, p.view(R.id.fay_v3_act_iv_banner).getVisibility());
        // Google Play: the confirm dialog, then the store purchase path, which answers unavailable.
        p.click(p.view(R.id.fay_v3_act_btn_confirm));
        p.clickInDialog("Continue");
        assertEquals("gold_999", p.server.await("/pay/google/order", 20000).field("pid"));
        PaySheet.until(() -> p.results.size() == 1);
        assertEquals("failed", p.results.get(0));

        // No running events: the order's banner shows instead.
        p.server.setActEvents(false);
        FNActOrderInfo order = PaySheet.order();
        order.setBanner("https://localhost:18443/img/banner.png");
        p.pay(order);
        PaySheet.until(() -> p.view(R.id.fay_v3_act_iv_banner).getVisibility() == View.VISIBLE);

        // The web method and its offer picker: the second offer (10% off) is picked and shown as applied.
        p.clickRow(R.id.fay_v3_act_rv_p_type, 1);
        p.click(p.view(R.id.fay_v3_act_cl_offer));
        p.click(PaySheet.row((RecyclerView) PaySheet.find(PaySheet.dialog(), v -> v instanceof RecyclerView), 1));
        p.clickInDialog("OK");
        assertTrue(((TextView) p.view(R.id.fay_v3_act_tv_offer2)).getText().toString().contains("USD 0.99"));
        p.click(p.view(R.id.fay_v3_act_btn_confirm));
        int picked = FNPFeature.getInstance().getInfo().getJSONArray("offers").getJSONObject(1).getInt("offerId");
        assertEquals(String.valueOf(picked), p.server.await("/pay/pay/order", 20000).field("offerId"));
        PaySheet.until(() -> p.content() instanceof FayWebFragment);
        WebView web = p.view(R.id.fay_web_wv);
        PaySheet.submitCheckout(shadowOf(web).getLastLoadedUrl());

        // The paid checkout sends the browser to the game's return link, which Android gives the game activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "piggyboom://pay?source=appcharge&status=success");
        Intent back = shadowOf(p.sheet).getNextStartedActivity();
        assertEquals(FNUnityPlayerActivity.class.getName(),
                p.game.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(p.game, back);
        // Only the return link's order query can answer here: the checkout poll waits on the stopped clock.
        TestApp.until(() -> p.results.size() == 2);
        assertEquals("success", p.results.get(1));
        assertTrue(p.sheet.isFinishing());
    }
}
