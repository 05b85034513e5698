/*
 * Checks account deletion against the test server. Deleting before any login fails with code -1.
 * After a login, the deletion succeeds and sends that uid as account_id, and the next login
 * receives a different uid.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.tortelor.piggy.gplay.LoginAnswers;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class DelAccountTest {

    @Test
    public void deletesTheLoggedInAccountOnTheServer() {
        TestApp.launch();
        assertEquals(List.of("fail -1 not login"), delAccount());

        String uid = login();
        assertEquals(List.of("success"), delAccount());
        // Takes the request the server received on the delete path, waiting up to 1000, and
        // compares its account_id with the uid from login.
        SdkServer.Received sent = TestApp.server().await("/box/app/v1/account/del", 1000);
        assertEquals(uid, sent.field("account_id"));
        // The server forgot the account: this device's guest login now gets a new one.
        assertNotEquals(uid, login());
    }

    /**
     * Returns as soon as a first answer arrives; comparing with a one-element list shows a single
     * answer had come at that point.
     */
    private static List<String> delAccount() {
        List<String> answers = new ArrayList<>();
        FNSdk.DelAccount(new IFNHandler() {
            @Override
            public void onSuccess(Object data) {
                answers.add("success");
            }

            @Override
            public void onFail(int code, String message, Object data) {
                answers.add("fail " + code + " " + message);
            }
        });
        TestApp.until(() -> !answers.isEmpty());
        return answers;
    }

    /**
     * Waits until LoginAnswers has recorded a user and returns its uid.
     */
    private static String login() {
        LoginAnswers answers = new LoginAnswers();
        FNSdk.Login(1, answers);
        TestApp.until(() -> answers.user != null);
        return answers.user.uid;
    }
}
