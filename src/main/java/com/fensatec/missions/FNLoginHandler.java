package com.fensatec.missions;

/**
 * Result of a login-like request: ret 0 is success, otherwise the server's ret or -1001 (bad
 * reply), -1002 (network) or -1203 (retries used up).
 */
public interface FNLoginHandler {
    void onLoginResult(int ret, String msg);
}
