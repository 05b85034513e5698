/*
 * Robolectric test that launches the app, adds two analysis plugins and checks that each FNSdk ad
 * call fans out to both of them. isReadyAd turns true once either plugin reports ready. The
 * notifier passed with the reward call is the one FNNotifierMgr holds afterwards. The recording
 * calls are checked while no recorder is registered.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.notifier.FnAdNoifier;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The game's ad calls reach every registered plugin; recording answers with no recorder registered. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRecordTest {

    @Test
    public void adCallsReachEveryPluginAndRecordingAnswersWithoutARecorder() {
        TestApp.launch();
        // Before the two plugins are added, no plugin reports ready.
        assertFalse(FNSdk.isReadyAd());
        List<String> calls = new ArrayList<>();
        for (String name : List.of("a", "b")) {
            // The two plugins differ only by name. Only "b" is ready, so the later readiness check
            // passes when just one plugin is ready.
            FNContext.getInstance().addPlugin(new BaseAnalysisProvider(FNContext.getInstance()) {
                @Override
                public boolean isReadyAd() {
                    return name.equals("b");
                }

                @Override
                public void onShowAd() {
                    calls.add(name + " show");
                }

                @Override
                public void onShowAd(FNAdStatus status, String posId) {
                    calls.add(name + " show " + status + " " + posId);
                }

                @Override
                public void onLoadAd() {
                    calls.add(name + " load");
                }

                @Override
                public void onPreLoadRewardVideo() {
                    calls.add(name + " preload");
                }
            });
        }
        assertTrue(FNSdk.isReadyAd());

        // Empty anonymous subclass, used only for the identity check against FNNotifierMgr.
        FnAdNoifier notifier = new FnAdNoifier() {
        };
        // The assertion below shows that showAd and the no-argument onShowAd both arrive as
        // onShowAd(), giving two plain "show" entries per plugin.
        FNSdk.showAd();
        FNSdk.onShowAd();
        FNSdk.onShowAd(FNAdStatus.SHOW, "p1");
        FNSdk.onShowAd(FNAdStatus.REWARD, "p2", notifier);
        FNSdk.onLoadAd();
        FNSdk.onPreLoadRewardVideo();
        // Six SDK calls reach two plugins, so 12 entries are waited for before anything is
        // compared.
        TestApp.until(() -> calls.size() == 12);
        // Sorted so the check does not depend on the order in which plugins and calls are
        // delivered.
        assertEquals("[a load, a preload, a show, a show, a show REWARD p2, a show SHOW p1, "
                + "b load, b preload, b show, b show, b show REWARD p2, b show SHOW p1]", calls.stream().sorted().toList().toString());
        assertSame(notifier, FNNotifierMgr.getAdNoti());

        // No screen recorder is registered in this build: recording is unsupported and start/stop change nothing.
        FNSdk.startRecord();
        TestApp.until(() -> true);
        assertFalse(FNSdk.isSupportRecord());
        assertFalse(FNSdk.isRecording());
        assertEquals(0L, FNSdk.getRecordDuration());
        FNSdk.stopRecord();
        TestApp.until(() -> true);
        assertFalse(FNSdk.isRecording());
    }
}
