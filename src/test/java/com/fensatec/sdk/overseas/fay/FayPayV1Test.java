package com.fensatec.sdk.overseas.fay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fensatec.liboversea.R;
import com.fensatec.sdk.overseas.fay.fayact.FayActFragment;
import com.fensatec.sdk.overseas.fay.fayweb.FayWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FayPayV1Test {

    @Test
    public void sheetV1PaysWithGooglePlayOrOnTheWebCheckout() throws Exception {
        PaySheet p = new PaySheet().roleLogin(1);

        // The V1 sheet: pay methods, first-pay rewards, the paid-total progress bar and the offer card.
        assertNotNull(p.pay(PaySheet.order()));
        assertTrue(p.content() instanceof FayActFragment);
        assertEquals(2, ((RecyclerView) p.view(R.id.fay_act_rv_p_type)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) p.view(R.id.fay_act_rv_first)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, p.view(R.id.fay_act_cl_first_event).getVisibility());
        assertEquals(View.VISIBLE, p.view(R.id.fay_act_progress_view).getVisibility());
        assertEquals(View.VISIBLE, p.view(R.id.fay_act_cl_offer).getVisibility());
        // Each pay method's row and the first-pay reward show the image the server names for them.
        RecyclerView types = p.view(R.id.fay_act_rv_p_type);
        PaySheet.until(() -> shows(PaySheet.row(types, 0), R.id.fay_item_p_type_iv_logo) && shows(PaySheet.row(types, 1), R.id.fay_item_p_type_iv_logo)
                && shows(PaySheet.row(p.view(R.id.fay_act_rv_first), 0), R.id.fay_item_first_bonus_iv_icon));

        // Google Play (selected first): its confirm dialog, then the store purchase path, which answers unavailable.
        p.click(p.view(R.id.fay_act_btn_confirm));
        p.clickInDialog("Continue");
        SdkServer.Received storeOrder = p.server.await("/pay/google/order", 20000);
        assertEquals("gold_999", storeOrder.field("pid"));
        PaySheet.until(() -> p.results.size() == 1);
        assertEquals("failed", p.results.get(0));
        assertTrue(p.sheet.isFinishing());

        // The web method: a web order, its checkout page in the WebView, paid there, then the order query answers paid.
        p.pay(PaySheet.order());
        p.clickRow(R.id.fay_act_rv_p_type, 1);
        p.click(p.view(R.id.fay_act_btn_confirm));
        SdkServer.Received webOrder = p.server.await("/pay/pay/order", 20000);
        assertEquals("14", webOrder.field("pay_type"));
        PaySheet.until(() -> p.content() instanceof FayWebFragment);
        String url = shadowOf((WebView) p.view(R.id.fay_web_wv)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://localhost:18443/checkout?order="));
        PaySheet.submitCheckout(url);
        PaySheet.until(() -> p.results.size() == 2);
        assertEquals("success", p.results.get(1));
        assertNotNull(p.server.await("/pay/order/query", 1000));
        assertTrue(p.sheet.isFinishing());

        // The sheet recreated from its saved state (a rotation): the restored page alone, and back cancels the pay.
        p.pay(PaySheet.order());
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(p.sheet, saved);
        FayDeckActivity restored = Robolectric.buildActivity(FayDeckActivity.class, p.sheet.getIntent()).setup(saved).get();
        assertEquals(1, restored.getSupportFragmentManager().getBackStackEntryCount());
        PaySheet.until(() -> true);
        restored.onBackPressed();
        PaySheet.until(() -> p.results.size() == 3);
        assertEquals("cancel", p.results.get(2));
    }

    private static boolean shows(View row, int imageId) {
        return ((ImageView) row.findViewById(imageId)).getDrawable() instanceof BitmapDrawable;
    }
}
