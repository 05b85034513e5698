/*
 * Runs Google Play's in-app review in two steps: requestReviewFlow fetches the review info, and
 * only if that succeeds does launchReviewFlow show it over the current game activity. The callback
 * is answered once on each path: -101 when there is no game activity, -1 when the request fails,
 * -2 when the launch fails, and an empty map on success.
 */
package com.fensatec.liboversea;

import android.app.Activity;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.protocol.IFNReview;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app review through Google Play: request the review flow, then launch it on the game activity.
 */
public class FNGooglePlayReview implements IFNReview {
    private static final String TAG = "FNGooglePlayReview";

    @Override
    public void Review(final IFNCallback<Map> callback) {
        // The callback is used without a null check on every path, so callers must always pass
        // one.
        final Activity activity = FNContext.getInstance().getGameActivity();
        if (activity == null) {
            callback.onError(-101, "activity is null");
            return;
        }
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (!request.isSuccessful()) {
                FNLog.e(TAG, "requestReviewFlow fail >> e:" + request.getException());
                callback.onError(-1, "request review fail:" + request.getException());
                return;
            }
            // Play does not tell whether the user rated: a finished flow counts as success.
            manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(launch -> {
                if (launch.isSuccessful()) {
                    // The raw, empty HashMap satisfies IFNCallback<Map>; there is no review data
                    // to return.
                    callback.onSuccess(new HashMap());
                } else {
                    FNLog.e(TAG, "launchReviewFlow fail >> e:" + launch.getException());
                    callback.onError(-2, "launch review fail:" + launch.getException());
                }
            });
        });
    }
}
