/*
 * Mediation adapter that drives the Fyber SDK for interstitial, rewarded video and offer wall ads,
 * and for virtual currency queries. initialize reads the credentials and builds the per-type
 * loaders; startSdk starts Fyber and, after a fixed wait, completes initPromise, which gates every
 * fetch and currency request. fetchAd hands each request to a Fyber requester on fetchExecutor,
 * and the request callbacks fill a future with either a failure or a showable holder. Fyber
 * listeners or wrapper activities later fill that holder's AdResult futures. The Callback passed
 * down each chain is run on no fill, request error, hide or failed show.
 */
package com.heyzap.sdk.fyber;

import android.content.Intent;
import android.os.Bundle;

import com.fyber.Fyber;
import com.fyber.ads.Ad;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAd;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.ads.interstitials.InterstitialAdListener;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.AdRequestCallback;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.user.User;
import com.heyzap.common.concurrency.AdFuture;
import com.heyzap.common.concurrency.Callback;
import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.SerialExecutor;
import com.heyzap.common.model.AdRequest;
import com.heyzap.common.model.AdResult;
import com.heyzap.common.model.FetchFailure;
import com.heyzap.common.model.FetchRequest;
import com.heyzap.common.model.ShowSuccess;
import com.heyzap.mediation.AdOptions;
import com.heyzap.mediation.adapter.AbstractAdapter;
import com.heyzap.mediation.display.ShowOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.sdk.ads.FyberOfferWallWrapperActivity;
import com.heyzap.sdk.ads.FyberRewardedWrapperActivity;
import com.heyzap.sdk.ads.OfferWall;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FyberAdapter extends AbstractAdapter {
    /**
     * Both are read from settings in initialize and used only by startSdk; they stay null until
     * initialize runs.
     */
    private String appId;
    private String securityToken;

    /**
     * Completed with null six seconds after startSdk. fetchAd and requestVirtualCurrency queue
     * their work as listeners on it, so anything requested earlier waits until then.
     */
    private AdFuture<Void> initPromise = AdFuture.create();
    /**
     * Created in initialize on backgroundExecutor: one each for static and incentivized fetches,
     * plus commonLoader used by both. Offer wall fetches use none of them, and all three are null
     * before initialize.
     */
    private SerialExecutor staticLoader;
    private SerialExecutor incentivizedLoader;
    private SerialExecutor commonLoader;

    /**
     * Null until the first setGdprConsent call, then holds whether the bundled Fyber version is at
     * least 8.21.0.
     */
    private AtomicBoolean gdprSupported;


    @Override
    public final Boolean isAvailable() {
        return com.heyzap.internal.Utils.classExists("com.fyber.Fyber");
    }

    @Override
    public final String getSdkVersion() {
        return Fyber.RELEASE_VERSION_STRING;
    }

    @Override
    protected final AdFuture<FetchResult> fetchAd(final FetchRequest request) {
        Logger.debug("FyberAdapter - fetch - " + request.creativeType);
        // Returned at once and completed later, either from the per-type fetchFuture or directly
        // by the unsupported-type branch.
        final AdFuture<FetchResult> future = AdFuture.create();

        FutureUtils.allOf(Collections.singletonList(initPromise), backgroundExecutor).addListener(
                // We need to fetch only when the SDK is initialized.
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on fetchExecutor only after initPromise completes;
                        // request.creativeType picks one of three Fyber requesters.
                        switch (request.creativeType) {
                            case STATIC: {
                                // The body below runs on fetchExecutor only once lockFuture, taken
                                // from staticLoader, has completed.
                                final AdFuture<Void> lockFuture = staticLoader.submit();
                                lockFuture.addListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Release the common lock once the fetch completes.
                                        FutureUtils.whenDone(commonLoader.submit(), new Callback()).runWhenDone(future, backgroundExecutor);

                                        // eitherCallback is tied to lockFuture and passes through
                                        // the request callback into InterstitialAdWrapper. A
                                        // successful fetch does not run it; only no fill, a
                                        // request error, an ad error or a close does.
                                        Callback eitherCallback = FutureUtils.whenDone(lockFuture, new Callback());

                                        AdFuture fetchFuture = AdFuture.create();
                                        // The InterstitialRequestCallback attached next is what
                                        // fills fetchFuture with the fetch outcome.
                                        InterstitialRequester requester = InterstitialRequester.create(new InterstitialRequesterCallback(FyberAdapter.this));
                                        requester.withCallback( new InterstitialRequestCallback(eitherCallback, fetchFuture));
                                        requester.request(environment.context);

                                        // fetchFuture's outcome is passed into the returned future
                                        // on backgroundExecutor, whichever callback method fills
                                        // it.
                                        FutureUtils.chain(fetchFuture, future, backgroundExecutor);

                                    }
                                }, fetchExecutor);
                                break;
                            }
                            case INCENTIVIZED: {
                                // Same gating as the static case but on incentivizedLoader, so
                                // rewarded and static fetches wait on separate loaders.
                                final AdFuture<Void> lockFuture = incentivizedLoader.submit();
                                lockFuture.addListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Release the common lock once the fetch completes.
                                        FutureUtils.whenDone(commonLoader.submit(), new Callback()).runWhenDone(future, backgroundExecutor);

                                        Callback eitherCallback = FutureUtils.whenDone(lockFuture, new Callback());

                                        final AdFuture fetchFuture = AdFuture.create();
                                        // The adapter is passed in because the callback builds an
                                        // inner FyberRewardedAdHolder. eitherCallback runs on no
                                        // fill or error, or later from the holder on hide or
                                        // failed show.
                                        final RequestCallback requestCallback = new RewardedRequestCallback(FyberAdapter.this, fetchFuture, eitherCallback);
                                        RewardedVideoRequester.create(requestCallback).request(environment.context);

                                        FutureUtils.chain(fetchFuture, future, backgroundExecutor);
                                    }
                                }, fetchExecutor);
                                break;
                            }
                            // Offer walls skip every loader and go straight to the requester on
                            // this fetchExecutor thread.
                            case OFFERWALL: {
                                Logger.debug("FyberAdapter - fetchOfferWall");
                                final AdFuture<FetchResult> fetchFuture = AdFuture.create();
                                // releaseCallback is a fresh Callback not tied to any loader. The
                                // request callback runs it on no fill or error, and
                                // OfferWallCachedAd runs it on hide or failed show.
                                final Callback releaseCallback = new Callback();
                                OfferWallRequester.create(new OfferWallRequestCallback(FyberAdapter.this, fetchFuture, releaseCallback)).request(environment.context);

                                FutureUtils.chain(fetchFuture, future, backgroundExecutor);
                                break;
                            }
                            default: {
                                // Any other creative type completes the future at once with
                                // CONFIGURATION_ERROR, and nothing is requested from Fyber.
                                future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "not supported")));
                            }
                        }
                    }
                }, fetchExecutor);


        return future;
    }

    @Override
    public final void initialize() {
        // Must run before startSdk and fetchAd: startSdk needs these credentials, and fetchAd
        // submits to the loaders built below.
        this.appId = settings.getString("app_id");
        this.securityToken = settings.getString("security_token");

        logEvent("initialized");
        staticLoader = new SerialExecutor(backgroundExecutor);
        incentivizedLoader = new SerialExecutor(backgroundExecutor);
        commonLoader = new SerialExecutor(backgroundExecutor);
    }

    @Override
    protected final void startSdk() {
        // Both false, so Fyber is told not to notify the user itself on completion or on reward.
        final boolean notifyUserOnCompletion = false;
        final boolean notifyUserOnReward = false;

        Fyber.with(this.appId, environment.context)
                .withSecurityToken(this.securityToken)
                .start()
                 .notifyUserOnCompletion(notifyUserOnCompletion)
                 .notifyUserOnReward(notifyUserOnReward);

        // The SDK is treated as started after a fixed delay.
        backgroundExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // Readiness comes only from this timer, not from any Fyber start callback. Six
                // seconds after startSdk, every waiting fetch and currency request is released.
                initPromise.set(null);
            }
        }, 6l, TimeUnit.SECONDS);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(
                Constants.AdUnit.INTERSTITIAL,
                Constants.AdUnit.INCENTIVIZED,
                Constants.AdUnit.OFFERWALL
        );
    }

    @Override
    public final EnumSet<Constants.AdUnit> getDefaultAdUnits() {
        // Every supported unit is enabled by default.
        return getSupportedAdUnits();
    }

    @Override
    public final EnumSet<Constants.AdUnit> getAdUnitsForCreative(final Constants.CreativeType creativeType) {
        // Maps one creative type to its single ad unit, for example STATIC to INTERSTITIAL; any
        // other type yields an empty set.
        switch (creativeType) {
            case INCENTIVIZED: return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            case STATIC: return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            case OFFERWALL: return EnumSet.of(Constants.AdUnit.OFFERWALL);
            default:
                return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    /**
     * Callable before startup finishes: the request is deferred until initPromise completes and is
     * then built on backgroundExecutor.
     */
    public final void requestVirtualCurrency(final OfferWall.VirtualCurrencyCallback callback, final String currencyId) {
        initPromise.addListener(new Runnable() {
            @Override
            public void run() {

                // Wraps the caller's OfferWall callback so that Fyber results and errors arrive as
                // OfferWall types.
                VirtualCurrencyCallback adapterCallback = new VirtualCurrencyCallbackAdapter(callback);
                VirtualCurrencyRequester requester = VirtualCurrencyRequester.create(adapterCallback);
                // A null currencyId leaves the requester without a currency filter.
                if (currencyId != null) {
                    requester = requester.forCurrencyId(currencyId);
                }

                requester.request(environment.context);
            }
        }, backgroundExecutor);
    }

    @Override
    public final List<String> getRequiredPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public final List<String> getRequiredActivities() {
        return Arrays.asList(
                "com.fyber.ads.interstitials.InterstitialActivity"
        );
    }

    @Override
    public final void setGdprConsent(final int gdprConsent) {
        Logger.debug(String.format(
            Locale.ENGLISH,
            "Fyber SDK v%s called with gdprConsent = %s",
            Fyber.RELEASE_VERSION_STRING,
            gdprConsent
        ));

        // Computed once, on the first call, by comparing the Fyber version string against 8.21.0,
        // then reused.
        if (this.gdprSupported == null) {
            this.gdprSupported = new AtomicBoolean(false);
            this.gdprSupported.set(Utils.isVersionAtLeast(Fyber.RELEASE_VERSION_STRING, "8.21.0"));
        }

        // On older SDKs the consent is dropped after a warning, not stored for later.
        if (!gdprSupported.get()) {
            String message = String.format(
                Locale.ENGLISH,
                                   "This version of Fyber SDK - v%s - is not supporting GDPR yet.\n" +
                                   "Please update to %s",
                                   Fyber.RELEASE_VERSION_STRING,
                                   "8.21.+"
            );
            Logger.warn(message);
            return;
        }

        // A consent of -1 changes nothing in Fyber; 1 passes true, and any other value, such as 0
        // or 2, passes false.
        if (gdprConsent == -1) return;

        boolean haveConsent = gdprConsent == 1;
        User.setGdprConsent(haveConsent, environment.context);
    }

    @Override
    public final String getName() {
        return "Fyber Exchange";
    }


    @Override
    public final String getNetworkId() {
        return "fyber_exchange";
    }


    @Override
    public final boolean isCachingDisabled() {
        return false;
    }


    /**
     * Receives the outcome of one interstitial request and fills its future with either an
     * InterstitialAdWrapper or a failure.
     */
    private final class InterstitialRequestCallback implements AdRequestCallback {
        private final Callback callback;
        private AdFuture<FetchResult> future;

        InterstitialRequestCallback(final Callback callback, final AdFuture<FetchResult> future) {
            this.callback = callback;
            this.future = future;
        }

        @Override
        public final void onAdAvailable(final Ad ad) {
            Logger.debug(this.getClass() + " onAdAvailable");
            // The cast relies on Fyber delivering an InterstitialAd for an interstitial request.
            // callback is passed on without being run, so it fires only when the shown ad closes
            // or errors.
            final InterstitialAdWrapper adWrapper = new InterstitialAdWrapper((InterstitialAd) ad, this.callback);

            future.set(new FetchResult(adWrapper));
        }

        @Override
        public final void onAdNotAvailable(final AdFormat adFormat) {
            // No fill and request errors both finish the fetch and run callback right away. They
            // differ only in reason: NO_FILL, or INTERNAL with Fyber's description.
            future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "no fill")));
            Logger.debug(this.getClass() + "onAdNotAvailable - " + adFormat);
            callback.run();
        }

        @Override
        public final void onRequestError(final RequestError requestError) {
            future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));
            Logger.debug(this.getClass() + "onRequestError - " + requestError.getDescription());
            callback.run();
        }
    }


    /**
     * Holds a rewarded video fetched by Fyber and shows it through FyberRewardedWrapperActivity,
     * whose status calls fill the AdResult futures.
     */
    public final class FyberRewardedAdHolder implements AdShowable, FyberRewardedWrapperActivity.StatusListener {
        final AdResult result = new AdResult();
        final Intent intent;
        private final Callback callback;

        FyberRewardedAdHolder(final Callback callback, final Intent intent) {
            this.callback = callback;
            // Only the extras of Fyber's intent are copied into a new intent aimed at the wrapper
            // activity; its component and flags are not kept.
            final Intent out = new Intent(environment.context, FyberRewardedWrapperActivity.class);
            final Bundle extras = intent.getExtras();
            if (extras != null) out.putExtras(extras);

            this.intent = out;
        }

        @Override
        public final AdResult show(final ShowOptions showOptions, final AdOptions adOptions, final AdRequest adRequest) {
            // The listener is set statically before the activity starts, so the wrapper's first
            // status call can reach this holder.
            FyberRewardedWrapperActivity.setStatusListener(this);
            environment.context.startActivity(intent);
            // Returned before any status arrives; callers watch the futures inside it.
            return result;
        }

        @Override
        public final void onShow() {
            result.show.set(new ShowSuccess());
        }

        @Override
        public final void onHide() {
            result.hide.set(true);
            // callback runs on hide and on failed show, never on show or completion.
            callback.run();
        }

        @Override
        public final void onFailedToShow() {
            // A failed show is reported as a ShowSuccess built with a message and an INTERNAL
            // reason.
            result.show.set(new ShowSuccess("show failed", Constants.FetchFailureReason.INTERNAL));
            callback.run();
        }

        @Override
        public final void onComplete() {
            // complete is filled by onComplete or onIncomplete, separately from hide.
            result.complete.set(true);
        }

        @Override
        public final void onIncomplete() {
            result.complete.set(false);
        }

        @Override
        public final void onEvent(final ShowListenerEvent event) {

        }
    }


    /**
     * Wraps a fetched Fyber InterstitialAd; show attaches this object as the ad's listener so that
     * Fyber's events fill result.
     */
    public final class InterstitialAdWrapper implements InterstitialAdListener, AdShowable {
        final InterstitialAd ad;
        final AdResult result = new AdResult();
        /**
         * Set in onAdShown and read by onAdError to choose between hide and failed show.
         */
        public boolean shown = false;
        private final Callback callback;


        InterstitialAdWrapper(final InterstitialAd ad, final Callback callback) {
            this.ad = ad;
            this.callback = callback;
        }

        @Override
        public final AdResult show(final ShowOptions showOptions, final AdOptions adOptions, final AdRequest adRequest) {
            // The listener is attached in the same chain before start, and the ad runs on the
            // caller's activity taken from showOptions.
            this.ad.withListener(this).start(showOptions.activity);
            return result;
        }

        @Override
        public final void onAdError(final InterstitialAd interstitialAd, final String errorCode) {
            // shown is set once the ad is displayed, so an error after that is reported as a
            // hide and an earlier one as a failed show.
            if(shown)
                result.hide.set(true);
            else
                result.show.set(new ShowSuccess(errorCode, Constants.FetchFailureReason.INTERNAL));
            callback.run();
        }

        @Override
        public final void onAdClosed(final InterstitialAd interstitialAd, final InterstitialAdCloseReason interstitialAdCloseReason) {
            result.hide.set(true);
            // Any close reason marks the ad hidden and runs callback.
            this.callback.run();
        }

        @Override
        public final void onAdShown(final InterstitialAd interstitialAd) {
            // shown is set before the show succeeds, so any error arriving after this point counts
            // as a hide.
            shown = true;
            result.show.set(new ShowSuccess());
        }

        @Override
        public final void onAdClicked(final InterstitialAd interstitialAd) {
            result.click.set(true);
        }


        @Override
        public final void onEvent(final ShowListenerEvent event) {

        }
    }

    /**
     * Holds a fetched offer wall as an intent for FyberOfferWallWrapperActivity, with a new status
     * listener registered on each show call.
     */
    public final class OfferWallCachedAd implements AdShowable {
        final AdResult result = new AdResult();
        final Callback callback;
        private final Intent intent;

        OfferWallCachedAd(final Intent intent, final Callback callback) {
            final Intent out = new Intent(environment.context, FyberOfferWallWrapperActivity.class);
            final Bundle extras = intent.getExtras();
            if (extras != null) out.putExtras(extras);

            this.intent = out;
            this.callback = callback;
        }

        @Override
        public final AdResult show(final ShowOptions showOptions, final AdOptions adOptions, final AdRequest adRequest) {
            Logger.debug("FyberOfferWallCachedAd - show");
            // Registered before the activity starts. It fills result and runs callback on hide or
            // failed show, using UNKNOWN as the failure reason.
            FyberOfferWallWrapperActivity.setStatusListener(new FyberOfferWallWrapperActivity.StatusListener() {
                @Override
                public void onShow() {
                    result.show.set(new ShowSuccess());
                }

                @Override
                public void onHide() {
                    result.hide.set(true);
                    callback.run();
                }

                @Override
                public void onFailedToShow() {
                    result.show.set(new ShowSuccess("failed to show", Constants.FetchFailureReason.UNKNOWN));
                    callback.run();
                }
            });

            final OfferWall.OfferWallOptions offerWallOptions = showOptions.offerWallOptions;
            Logger.debug("FyberOfferWallCachedAd - show - offerWallOptions: " + offerWallOptions);
            // The close-on-redirect extra is set only when offer wall options were given, and it
            // takes their closeOnRedirect value.
            if (offerWallOptions != null) {
                intent.putExtra("EXTRA_SHOULD_CLOSE_ON_REDIRECT_KEY", offerWallOptions.closeOnRedirect);
            }

            // Unlike the rewarded holder, this starts from the caller's activity rather than
            // environment.context.
            showOptions.activity.startActivity(intent);
            return result;
        }

        @Override
        public void onEvent(ShowListenerEvent event) {}
    }


    /**
     * Converts Fyber virtual currency results into OfferWall responses and forwards them to the
     * caller's callback.
     */
    private static final class VirtualCurrencyCallbackAdapter implements VirtualCurrencyCallback {
        private final OfferWall.VirtualCurrencyCallback callback;

        private VirtualCurrencyCallbackAdapter(final OfferWall.VirtualCurrencyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(final VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
            final OfferWall.VirtualCurrencyErrorResponse.ErrorType errorType;
            // Three Fyber error kinds map across by name, and any other kind becomes ERROR_OTHER;
            // the code and message pass through unchanged.
            switch (virtualCurrencyErrorResponse.getError()) {
                case ERROR_INVALID_RESPONSE_SIGNATURE: errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE_SIGNATURE; break;
                case ERROR_INVALID_RESPONSE: errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE; break;
                case SERVER_RETURNED_ERROR: errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.SERVER_RETURNED_ERROR; break;
                default: errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_OTHER;
            }

            final OfferWall.VirtualCurrencyErrorResponse response = new OfferWall.VirtualCurrencyErrorResponse(
                    errorType,
                    virtualCurrencyErrorResponse.getErrorCode(),
                    virtualCurrencyErrorResponse.getErrorMessage()
            );

            this.callback.onError(response);
        }

        @Override
        public void onSuccess(final VirtualCurrencyResponse vcsResponse) {
            // Copies the transaction id, currency id, currency name and coin delta, in that order.
            OfferWall.VirtualCurrencyResponse response = new OfferWall.VirtualCurrencyResponse(
                    vcsResponse.getLatestTransactionId(),
                    vcsResponse.getCurrencyId(),
                    vcsResponse.getCurrencyName(),
                    vcsResponse.getDeltaOfCoins()
            );
            this.callback.onSuccess(response);
        }

        @Override
        public void onRequestError(final RequestError requestError) {
            // Request errors become ERROR_BAD_REQUEST, with the error's string form as the code
            // and its description as the message.
            final OfferWall.VirtualCurrencyErrorResponse response = new OfferWall.VirtualCurrencyErrorResponse(
                    OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_BAD_REQUEST,
                    requestError.toString(),
                    requestError.getDescription()
            );
            this.callback.onError(response);
        }
    }

}
