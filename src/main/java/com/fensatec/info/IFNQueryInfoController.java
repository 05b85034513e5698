package com.fensatec.info;

import android.app.Activity;

/**
 * Module-side handler for the controller-backed queries. A subclass overrides the queries it
 * supports; every other query answers 400, as FNQueryInfoManager does without a controller.
 */
public abstract class IFNQueryInfoController {

    public void getFbFriends(Activity activity, QueryParams params) {
        unsupported(params);
    }

    public void getShareInfo(Activity activity, QueryParams params) {
        unsupported(params);
    }

    public void queryInviteInfo(Activity activity, QueryParams params) {
        unsupported(params);
    }

    protected void unsupported(QueryParams params) {
        IFNQueryInfoCallback<?> callback = params.getCallback();
        if (callback != null) {
            callback.onError(400, "Unsupported operation type: " + params.getType());
        }
    }
}
