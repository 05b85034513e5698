/*
 * Checks that FNSdk.shareWithPlatform starts the right share for each ShareType and reports each
 * outcome to the share callback, which appends "success" or "failed" to answers. The system,
 * Messenger and LINE shares start an activity for result on the game, and answerShare answers it
 * with RESULT_CANCELED. The Facebook share goes through FbActivity and the Facebook SDK's dialog.
 * Answers are checked by index, so the order of the share calls matters.
 */
package com.fensatec.liboversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.fensatec.FNSdk;
import com.fensatec.liboversea.facebook.FbActivity;
import com.fensatec.share.IFNShareCallback;
import com.fensatec.share.ShareParams;
import com.fensatec.util.ShareHelp;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Callback outcomes in call order; indexes 0 to 4 match the five shares the test makes.
     */
    private final List<String> answers = new ArrayList<>();
    private Activity game;

    @Test
    public void eachPlatformStartsItsShareAndAnswers() {
        game = TestApp.launch();
        // Waits until the SDK holds its share info, so the shares below start with it loaded.
        TestApp.until(() -> ShareHelp.getShareInfo() != null);
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        // Messenger and LINE are installed so their shares can start; removing Messenger later
        // makes its share fail.
        install(pm, "com.facebook.orca");
        install(pm, "jp.naver.line.android");

        // The native and LINE shares wrap their share intent in EXTRA_INTENT, while the Messenger
        // intent targets its package directly.
        Intent system = answerShare(ShareParams.ShareType.NATIVE_SHARE).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(system.getStringExtra(Intent.EXTRA_TEXT).startsWith("Come and play with me!"));
        Intent messenger = answerShare(ShareParams.ShareType.MESSAGE_SHARE);
        assertEquals("com.facebook.orca", messenger.getPackage());
        Intent line = answerShare(ShareParams.ShareType.LINE_SHARE).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jp.naver.line.android", line.getPackage());
        // All three report success even though answerShare returns RESULT_CANCELED.
        assertEquals(List.of("success", "success", "success"), answers);

        pm.deletePackage("com.facebook.orca");
        // With Messenger gone, the share answers "failed" instead of starting an activity, which
        // is why share also stops waiting once answers grows.
        share(ShareParams.ShareType.MESSAGE_SHARE);
        assertEquals("failed", answers.get(3));

        // Facebook: FbActivity shows the Facebook SDK's share dialog (SDK initialised as its manifest provider does;
        // INTERNET granted as Android grants the manifest's install-time permissions).
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.tortelor.piggy.gplay.FacebookInitProvider");
        share(ShareParams.ShareType.FACEBOOK_SHARE);
        // The Facebook share starts FbActivity with the share URL in an extra, as a plain start
        // rather than one for result.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertTrue(started.getStringExtra(FbActivity.SHARE_URL).contains("/box/links/?scene=share"));
        FbActivity fb = Robolectric.buildActivity(FbActivity.class, started).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(fb).getNextStartedActivityForResult();
        // An OK protocol result with an empty bundle counts as success, after which FbActivity
        // finishes.
        shadowOf(fb).receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, new Bundle(), null));
        assertEquals("success", answers.get(4));
        assertTrue(fb.isFinishing());
    }

    /**
     * Shares, then answers the activity started for result with RESULT_CANCELED and no data;
     * returns the started intent so the caller can check its target.
     */
    private Intent answerShare(ShareParams.ShareType type) {
        share(type);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        return started.intent;
    }

    /**
     * Starts one share and waits until either a callback adds an answer or the game starts an
     * activity; peek leaves that activity queued for the caller. before is read first, so an
     * answer given during the call still ends the wait.
     */
    private void share(ShareParams.ShareType type) {
        int before = answers.size();
        FNSdk.shareWithPlatform(game, new ShareParams.Builder().setShareType(type).setSceneId("invite").setShareCallback(new IFNShareCallback() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFailed() {
                answers.add("failed");
            }
        }).build());
        TestApp.until(() -> answers.size() > before || shadowOf(game).peekNextStartedActivity() != null);
    }

    /**
     * Registers a package with only a name and version, so the package manager reports it as
     * installed.
     */
    private static void install(ShadowPackageManager pm, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "400.1";
        pm.installPackage(info);
    }
}
