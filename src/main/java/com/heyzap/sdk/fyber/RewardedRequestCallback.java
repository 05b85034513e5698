/*
 * Receives the result of a Fyber rewarded video request and completes the fetch future, either
 * wrapping an available intent in the adapter's FyberRewardedAdHolder or setting a NO_FILL or
 * INTERNAL FetchFailure.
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

final class RewardedRequestCallback implements RequestCallback {
    final FyberAdapter adapter;
    final AdFuture<FetchResult> future;
    final Callback callback;

    RewardedRequestCallback(final FyberAdapter adapter, final AdFuture<FetchResult> future, final Callback callback) {
        this.adapter = adapter;
        this.future = future;
        this.callback = callback;
    }

    @Override
    public final void onAdAvailable(final Intent intent) {
        Logger.debug(this.getClass() + " onAdAvailable");
        // adapter.new is needed because the holder is an inner class that uses the adapter's
        // environment. callback goes to the holder without being run and fires on hide or failed
        // show.
        future.set(new FetchResult(adapter.new FyberRewardedAdHolder(this.callback, intent)));
    }

    @Override
    public final void onAdNotAvailable(final AdFormat adFormat) {
        Logger.debug(this.getClass() + "onAdNotAvailable - " + adFormat);
        // No fill and request errors run callback right after the failure is set; request errors
        // carry Fyber's description as the message.
        future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "not available")));
        this.callback.run();
    }

    @Override
    public final void onRequestError(final RequestError requestError) {
        Logger.debug(this.getClass() + "onRequestError - " + requestError.getDescription());
        future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));
        this.callback.run();
    }
}
