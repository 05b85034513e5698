/*
 * Connects the overseas module to the host SDK's lifecycle callbacks. At application creation it
 * starts the install referrer, review, Google and Facebook login, entrance and PGS setup, and
 * registers payment only for the GP or Official platform. When the main activity is created it
 * sets up the parts that need an Activity. On resume and on player login it triggers Google Pay
 * supplementing for the same two platforms, and after login type 6 it starts a Facebook friend
 * fetch. Activity results go to share handling, and new intents go to FayDeckManager.
 */
package com.fensatec.liboversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.common.log.FNLog;
import com.fensatec.googleplay.InstallReferrerManager;
import com.fensatec.googleplay.billing.GooglePay;
import com.fensatec.liboversea.facebook.FacebookManager;
import com.fensatec.liboversea.login.FNEntrance;
import com.fensatec.liboversea.pgs.PgsManager;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

public class OverseaProvider extends BaseAnalysisProvider {

    private static final String TAG = OverseaProvider.class.getSimpleName();

    /**
     * The context is handed to the base provider unchanged.
     */
    public OverseaProvider(FNContext context) {
        super(context);
    }

    @Override
    public void onLifecycleApplicationCreate() {
        FNLog.d(TAG, "onLifecycleApplicationCreate");

        //获取推荐人信息
        InstallReferrerManager.getInstance().init();

        // The base provider's own application-create handling runs here: after the install
        // referrer starts and before any handler below is registered.
        super.onLifecycleApplicationCreate();

        //海外评论逻辑
        FNSdk.setReviewHandler(new FNGooglePlayReview());

        //注册支付渠道
        String platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // The platform comes from the FN_GAME_PLATFORM manifest metadata. Any other value,
        // including a missing one (equals on null gives false), leaves the pay handler and Google
        // Pay channel unregistered.
        if ("GP".equals(platform) || "Official".equals(platform)) {
            //海外支付逻辑
            FNSdk.setPayHandler(new OverseasPay());

            // Google Pay is registered with the purchase manager under channel id 11.
            FNPurchaseManager.getInstance().registerPurchaseChannel(11, new GooglePay());
        }

        // This init is called again from onActivityCreate for the main activity.
        FNGoogleLogin.getInstance().init();

        FNFacebookLogin.getInstance().init();
        //提早初始化FacebookId
        FacebookManager.getInstance().getFacebookAnonymousId(FNContext.getInstance().getApplicationContext());

        FNEntrance.init();

        // PGS is set as the SDK handler before its init, and its main-activity hook follows later
        // in onActivityCreate.
        FNSdk.setPgsHandler(PgsManager.getInstance());
        PgsManager.getInstance().init();
    }

    @Override
    public void onActivityCreate(Activity context, Bundle savedInstanceState, boolean isMainActivity) {
        FNLog.d(TAG, "onActivityCreate >> activity:" + context.getClass().getSimpleName() + " savedInstanceState:" + savedInstanceState + " isMain:" + isMainActivity);
        // Only the main activity sets up the clients and controllers below; other activities just
        // log.
        if (!isMainActivity) {
            return;
        }

        FNGoogleLogin.getInstance().init();

        // The client is set up after the init call above, in that order.
        FNGoogleLogin.getInstance().initClient();

        FNAccountLogin.getInstance().init();

        FNShare.getInstance().initShareController();

        FNQueryInfo.getInstance().initController();

        FayDeckManager.getInstance().init();

        PgsManager.getInstance().onMainActivityCreate();
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data, boolean isMainActivity) {
        FNLog.v(TAG, "onActivityResult >> requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        // Every result is forwarded here, from main and non-main activities alike, unlike the
        // other hooks.
        FNShare.shareActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent, boolean isMainActivity) {
        FNLog.d(TAG, "onActivityNewIntent >> activity:" + activity.getClass().getSimpleName() + " intent:" + intent + " isMain:" + isMainActivity);
        // New intents reach FayDeckManager only for the main activity.
        if (!isMainActivity) {
            return;
        }

        FayDeckManager.getInstance().onActivityNewIntent(intent);
    }

    @Override
    public void onActivityResume(Activity activity, boolean isMainActivity) {
        FNLog.d(TAG, "onActivityResume >> isMain:" + isMainActivity);
        if (!isMainActivity) {
            return;
        }

        // The platform metadata is read again on each main-activity resume, so resume
        // supplementing follows the same GP/Official rule as payment registration.
        String platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        if ("GP".equals(platform) || "Official".equals(platform)) {
            GooglePay.supplementOnResume();
        }
    }

    @Override
    public void onPlayerLogin() {
        String platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        if ("GP".equals(platform) || "Official".equals(platform)) {
            // Google Pay supplementing runs at each player login, under the same platform check.
            GooglePay.supplement();
        }

        // Login type 6 fetches friends with a null callback; the result only refills mFbFriendList.
        int loginType = FNUserinfo.getInstance().LoginType;
        if (6 == loginType) {
            // The game activity is passed to the friend lookup, which later uses it for the uid
            // search.
            Activity mainActivity = FNContext.getInstance().getGameActivity();
            FacebookManager.getInstance().getFacebookFriends(mainActivity, null);
        }
    }
}
