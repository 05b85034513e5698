package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.fensatec.FNSdk;
import com.fensatec.liboversea.facebook.FbActivity;
import com.tortelor.piggy.gplay.LoginAnswers;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTypesTest {

    @Test
    public void loginByType() {
        Activity game = TestApp.launch();
        SdkServer server = TestApp.server();
        LoginAnswers guest = login(1);
        assertEquals(List.of("success"), guest.answers);
        // The server lists the guest's channels, none bound: the guest is not bound.
        assertFalse(guest.user.isBind);

        // Facebook (6): the channel's FbActivity gets the Facebook login library's result.
        LoginAnswers facebook = new LoginAnswers();
        FNSdk.Login(6, facebook);
        answerFacebook(game, "fb-token-1", "fb-user-1");
        TestApp.until(() -> !facebook.answers.isEmpty());
        assertEquals(List.of("success"), facebook.answers);
        SdkServer.Received sent = server.received().stream().filter(r -> r.path().equals("/box/app/login")).reduce((a, b) -> b).get();
        assertEquals("6 fb-token-1 fb-user-1", sent.field("login_type") + " " + sent.field("auth_code") + " " + sent.field("fbid"));
        assertEquals(6, facebook.user.loginType);

        // Google One Tap (9) with no Play services, an unknown type, a refusal, a failed post: each answers once.
        List<String> google = login(9).answers;
        assertTrue(google.size() == 1 && google.get(0).startsWith("failed -2 Login failed"));
        assertEquals(List.of("failed Not Supported LoginType is not supported"), login(5).answers);
        server.refuseOnce("/box/app/login", 7, "account banned");
        assertEquals(List.of("failed 7 account banned"), login(1).answers);
        server.failHttpOnce("/box/app/login", 403);
        assertEquals(List.of("failed -1002 login timeout"), login(1).answers);
        // Each successful login (guest, Facebook) is reported once.
        assertEquals(2, server.received().stream().filter(r -> r.path().equals("/box/stats/report/game_activity")
                && r.field("activity_action").equals("suc")).count());
    }

    /** Answers the FbActivity the Facebook channel started, as the Facebook login library does for this user. */
    static void answerFacebook(Activity game, String accessToken, String user) {
        // The Facebook SDK initialised as its manifest provider does (the host creates providers only on use).
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.tortelor.piggy.gplay.FacebookInitProvider");
        TestApp.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        FbActivity fb = Robolectric.buildActivity(FbActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(fb).getNextStartedActivityForResult();
        LoginClient.Request request = dialog.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken(accessToken, request.getApplicationId(), user, request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        shadowOf(fb).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
    }

    private static LoginAnswers login(int type) {
        LoginAnswers answers = new LoginAnswers();
        FNSdk.Login(type, answers);
        TestApp.until(() -> !answers.answers.isEmpty());
        return answers;
    }
}
