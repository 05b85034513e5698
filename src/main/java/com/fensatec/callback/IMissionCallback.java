package com.fensatec.callback;

import org.json.JSONObject;

/**
 * Answer of a generic server request: the reply's msg and data object on ret 0, else a code and a
 * message.
 */
public interface IMissionCallback {
    void onSuccess(String msg, JSONObject data);

    void onFail(int code, String msg);
}
