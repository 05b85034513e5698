/*
 * Checks FNSdk.onBindAccount for a logged-in guest. Type 0 opens LoginActivity's bind page, type 6
 * binds Facebook through FbActivity, and a repeated type 6 bind is refused by the server. Each
 * call gets a new notifier from notifier(), which clears ok, so each wait sees only that call's
 * answer.
 */
package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.fensatec.FNSdk;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.LoginActivity;
import com.fensatec.notifier.FNBindNotifier;
import com.tortelor.piggy.gplay.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class BindAccountTest {

    /**
     * Null until the current bind call answers; answer holds the JSON text that call gave.
     */
    private Boolean ok;
    private String answer;

    @Test
    public void bindsTheLoggedInAccountToFacebook() throws Exception {
        Activity game = TestApp.launchLoggedIn();
        SdkServer server = TestApp.server();
        // Type 0 opens the bind page instead of binding.
        FNSdk.onBindAccount(0, notifier());
        TestApp.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.BIND_PAGE, page.getStringExtra(LoginActivity.ROUTER_PAGE));
        // Its choices: the channels a guest can bind (Facebook, Google).
        LinearLayout channels = Robolectric.buildActivity(LoginActivity.class, page).setup().get().findViewById(R.id.bind_account_ll_channels);
        assertEquals(2, channels.getChildCount());

        FNSdk.onBindAccount(6, notifier());
        LoginTypesTest.answerFacebook(game, "fb-token-2", "fb-user-2");
        TestApp.until(() -> ok != null);
        // The bind request carries login_type 6, the Facebook token as code and the Facebook user
        // id as fbid.
        SdkServer.Received sent = server.await("/box/account/bind", 1000);
        assertEquals("6 fb-token-2 fb-user-2", sent.field("login_type") + " " + sent.field("code") + " " + sent.field("fbid"));
        assertTrue(ok);
        JSONObject json = new JSONObject(answer);
        assertEquals(6, json.getInt("loginType"));
        assertFalse(json.getString("openId").isEmpty());

        // Refused: the cached Facebook token is sent again and the server's message answers.
        server.refuseOnce("/box/account/bind", 2, "already bound to another account");
        FNSdk.onBindAccount(6, notifier());
        TestApp.until(() -> ok != null);
        // A refusal reaches the notifier as false, with the server's message in the JSON's msg
        // field.
        assertFalse(ok);
        assertEquals("already bound to another account", new JSONObject(answer).getString("msg"));
    }

    /**
     * Resets ok to null before returning, so call it before each onBindAccount and then wait for
     * ok to be set.
     */
    private FNBindNotifier notifier() {
        ok = null;
        return (success, text) -> {
            answer = text;
            ok = success;
        };
    }
}
