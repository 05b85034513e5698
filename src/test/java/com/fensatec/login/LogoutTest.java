/*
 * Checks FNSdk.logout twice. With a logout callback set, the user and saved accounts are cleared,
 * the callback runs once the main looper passes 600 ms, and the process stays alive. With the
 * callback cleared to null after a new guest login, the SDK starts the game's main activity in a
 * new cleared task, finishes the current activity and kills the process.
 */
package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.fensatec.FNSdk;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.user.FNUserinfo;
import com.tortelor.piggy.gplay.LoginAnswers;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutClearsTheUserThenCallsTheGameElseRestarts() {
        FNUnityPlayerActivity game = TestApp.launchLoggedIn();
        AtomicBoolean finished = new AtomicBoolean();
        FNSdk.setLogoutCallback(() -> finished.set(true));
        FNSdk.logout();
        // The user is logged out and the saved accounts are emptied as soon as logout returns,
        // before the callback runs.
        assertFalse(FNUserinfo.getInstance().isLogin());
        assertTrue(FNUserinfo.getInstance().getAccountInfoList().isEmpty());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the SDK answers after 600 ms
        assertTrue(finished.get());
        // When a callback is set, the process is not killed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Without a callback the SDK restarts the game: its main activity in a new cleared task, then the process is killed.
        LoginAnswers again = new LoginAnswers();
        // Logs in again as a guest, so the second logout has a user to clear.
        FNSdk.Login(1, again);
        TestApp.until(() -> again.user != null);
        FNSdk.setLogoutCallback(null);
        FNSdk.logout();
        assertFalse(FNUserinfo.getInstance().isLogin());
        // The kill happens later, so the test waits for it before reading the restart intent.
        TestApp.until(() -> ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(FNUnityPlayerActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly these two, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(game.isFinishing());
    }
}
