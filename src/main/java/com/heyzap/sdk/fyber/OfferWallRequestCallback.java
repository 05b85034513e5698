/*
 * Receives the result of a Fyber offer wall request and completes the fetch future. An available
 * intent becomes the adapter's OfferWallCachedAd, while no fill or a request error becomes a
 * FetchFailure.
 */
package com.heyzap.sdk.fyber;

import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.heyzap.common.concurrency.AdFuture;
import com.heyzap.common.concurrency.Callback;
import com.heyzap.common.model.FetchFailure;
import com.heyzap.mediation.adapter.AbstractAdapter.FetchResult;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;

final class OfferWallRequestCallback implements RequestCallback {
    final FyberAdapter adapter;
    final AdFuture future;
    /**
     * Run once this fetch, or the ad shown from it, is finished.
     */
    final Callback callback;

    OfferWallRequestCallback(final FyberAdapter adapter, final AdFuture future,
                             final Callback callback) {
        this.adapter = adapter;
        this.future = future;
        this.callback = callback;
    }

    @Override
    public void onAdAvailable(final Intent intent) {
        Logger.debug("FyberAdapter - fetchOfferWall - onAdAvailable");
        // callback is not run here; the cached ad runs it later on hide or failed show.
        future.set(new FetchResult(adapter.new OfferWallCachedAd(intent, callback)));
    }

    @Override
    public void onAdNotAvailable(final AdFormat adFormat) {
        Logger.debug("FyberAdapter - fetchOfferWall - onAdNotAvailable");
        // With no ad to show, callback runs right after the failure is set, both here and on
        // request errors.
        future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "not available")));
        callback.run();
    }

    @Override
    public void onRequestError(final RequestError requestError) {
        Logger.debug("FyberAdapter - fetchOfferWall - onRequestError");
        future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));
        callback.run();
    }
}
