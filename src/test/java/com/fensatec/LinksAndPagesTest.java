/*
 * Launches a logged-in game and walks through, in one fixed order, each way the SDK opens a page:
 * deep link, GoToSite, openLink in the browser and in the app, survey, market, URL dialog,
 * platform actions, support hooks and review. Started activities leave the application's queue one
 * at a time through next(), so each step must take its own intent before the next step starts one.
 * Every callback records its answer as a string in seen through cb. The later assertions search
 * that list. Page content is fetched over HTTP with load, because the shadow WebView only records
 * URLs, and webIn finds the WebView inside a view tree.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fensatec.callback.IFNCallback;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.info.CallManager;
import com.fensatec.info.CallParams;
import com.fensatec.link.LinkActivity;
import com.fensatec.market.MarketParams;
import com.fensatec.platform.IPlatformController;
import com.fensatec.platform.PlatformManager;
import com.fensatec.platform.PlatformParams;
import com.fensatec.survey.SurveyActivity;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SdkServer;

/** The links and pages the game opens, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndPagesTest {

    /**
     * Shared by all steps of the one test: callbacks, the platform proxy, the plugin and the
     * customer-service hook all append here in call order.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void linksAndPagesOpenFromTheGame() throws Exception {
        SdkServer server = TestApp.server();
        FNUnityPlayerActivity game = TestApp.launchLoggedIn();
        // The base URL and uid are read from the SDK after login, so the expected URLs follow
        // whatever the configuration and login give.
        String base = ConfigHelp.getSdkBaseUrl();
        String uid = FNUserinfo.getInstance().FnUid;

        // A deep link ?source=uid waits for the role, then opens the player's page (from the application context).
        game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("piggyboom://open?source=uid")));
        // The deep link sent just before opens nothing until onLogin supplies role r1 and zone 7,
        // which then appear in the direct URL.
        FNSdk.onLogin(new FNRoleinfo("7", "r1", "Hero", false, uid, ""));
        Intent direct = next();
        assertEquals(base + "/box/app/direct?appid=10051&fn_uid=" + uid + "&roleid=r1&zoneid=7", direct.getDataString());
        // The page is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((direct.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // GoToSite: the home page named by the login reply, with the player's ids.
        assertTrue(FNSdk.checkGoToSite());
        // The role and zone from onLogin carry into the home page URL as well.
        FNSdk.GoToSite();
        assertEquals(base + "/box/home?appid=10051&uid=" + uid + "&roleid=r1&zoneid=7", next().getDataString());

        // openLink in the browser: /box/links/ with the scene and the player; success at once.
        FNSdk.openLink("event", false, Map.of("from", "mail", "topic", "Q&A"), cb("browser"));
        // Parameters are checked one by one because Map.of has no fixed order; getQueryParameter
        // decodes, so "Q&A" must have been encoded for its ampersand to survive.
        Uri link = next().getData();
        assertEquals("/box/links/", link.getPath());
        assertEquals("event", link.getQueryParameter("scene"));
        assertEquals("mail", link.getQueryParameter("from"));
        assertEquals("Q&A", link.getQueryParameter("topic"));
        // The browser case answers true at once, with no page to close.
        assertEquals(List.of("browser ok true"), seen);

        // openLink in the app (no extra data): LinkActivity shows the stand-in's page; closing answers true.
        FNSdk.openLink("shop", true, null, cb("inApp"));
        // Robolectric does not start activities itself, so the queued intent is built into a
        // LinkActivity by hand.
        ActivityController<LinkActivity> linkPage = Robolectric.buildActivity(LinkActivity.class, next()).setup();
        TestApp.until(() -> true);
        // The shadow WebView renders nothing, so its last URL is fetched again to check the page
        // content.
        assertTrue(load(shadowOf(webOf(linkPage.get())).getLastLoadedUrl(), null).contains("Scene shop for player " + uid));
        // Destroying the page is what produces the inApp answer, so the wait comes after it.
        linkPage.pause().stop().destroy();
        TestApp.until(() -> seen.contains("inApp ok true"));

        // navigateToSurvey: the page comes from /box/qn/info; the finished page closes it with true.
        FNSdk.navigateToSurvey("s1", cb("survey"));
        ActivityController<SurveyActivity> survey = Robolectric.buildActivity(SurveyActivity.class, next()).setup();
        TestApp.until(() -> true);
        WebView surveyView = webOf(survey.get());
        assertTrue(load(shadowOf(surveyView).getLastLoadedUrl(), null).contains("How do you like the game?"));
        // The survey info request must carry the logged-in player's uid as fnUid.
        assertEquals(uid, server.await("/box/qn/info", 5000).field("fnUid"));
        String finished = base + "/box/qn/finished";
        // The form is POSTed as the survey page would. onPageFinished is then called by hand with
        // the finished URL, because the shadow WebView does not navigate.
        assertTrue(load(finished, "id=s1&answer=1").contains("Survey s1 answered: 1"));
        shadowOf(surveyView).getWebViewClient().onPageFinished(surveyView, finished);
        // Reaching the finished URL must make the survey activity finish itself.
        assertTrue(survey.get().isFinishing());
        survey.pause().stop().destroy();
        // Advances the main looper's clock by 300 ms so that work posted with a delay after the
        // close runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(seen.contains("survey ok true"));

        // launchAppMarket: the Play Store's market intent for the app.
        FNSdk.launchAppMarket(game, new MarketParams.Builder().build());
        Intent market = next();
        // The market URI names the app's package, and the intent is aimed at the Play Store's
        // package.
        assertEquals("market://details?id=com.tortelor.piggy.gplay", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // callMethod ShowUrlDialog: a WebView dialog on the URL; closing it answers true.
        FNSdk.callMethod(game, new CallParams.Builder(CallParams.CallType.ShowUrlDialog).setCallback(cb("dialog"))
                .addExtraParam(CallManager.PARAM_URL, base + "/box/links/?scene=notice").build());
        // The dialog appears later, so the test waits before reading it.
        TestApp.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(base + "/box/links/?scene=notice", shadowOf(webIn(dialog.getWindow().getDecorView())).getLastLoadedUrl());
        // Dismissing the dialog is what answers "dialog ok true".
        dialog.dismiss();
        TestApp.until(() -> seen.contains("dialog ok true"));

        // platformManager, toCs/toForum, ShowCustomerService reach what is registered.
        PlatformManager.registerPlatform((IPlatformController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IPlatformController.class}, (p, m, a) -> seen.add("platform " + m.getName() + (a == null ? "" : " " + a[0]))));
        // Each action type is sent once; the final check expects showFloatView, hideFloatView and
        // openPage with WINDOW_PAGE among the calls.
        for (PlatformParams.ActionType action : PlatformParams.ActionType.values()) {
            FNSdk.platformManager(game, new PlatformParams.Builder().setActionType(action).build());
        }
        // toCs and toForum must reach a plugin added to FNContext, shown by this subclass
        // recording their calls.
        FNContext.getInstance().addPlugin(new BaseAnalysisProvider(FNContext.getInstance()) {
            @Override
            public void toCs(int checkPoint) {
                seen.add("toCs " + checkPoint);
            }

            @Override
            public void toForum() {
                seen.add("toForum");
            }
        });
        FNSdk.toCs(3);
        FNSdk.toForum();
        FNSdk.setCustomerService((tag, data) -> seen.add("cs " + tag + " " + data));
        FNSdk.ShowCustomerService("shop", new org.json.JSONObject().put("vip", 1));
        // The hook gets the tag and the JSON text; the test waits because the call can arrive
        // later.
        TestApp.until(() -> seen.contains("cs shop {\"vip\":1}"));
        assertTrue(seen.containsAll(List.of("platform showFloatView", "platform hideFloatView", "platform openPage WINDOW_PAGE",
                "toCs 3", "toForum")));

        // Review: Google Play's in-app review library, with no Play Store here, answers its error.
        FNSdk.Review(cb("review"));
        TestApp.until(() -> seen.stream().anyMatch(s -> s.startsWith("review")));
        // The last answer is also the assertion's message, so a failure prints it.
        assertTrue(seen.get(seen.size() - 1), seen.get(seen.size() - 1).contains("PLAY_STORE_NOT_FOUND"));
    }

    /**
     * Removes and returns the next intent the application started, or null when none is queued.
     */
    private static Intent next() {
        TestApp.until(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static WebView webOf(Activity activity) {
        return webIn(activity.getWindow().getDecorView());
    }

    private static WebView webIn(View view) {
        // Depth-first: a WebView is returned, any other non-group view gives null, and a group
        // yields the first WebView found among its children in order.
        if (view instanceof WebView || !(view instanceof ViewGroup)) {
            return view instanceof WebView ? (WebView) view : null;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webIn(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    /** Fetches a page from the stand-in as the WebView or browser would (POSTs a form when given). */
    private static String load(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Setting doOutput and writing a body makes HttpURLConnection send a POST; without a form
        // it sends a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole body as UTF-8; an error status makes getInputStream throw an
        // IOException.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Each answer is recorded as the name, then ok, cancel or error with its data, e.g. "browser
     * ok true" or "review error <code> <msg>".
     */
    private <T> IFNCallback<T> cb(String name) {
        return new IFNCallback<T>() {
            @Override
            public void onSuccess(T data) {
                seen.add(name + " ok " + data);
            }

            @Override
            public void onCancel() {
                seen.add(name + " cancel");
            }

            @Override
            public void onError(int code, String msg) {
                seen.add(name + " error " + code + " " + msg);
            }
        };
    }
}
