package com.fensatec.notifier;

/**
 * Account bind result: success flag and a JSON string with code, msg and the account fields.
 */
public interface FNBindNotifier {
    void onResponse(boolean isSuccess, String result);
}
