/*
 * Drives the login screens: a guest login from the login page, then a second login picked from the
 * saved-accounts list. open takes the next activity the game started, checks its router page and
 * builds a LoginActivity from that intent, and click presses the first view that shows a given
 * text. The second login relies on the account saved by the first, so the steps must run in this
 * order.
 */
package com.fensatec.liboversea.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fensatec.FNSdk;
import com.fensatec.bean.FNAccountInfo;
import com.fensatec.liboversea.R;
import com.fensatec.user.FNUserinfo;
import com.tortelor.piggy.gplay.LoginAnswers;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

    @Test
    public void guestLoginFromTheLoginViewThenTheSavedAccount() {
        Activity game = TestApp.launch();
        LoginAnswers first = new LoginAnswers();
        // Login with no type opens LoginActivity on its third page.
        FNSdk.Login(first);
        LoginActivity third = open(game, LoginActivity.THIRD_PAGE);
        click(third, "Play as guest");
        TestApp.until(() -> !first.answers.isEmpty());
        assertEquals(List.of("success"), first.answers);
        assertEquals("1", TestApp.server().await("/box/app/login", 1000).field("login_type"));
        assertFalse(first.user.uid.isEmpty() || first.user.token.isEmpty());
        assertTrue(third.isFinishing());
        // The guest account is saved with its uid as the account and login type 1.
        List<FNAccountInfo> saved = FNUserinfo.getInstance().getAccountInfoList();
        assertEquals(first.user.uid, saved.get(0).getAccount());
        assertEquals(1, saved.get(0).getLoginType());

        LoginAnswers second = new LoginAnswers();
        FNSdk.Login(second);
        // "Saved accounts" leads to the switch page, whose list holds the one saved account.
        click(open(game, LoginActivity.THIRD_PAGE), "Saved accounts");
        ListView accounts = open(game, LoginActivity.SWITCH_PAGE).findViewById(R.id.switch_account_lv);
        assertEquals(1, accounts.getCount());
        shadowOf(accounts).performItemClick(0);
        TestApp.until(() -> !second.answers.isEmpty());
        // The server knows the identity again: the same uid, a new token.
        assertEquals(first.user.uid, second.user.uid);
        assertNotEquals(first.user.token, second.user.token);
    }

    /**
     * Waits for the game to start an activity, consumes that intent and fails unless its router
     * page is the expected one.
     */
    private static LoginActivity open(Activity game, String page) {
        TestApp.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(page, intent.getStringExtra(LoginActivity.ROUTER_PAGE));
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws if no view shows the text, which fails the test.
        found.get(0).performClick();
    }
}
