package com.fensatec.missions;

import org.json.JSONException;

/**
 * Raw result of a request: whether it succeeded and the reply body (or the failure text).
 */
public interface FNResponseHandler {
    void onResponse(boolean isSuccess, String responseText) throws JSONException;
}
