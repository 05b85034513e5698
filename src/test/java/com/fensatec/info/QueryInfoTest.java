/*
 * Logs the game in, then drives FNSdk.queryInfo through the query helper for many QueryType values
 * and checks each answer, including error answers that the helper turns into "code message"
 * strings. It also checks the direct getters (oversea flags, device, game and SDK data, Adjust id)
 * and the friends list call. Some values are compared with the requests the server recorded, read
 * back through TestApp.request. The query helper passes the activity field to queryInfo, so
 * launchLoggedIn must run before the first query.
 */
package com.fensatec.info;

import static com.tortelor.piggy.gplay.TestApp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.internal.FacebookInitProvider;
import com.fensatec.FNSdk;
import com.fensatec.callback.data.FNDeviceData;
import com.fensatec.callback.data.FNGameData;
import com.fensatec.info.QueryParams.QueryType;
import com.fensatec.notifier.FNAdjustIDNotifier;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

import standin.SdkServer;

/** The game's queries (queryInfo by type and the direct getters) answered after a login. */
@RunWith(RobolectricTestRunner.class)
public class QueryInfoTest {

    /**
     * Shared test server, which records requests and can be told to refuse the next call to a
     * path.
     */
    private final SdkServer server = TestApp.server();
    /**
     * Set at the start of the test; query hands it to every queryInfo call.
     */
    private Activity activity;

    @Test
    public void queriesAnswerFromTheSdkAndTheStandIn() throws Exception {
        activity = TestApp.launchLoggedIn();

        // The Facebook SDK, initialised as its manifest provider does; no Facebook user is signed in.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.tortelor.piggy.gplay.FacebookInitProvider");
        // With no Facebook user signed in, the friends query answers through onError with code -1,
        // so query returns the code and message joined by a space.
        assertEquals("-1 getFacebookFriends onCompleted >> jsonArray is null", query(QueryType.GET_FB_FRIENDS));
        assertEquals("400 Unsupported operation type: GET_SHARE_INFO", query(QueryType.GET_SHARE_INFO));
        assertEquals("400 Unsupported operation type: QUERY_INVITE_INFO", query(QueryType.QUERY_INVITE_INFO));
        // A null type takes the same unsupported-operation path as the unsupported types, with
        // "null" in the message.
        assertEquals("400 Unsupported operation type: null", query(null));
        // GET_ZONE_REGION answers through onSuccess with a number, so the boxed 0 here must equal
        // that result.
        assertEquals(0, query(QueryType.GET_ZONE_REGION));
        assertEquals("{\"eea\":false,\"ad_personalization\":false,\"ad_user_data\":false}", query(QueryType.GET_GOOGLE_DMA));
        assertEquals("", query(QueryType.GET_PUSH_INFO));
        assertEquals("", query(QueryType.AD_SOURCE_NAME));

        // On success the content check echoes the content back; the extra strings reach it as the
        // params scene=1 and content=hello.
        assertEquals("hello", query(QueryType.CHECK_MSG_CONTENT, "scene", "1", "content", "hello"));
        assertEquals("1", request("/box/wx/msgSecCheck", "content", "hello").field("scene"));
        // Only the next msgSecCheck call is refused; the query then answers code 402 with the
        // server's message, not the server's own code 87014.
        server.refuseOnce("/box/wx/msgSecCheck", 87014, "risky content");
        assertEquals("402 risky content", query(QueryType.CHECK_MSG_CONTENT, "content", "spam"));

        // Delivers a deep link to the running activity as a new intent; GET_DEEPLINK_QUERY then
        // answers with only its query string.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse("piggy://open?source=mail&c=5")));
        assertEquals("source=mail&c=5", query(QueryType.GET_DEEPLINK_QUERY));

        // OFFER_INFO answers with a JSON string whose offers array has two entries on this server.
        JSONArray offers = new JSONObject((String) query(QueryType.OFFER_INFO)).getJSONArray("offers");
        assertEquals(2, offers.length());
        // For price 499, BEST_OFFER returns the first listed offer with a discount of 100.
        JSONArray best = new JSONArray((String) query(QueryType.BEST_OFFER, "price", "499"));
        assertEquals(offers.getJSONObject(0).get("offerId"), best.getJSONObject(0).get("offerId"));
        assertEquals(100, best.getJSONObject(0).getInt("discount"));
        assertEquals(2, new JSONArray((String) query(QueryType.OFFER_TEMPLATES)).length());

        assertTrue(FNSdk.isOversea());
        assertTrue(FNSdk.checkGoToSite());
        FNDeviceData device = FNSdk.getDeviceData();
        assertEquals("android " + Build.MODEL, device.getPlatform() + " " + device.getModel());
        assertTrue(device.getMemory().endsWith("M"));
        FNGameData game = FNSdk.getGameData(activity);
        assertEquals("com.tortelor.piggy.gplay 51098 4.45.0", game.getPackageName() + " " + game.getVersionCode() + " " + game.getVersionName());
        // The game data's guid must equal the guid that the guest login (login_type 1) sent to the
        // server.
        assertEquals(request("/box/app/login", "login_type", "1").field("guid"), game.getGuid());
        assertTrue(FNSdk.getSdkInfo(activity).isEmpty());

        // onLogin stores the Adjust id passed with the role, and getAdjustId then returns it.
        FNSdk.onLogin(new FNRoleinfo("7", "r42", "Hero", false, "", ""), "adj7");
        assertEquals("adj7", FNSdk.getAdjustId());
        // No Adjust id is stored on this device: the notifier is held until one is.
        FNAdjustIDNotifier notifier = id -> {
            throw new AssertionError("no Adjust id is stored: " + id);
        };
        // This version keeps the notifier in FNNotifierMgr instead of calling it; the notifier
        // throws, so any call made now would fail the test.
        FNSdk.getAdjustId(notifier);
        assertSame(notifier, FNNotifierMgr.getAdjustIDNotifier());

        CompletableFuture<String> friends = new CompletableFuture<>();
        // The friends list answers code 0 with an empty message; the request check below confirms
        // it asked /box/friends for the logged-in user's FnUid.
        FNSdk.onFriendsList((ret, msg) -> friends.complete(ret + " " + msg));
        TestApp.until(friends::isDone);
        assertEquals("0 ", friends.join());
        request("/box/friends", "fn_uid", FNUserinfo.getInstance().FnUid);
    }

    /**
     * Runs one queryInfo call and waits through TestApp.until until either callback completes the
     * future; success gives the raw result, and error gives "code message". Extra strings are read
     * as key/value pairs, so an odd count throws at extra[i + 1].
     */
    private Object query(QueryType type, String... extra) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        QueryParams.Builder builder = new QueryParams.Builder().setType(type).setSDKInfoCallback(new IFNQueryInfoCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                answer.complete(result);
            }

            @Override
            public void onError(int code, String message) {
                answer.complete(code + " " + message);
            }
        });
        for (int i = 0; i < extra.length; i += 2) {
            builder.addExtraParam(extra[i], extra[i + 1]);
        }
        FNSdk.queryInfo(activity, builder.build());
        TestApp.until(answer::isDone);
        return answer.join();
    }
}
