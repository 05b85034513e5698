/*
 * Drives downloadApk twice against the local server from TestApp.server(). The first download
 * succeeds: the test waits for a started activity, checks the GET the server received, the success
 * toast, the install intent's content uri and type, and the bytes saved to external storage. The
 * second URL names a file the server lacks, and the test waits until the failure alert appears,
 * then checks its message.
 */
package com.obdaren.pig.libbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.SdkServer;

/** The engine's downloadApk: the package is downloaded, then handed to the installer; a failed download says so. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    @Test
    public void downloadApkInstallsWhatItDownloadedOrShowsTheFailure() throws Exception {
        FNUnityPlayerActivity activity = TestApp.launch();
        SdkServer server = TestApp.server();
        ShadowActivity shadow = shadowOf(activity);

        activity.downloadApk("https://localhost:18443/download/piggy.apk?v=4.46.0");
        // The download runs off the main thread; polling the main looper lets its result reach the
        // activity.
        TestApp.until(() -> shadow.peekNextStartedActivity() != null);
        assertEquals("GET", server.await("/download/piggy.apk", 0).method());
        assertEquals("下载成功!", ShadowToast.getTextOfLatestToast());
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is always saved as update.apk under the package's download folder, whatever the
        // URL calls it, and is shared through the authority package name plus ".provider".
        assertEquals("content://com.tortelor.piggy.gplay.provider/download/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "com.tortelor.piggy.gplay/download/update.apk");
        // The saved file holds exactly the body the server sent for piggy.apk with its v
        // parameter.
        assertEquals("stand-in package piggy.apk version 4.46.0", Files.readString(apk.toPath()));

        activity.downloadApk("https://localhost:18443/download/missing.zip");
        // The alert is only checked once its title shows the failure text, because it appears
        // after the download fails.
        TestApp.until(() -> "下载失败".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed.isShowing());
        assertEquals("请您在稳定的网络环境中更新应用包！", shadowOf(failed).getMessage().toString());
    }
}
