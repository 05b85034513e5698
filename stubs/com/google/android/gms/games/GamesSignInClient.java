// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGamesSdk.player != null));
    }

    /** No account on the device to pick: sign-in leaves the player as it is. */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }
}
