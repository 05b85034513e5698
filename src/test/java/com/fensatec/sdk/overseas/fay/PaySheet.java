package com.fensatec.sdk.overseas.fay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.FNSdk;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.liboversea.R;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.SdkServer;

/** The game's pay as the fay tests drive it: logged in, a role login, FNSdk.Pay, the sheet Android starts for it. */
final class PaySheet {
    final SdkServer server = TestApp.server();
    final FNUnityPlayerActivity game = TestApp.launchLoggedIn();
    /** What the game's notifier got: "success", "cancel" or "failed". */
    final List<String> results = new ArrayList<>();
    FayDeckActivity sheet;

    /** The role login with the server's sheet at uiVer (0: refused), as the game enters a zone. */
    PaySheet roleLogin(int uiVer) {
        server.setActUiVer(uiVer);
        int before = server.received().size();
        FNSdk.onLogin(new FNRoleinfo("1", "r1", "Piggy", false, FNUserinfo.getInstance().FnUid, ""));
        until(() -> server.received().subList(before, server.received().size()).stream()
                .anyMatch(r -> r.path().equals("/pay/act/info")));
        until(() -> FNPFeature.getInstance().isEnabled() == (uiVer != 0));
        return this;
    }

    static FNActOrderInfo order() {
        FNActOrderInfo order = new FNActOrderInfo("gold_999", 999, "1000 Gold", "A pile of gold", "p1");
        order.setActEnabled(true);
        return order;
    }

    /** FNSdk.Pay; returns the sheet Android starts for it, or null when the pay got its answer without one. */
    FayDeckActivity pay(FNActOrderInfo order) {
        int answered = results.size();
        FNSdk.Pay(order, new FnPaymentNotifier() {
            public void onSuccess(FNOrderResult r) {
                results.add("success");
            }

            public void onCancel() {
                results.add("cancel");
            }

            public void onFailed(FNOrderResult r, String msg) {
                results.add("failed");
            }
        });
        Intent[] started = new Intent[1];
        until(() -> results.size() > answered || (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        sheet = started[0] == null ? null : Robolectric.buildActivity(FayDeckActivity.class, started[0]).setup().get();
        until(() -> true);
        return sheet;
    }

    Fragment content() {
        return sheet.getSupportFragmentManager().findFragmentById(R.id.fay_frame_layout);
    }

    <T extends View> T view(int id) {
        return sheet.findViewById(id);
    }

    void click(View v) {
        assertTrue(v.performClick());
        until(() -> true);
    }

    void clickRow(int rvId, int position) {
        click(row(view(rvId), position));
    }

    static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view showing text in the latest dialog. */
    void clickInDialog(String text) {
        click(find(dialog(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())));
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static View find(View v, Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sends the form of the stand-in's checkout page at url (as its Pay button does). */
    static void submitCheckout(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("pay=1".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("id='paid'"));
    }

    /** TestApp.until, with the clock running: the SDK's retries, polls and the billing library wait on it. */
    static void until(BooleanSupplier cond) {
        TestApp.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        });
    }
}
