/*
 * Checks a parsed native ad response against the publisher's native request, then loads its video
 * and images and tells the ad listener whether the ad loaded or failed. start() first checks the
 * protocol fields, then the title, icon, description and call-to-action assets in that order, then
 * the choice between video and main image. Invalid optional assets are removed, and an invalid
 * required one sets validationFailed. If the checks pass, an optional video load through
 * NativeLoadTask runs alongside image loading by the content object, which calls back into this
 * class for each image and once all are done. tryFireAdLoaded fires onAdLoaded only once both
 * readyToLoad and allImagesLoaded are true. The shared validationFailed flag silences later
 * callbacks once the ad has failed. Each problem is sent as an ErrorReport through reportError
 * when an ad request exists.
 */
package com.fyber.inneractive.sdk.nativead;

import static com.fyber.inneractive.sdk.events.AdErrorType.*;

import android.text.TextUtils;

import com.fyber.inneractive.sdk.config.IAConfigManager;
import com.fyber.inneractive.sdk.events.AdErrorType;
import com.fyber.inneractive.sdk.events.VastEvent;
import com.fyber.inneractive.sdk.events.report.ErrorReport;
import com.fyber.inneractive.sdk.events.report.ErrorReportBuilder;
import com.fyber.inneractive.sdk.external.InneractiveAdRequestWithNative;
import com.fyber.inneractive.sdk.external.InneractiveAdRequestWithNative.NativeAssetMode;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveNativeAdContent;
import com.fyber.inneractive.sdk.loader.listener.AdEventListener;
import com.fyber.inneractive.sdk.protocol.definitions.assets.NativeAssetType;
import com.fyber.inneractive.sdk.protocol.definitions.assets.NativeDataAssetType;
import com.fyber.inneractive.sdk.protocol.model.objects.NativeAsset;
import com.fyber.inneractive.sdk.protocol.model.objects.NativeLink;
import com.fyber.inneractive.sdk.response.AdResponse;
import com.fyber.inneractive.sdk.response.VastMediaFile;
import com.fyber.inneractive.sdk.response.VastPlaylist;
import com.fyber.inneractive.sdk.util.IAlog;
import com.fyber.inneractive.sdk.util.UrlUtils;

/**
 * Acts both as the ad unit handler that drives validation and loading, and as the image loading
 * listener passed to loadAssets, so the image callbacks below arrive on this same object.
 */
public final class NativeAdLoader extends AdUnitHandler<AdResponse, InneractiveNativeAdContent> implements InneractiveNativeAdContent.Listener {

    /**
     * One of the two gates checked by tryFireAdLoaded. Only onAllImagesLoaded sets it, and only
     * while validation has not failed.
     */
    private boolean allImagesLoaded = false;
    /**
     * The other gate for tryFireAdLoaded. start sets it at once when no video has to be loaded;
     * otherwise the video load success callback sets it.
     */
    protected boolean readyToLoad = false;
    /**
     * Guards onAdLoaded so it fires at most once, even though both the video callback and the
     * image callback call tryFireAdLoaded.
     */
    private boolean loadedFired = false;
    /**
     * Once true, the image callbacks return early and allImagesLoaded is never set, so onAdLoaded
     * cannot follow a reported failure.
     */
    private boolean validationFailed = false;
    /**
     * Created only when a video must be loaded; it is kept so that release can cancel it.
     */
    NativeLoadTask nativeLoadTask;
    AdEventListener loadListener;
    /**
     * Cast of adRequest made in start. The image callbacks read its minimum sizes and asset modes,
     * so start must run before any of them.
     */
    InneractiveAdRequestWithNative request;

    /**
     * Runs the checks in a fixed order and returns at the first guard that fails. When a listener
     * is set, each early return or validation failure has already called onAdFailed with
     * SERVER_INVALID_RESPONSE. If every check passes, it starts the video and image loads.
     */
    @Override
    public final void start() {
        IAlog.debug(IAlog.prefix(this) + "start called");
        // adRequest must be an InneractiveAdRequestWithNative; any other type throws
        // ClassCastException here.
        request = (InneractiveAdRequestWithNative) adRequest;
        // A new content object is built on every start and filled from adResponse; all checks
        // below read and trim this object rather than the raw response.
        nativeAdContent = new InneractiveNativeAdContent(getContext());
        ((InneractiveNativeAdContent) nativeAdContent).setResponseData(adResponse);

        request.isInFeed();

        // response must have assets object
        if (!nativeAdContent.hasAssets()) {
            IAlog.debug(IAlog.prefix(this) + "response does not contain any asset!");
            if (adListener != null) {
                adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
            }
            // reportError takes alternating key and value arguments, so this report carries
            // param=assets.
            reportError(NATIVE_ERROR_MISSING_PROTOCOL_REQUIRED_FIELD, "param", "assets");
            return;
        }

        // The video support check only applies when the request accepts video; otherwise a video
        // response passes on to the later mode checks.
        if (request.supportsVideo()) {
            boolean hasVideo = nativeAdContent.isVideoAd();
            // device must have ability to play video before notifying on receiving video ad
            if (hasVideo && !IAConfigManager.isVideoSupported()) {
                IAlog.debug(IAlog.prefix(this) + "response contains video although device is not supporting video ads.");
                // device can not support the required level
                if (adListener != null) {
                    adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
                }
                reportError(NATIVE_ERROR_RECEIVED_VIDEO_BUT_NOT_SUPPORTED);
                return;
            }
        }

        // The link is mandatory even for dummy links; only a real link must also carry a non-empty
        // URL.
        NativeLink link = nativeAdContent.getNativeLink();

        // response must have link object
        if (link == null) {
            IAlog.debug(IAlog.prefix(this) + "response does not contain the mandatory link object!");
            if (adListener != null) {
                adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
            }
            reportError(NATIVE_ERROR_MISSING_PROTOCOL_REQUIRED_FIELD, "param", "link");
            return;
        }

        // we now check if the link is a dummy (fake) link - if not, we make sure it's valid
        if (link.isReal()) {
            final String url = link.getUrl();
            if (TextUtils.isEmpty(link.getUrl())) {
                IAlog.debug(IAlog.prefix(this) + "response does not contain the mandatory url within the link!");
                if (adListener != null) {
                    adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
                }
                reportError(NATIVE_ERROR_MISSING_PROTOCOL_REQUIRED_FIELD, "param", "linkurl");
                return;
            } else if (!UrlUtils.isValidWebUrl(url)) {
                // the invalid web url is only reported
                reportError(NATIVE_ERROR_INVALID_LINK_WEB_URL, "received_value", url);
            } else {
                IAlog.debug(IAlog.prefix(this) + "Found a valid link url! " + url);
            }
        } else {
            // we found a dummy link - we are removing its URL (set to null)
            IAlog.debug(IAlog.prefix(this) + "found a dummy link!");
            link.setUrl(null);
        }

        // we now validate the requested assets, removing invalid optional ones
        if (!validationFailed && isAssetModeEnabled(request.getTitleAssetMode())) {
            // The checks follow one pattern. A null value fails only when the mode is REQUIRED,
            // and a missing optional value is not reported. An empty value fails a required asset
            // or removes an optional one, with an INVALID report. A value that is too long does
            // the same, with a MISMATCH report. For example, with a maximum of 25 and a
            // 30-character optional title, the title is removed and the report holds
            // required_value 25, received_value 30 and reason 1.
            final String title = nativeAdContent.getTitle();
            if (title == null) {
                NativeAssetMode titleAssetMode = request.getTitleAssetMode();
                if (NativeAssetMode.REQUIRED.equals(titleAssetMode)) {
                    IAlog.debug("validateRequestFields: valid title is missing in response");
                    reportError(NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", AssetName.TITLE);
                    validationFailed = true;
                }
            } else if (TextUtils.isEmpty(title)) {
                IAlog.debug("validateRequestFields: received empty title in response");
                NativeAssetMode titleAssetMode = request.getTitleAssetMode();
                if (NativeAssetMode.REQUIRED.equals(titleAssetMode)) {
                    validationFailed = true;
                } else {
                    nativeAdContent.removeTitle();
                }
                // validationFailed was false on entry to this block, so the choice between the
                // REQUIRED and OPTIONAL error types reflects only the title.
                reportError(validationFailed ? NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA : NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                            "param", AssetName.TITLE, "received_value", "");
            } else if (title.length() > request.getMaxTitleLength()) {
                IAlog.debug("validateRequestFields: title too long: " + request.getMaxTitleLength() + "," + title.length());
                NativeAssetMode titleAssetMode = request.getTitleAssetMode();
                if (NativeAssetMode.REQUIRED.equals(titleAssetMode)) {
                    validationFailed = true;
                } else {
                    nativeAdContent.removeTitle();
                    IAlog.debug("validateRequestFields: title is optional! removing field");
                }
                reportError(validationFailed ? NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE,
                            "param", AssetName.TITLE, "required_value", request.getMaxTitleLength(), "received_value", title.length(),
                            "reason", MismatchReason.TEXT_LENGTH_ABOVE_MAX.code);
            }
        }
        // The icon is checked only for presence and a non-empty image URL; its pixel size is
        // checked later in onImageLoaded, once the bitmap is known.
        if (!validationFailed && isAssetModeEnabled(request.getIconAssetMode())) {
            final NativeAsset iconAsset = nativeAdContent.getNativeImageAsset(NativeAssetType.ICON);
            if (iconAsset == null) {
                NativeAssetMode iconAssetMode = request.getIconAssetMode();
                if (NativeAssetMode.REQUIRED.equals(iconAssetMode)) {
                    validationFailed = true;
                    IAlog.debug("validateRequestFields: icon is missing in response");
                    reportError(NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", AssetName.ICON);
                }
            } else {
                if (TextUtils.isEmpty(iconAsset.getImg().getUrl())) {
                    IAlog.debug("validateRequestFields: icon url is empty");
                    NativeAssetMode iconAssetMode = request.getIconAssetMode();
                    if (NativeAssetMode.REQUIRED.equals(iconAssetMode)) {
                        validationFailed = true;
                    } else {
                        nativeAdContent.removeImageAsset(NativeAssetType.ICON);
                    }
                    reportError(validationFailed ? NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA : NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                                "param", AssetName.ICON, "received_value", "");
                }
            }
        }
        // Same pattern as the title, using the data asset of type DESCRIPTION and the request's
        // maximum description length.
        if (!validationFailed && isAssetModeEnabled(request.getDescriptionAssetMode())) {
            final String description = nativeAdContent.getDataAssetValue(NativeDataAssetType.DESCRIPTION);
            if (description == null) {
                NativeAssetMode descriptionAssetMode = request.getDescriptionAssetMode();
                if (NativeAssetMode.REQUIRED.equals(descriptionAssetMode)) {
                    IAlog.debug("validateRequestFields: valid description is missing in response");
                    reportError(NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", AssetName.DESCRIPTION);
                    validationFailed = true;
                }
            } else if (TextUtils.isEmpty(description)) {
                IAlog.debug("validateRequestFields: received empty description is in response");
                NativeAssetMode descriptionAssetMode = request.getDescriptionAssetMode();
                if (NativeAssetMode.REQUIRED.equals(descriptionAssetMode)) {
                    validationFailed = true;
                } else {
                    nativeAdContent.removeDataAsset(NativeDataAssetType.DESCRIPTION);
                }
                reportError(validationFailed ? NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA : NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                            "param", AssetName.DESCRIPTION, "received_value", "");
            } else if (description.length() > request.getMaxDescriptionLength()) {
                IAlog.debug("validateRequestFields: description too long: " + request.getMaxDescriptionLength() + "," + description.length());
                NativeAssetMode descriptionAssetMode = request.getDescriptionAssetMode();
                if (NativeAssetMode.REQUIRED.equals(descriptionAssetMode)) {
                    validationFailed = true;
                } else {
                    nativeAdContent.removeDataAsset(NativeDataAssetType.DESCRIPTION);
                }
                reportError(validationFailed ? NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE,
                            "param", AssetName.DESCRIPTION, "required_value", request.getMaxDescriptionLength(),
                            "received_value", description.length(), "reason", MismatchReason.TEXT_LENGTH_ABOVE_MAX.code);
            }
        }
        // Same pattern again for the call-to-action text, limited by the request's maximum action
        // text length.
        if (!validationFailed && isAssetModeEnabled(request.getActionAssetMode())) {
            final String cta = nativeAdContent.getDataAssetValue(NativeDataAssetType.CTA_TEXT);
            if (cta == null) {
                NativeAssetMode actionAssetMode = request.getActionAssetMode();
                if (NativeAssetMode.REQUIRED.equals(actionAssetMode)) {
                    IAlog.debug("validateRequestFields: valid CTA is missing in response");
                    validationFailed = true;
                    reportError(NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", AssetName.CTA);
                }
            } else if (TextUtils.isEmpty(cta)) {
                NativeAssetMode actionAssetMode = request.getActionAssetMode();
                if (NativeAssetMode.REQUIRED.equals(actionAssetMode)) {
                    validationFailed = true;
                } else {
                    nativeAdContent.removeDataAsset(NativeDataAssetType.CTA_TEXT);
                }
                IAlog.debug("validateRequestFields: received empty cta is in response");
                reportError(validationFailed ? NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA : NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                            "param", AssetName.CTA, "received_value", "");
            } else if (cta.length() > request.getMaxActionTextLength()) {
                IAlog.debug("validateRequestFields: cta too long: " + request.getMaxActionTextLength() + "," + cta.length());
                NativeAssetMode actionAssetMode = request.getActionAssetMode();
                if (NativeAssetMode.REQUIRED.equals(actionAssetMode)) {
                    validationFailed = true;
                } else {
                    nativeAdContent.removeDataAsset(NativeDataAssetType.CTA_TEXT);
                }
                reportError(validationFailed ? NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE,
                            "param", AssetName.CTA, "required_value", request.getMaxActionTextLength(), "received_value", cta.length(),
                            "reason", MismatchReason.TEXT_LENGTH_ABOVE_MAX.code);
            }
        }

        // video in native
        if (!validationFailed) {
            // mode is compared with equals below, so the request must return a non-null mode here.
            InneractiveAdRequestWithNative.Mode mode = request.getMode();
            // Video presence here comes from the response's playlist, not from the content
            // object's isVideoAd used elsewhere.
            boolean hasVideo = ((AdResponse) adResponse).vastPlaylist != null;
            // if in video only mode and no video - we are failing the ad, because we have no content
            if (mode.equals(InneractiveAdRequestWithNative.Mode.NATIVE_AD_VIDEO_ONLY)) {
                if (!hasVideo) {
                    validationFailed = true;
                    IAlog.debug("validateRequestFields: only video ads are supported, but we did not receive a video from the server!");
                    reportError(NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", AssetName.VIDEO);
                }
            } else if ((!mode.equals(InneractiveAdRequestWithNative.Mode.NATIVE_AD_ALL)) || (!hasVideo)) {
                final NativeAsset mainImageAsset = nativeAdContent.getNativeImageAsset(NativeAssetType.LARGE_MAIN);
                if (mainImageAsset == null) {
                    IAlog.debug("validateRequestFields: both video and main image are missing in response. At least one must be available");
                    validationFailed = true;
                    reportError(NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", AssetName.MAIN_IMAGE);
                } else if (!mainImageAsset.hasValidImage()) {
                    IAlog.debug("validateRequestFields: main image url is empty");
                    validationFailed = true;
                    reportError(NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA, "param", AssetName.MAIN_IMAGE,
                                "received_value", mainImageAsset.getImageUrl());
                } else if (hasVideo) {
                    // we have both a valid image and a video, we drop the video
                    // and keep just the image
                    ((AdResponse) adResponse).vastPlaylist = null;
                    // With the playlist cleared, the video load step below is skipped and
                    // readyToLoad is set at once.
                    nativeAdContent.removeVideoAssetVast();
                }
            }
        }

        // All asset check failures in start funnel into this single onAdFailed call. Their error
        // reports were already sent, and nothing has been loaded yet.
        if (validationFailed) {
            IAlog.debug(IAlog.prefix(this) + "failed validating required request fields");
            if (adListener != null) {
                adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
            }
            return;
        }

        // Load video and decide if we are ready to load (Only on video ads)
        if (((AdResponse) adResponse).vastPlaylist != null && !request.getMode().equals(InneractiveAdRequestWithNative.Mode.NATIVE_AD_IMAGE_ONLY)) {
            // This listener links the video load to the shared state. Success opens the
            // readyToLoad gate and tries to fire. Failure sets validationFailed so that pending
            // image callbacks stop, and it fails the ad.
            loadListener = new AdEventListener() {
                @Override
                public void onLoadSuccess() {
                    readyToLoad = true;
                    tryFireAdLoaded();
                }

                @Override
                public void onLoadFailure(InneractiveErrorCode errorCode) {
                    // Failed to load video, fail ad
                    validationFailed = true;
                    if (adListener != null) {
                        adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
                    }
                }
            };
            nativeLoadTask = new NativeLoadTask("Native");
            // With retries off, a single failed video load goes straight to onLoadFailure and
            // fails the ad.
            nativeLoadTask.retryOnFailure = false;
            nativeLoadTask.load(adRequest, adResponse, loadListener);
        } else {
            // No video to wait for, so image loading alone decides when onAdLoaded fires.
            readyToLoad = true;
        }
        // Load images
        nativeAdContent.loadAssets(this);
    }

    @Override
    public final void release()  {
        if (nativeLoadTask != null) {
            nativeLoadTask.cancel();
            nativeLoadTask = null;
        }
        if (nativeAdContent != null) {
            nativeAdContent.cancelLoadAssets();
            nativeAdContent = null;
        }
    }

    @Override
    public final void onAllImagesLoaded() {
        if (validationFailed) {
            // error has already been reported
            IAlog.debug(IAlog.prefix(this) + "onAllImagesLoaded: failedToLoad");
            return;
        }
        allImagesLoaded = true;
        tryFireAdLoaded();
    }

    @Override
    public final void onImageLoaded(InneractiveNativeAdContent.LoadedImageAsset loadedAsset) {
        if (validationFailed) {
            // error has been already reported
            return;
        }
        if (loadedAsset == null) {
            return;
        }
        if (loadedAsset.getBitmap() == null) {
            onImageFailedLoading(loadedAsset);
            return;
        }

        final int bitmapWidth = loadedAsset.getBitmap().getWidth();
        final int bitmapHeight = loadedAsset.getBitmap().getHeight();
        final NativeAsset asset = loadedAsset.getNativeAsset();
        if (asset != null) {
            // asset ids are offset by 3 from the image asset type values
            NativeAssetType assetType = NativeAssetType.fromValue(asset.getId() - 3);
            if (NativeAssetType.ICON == assetType) {
                // The comparisons are strict, so a bitmap exactly at the minimum passes. For
                // example, with an icon minimum of 50x50 and a 40x60 bitmap, only the width check
                // fails and the report gets reason 2.
                boolean isIconWrongHeight = request.getIconMinHeight() > bitmapHeight;
                boolean isIconWrongWidth = request.getIconMinWidth() > bitmapWidth;
                if (isIconWrongHeight || isIconWrongWidth) {
                    // a required icon below the minimum size fails the ad, an optional one is removed
                    if (NativeAssetMode.REQUIRED.equals(request.getIconAssetMode())) {
                        validationFailed = true;
                        if (adListener != null) {
                            adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
                        }
                    } else {
                        nativeAdContent.removeLoadedImage(loadedAsset);
                    }
                    // report the image being below the minimum asked for by pub
                    if (null != adRequest) {
                        // The report is built by hand rather than through reportError so that the
                        // height and width parameters can be added separately; both go into one
                        // report when both dimensions are too small.
                        ErrorReport breachErrorReport = new ErrorReport(
                                validationFailed ? NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE, adRequest, adResponse);
                        if (isIconWrongHeight) {
                            breachErrorReport.addParams("param", AssetName.ICON, "required_value", request.getIconMinHeight(),
                                                        "received_value", bitmapHeight, "reason", MismatchReason.IMAGE_HEIGHT_BELOW_MIN.code);
                        }
                        if (isIconWrongWidth) {
                            breachErrorReport.addParams("param", AssetName.ICON, "required_value", request.getIconMinWidth(),
                                                        "received_value", bitmapWidth, "reason", MismatchReason.IMAGE_WIDTH_BELOW_MIN.code);
                        }
                        breachErrorReport.send();
                    }
                }
            } else if (NativeAssetType.LARGE_MAIN == assetType) {
                boolean isMainWrongHeight = request.getMainAssetMinHeight() > bitmapHeight;
                boolean isMainWrongWidth = request.getMainAssetMinWidth() > bitmapWidth;
                if (isMainWrongHeight || isMainWrongWidth) {
                    // the main image is required unless the ad has a video
                    if (request.supportsImage() && !nativeAdContent.isVideoAd()) {
                        validationFailed = true;
                        if (adListener != null) {
                            adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
                        }
                    } else {
                        nativeAdContent.removeLoadedImage(loadedAsset);
                    }
                    // report the image being below the minimum asked for by pub
                    ErrorReport breachErrorReport = new ErrorReport(validationFailed ? NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE,
                                                                    adRequest, adResponse);
                    if (isMainWrongHeight) {
                        breachErrorReport.addParams("param", AssetName.MAIN_IMAGE, "required_value", request.getMainAssetMinHeight(),
                                                    "received_value", bitmapHeight, "reason", MismatchReason.IMAGE_HEIGHT_BELOW_MIN.code);
                    }
                    if (isMainWrongWidth) {
                        breachErrorReport.addParams("param", AssetName.MAIN_IMAGE, "required_value", request.getMainAssetMinWidth(),
                                                    "received_value", bitmapWidth, "reason", MismatchReason.IMAGE_WIDTH_BELOW_MIN.code);
                    }
                    breachErrorReport.send();
                }
            }
        }
    }

    @Override
    public final void onImageFailedLoading(InneractiveNativeAdContent.LoadedImageAsset loadedAsset) {
        if (validationFailed) {
            // error has been already reported
            return;
        }
        if (loadedAsset == null) {
            // not much we can do in this case
            return;
        }
        final NativeAsset asset = loadedAsset.getNativeAsset();
        if (asset != null) {
            // asset ids are offset by 3 from the image asset type values
            final NativeAssetType assetId = NativeAssetType.fromValue(asset.getId() - 3);
            if (NativeAssetType.ICON == assetId) {
                if (request.getIconAssetMode() == InneractiveAdRequestWithNative.NativeAssetMode.REQUIRED) {
                    reportFailedImage(AssetName.ICON.toString(), true, loadedAsset.getUrl());
                } else if (asset.getRequired() != null && asset.getRequired() == 1) {
                    reportFailedImage(AssetName.ICON.toString(), false, loadedAsset.getUrl());
                }
            } else if (NativeAssetType.LARGE_MAIN == assetId) {
                if (!nativeAdContent.isVideoAd()) {
                    reportFailedImage(AssetName.MAIN_IMAGE.toString(), true, loadedAsset.getUrl());
                } else if (asset.getRequired() != null && asset.getRequired() == 1) {
                    reportFailedImage(AssetName.MAIN_IMAGE.toString(), false, loadedAsset.getUrl());
                }
            }
        }
    }

    /**
     * A mandatory failure marks validation failed and notifies the listener; in both cases a
     * failed asset load report is sent with the asset name and the URL.
     */
    private void reportFailedImage(String name, boolean isMandatory, String url) {
        IAlog.debug("elementary native: failed to load image type: " + name);
        if (isMandatory) {
            validationFailed = true;
            if (adListener != null) {
                adListener.onAdFailed(InneractiveErrorCode.SERVER_INVALID_RESPONSE);
            }
        }
        reportError(NATIVE_ERROR_FAILED_LOAD_ASSET, "param", name, "received_value", url);
    }

    /**
     * Every mode except NOT_AVAILABLE counts as enabled, including null, because equals on the
     * constant returns false for null.
     */
    private static boolean isAssetModeEnabled(final NativeAssetMode assetMode) {
        return !NativeAssetMode.NOT_AVAILABLE.equals(assetMode);
    }

    /**
     * The code of each reason is sent as the "reason" value in mismatch reports: 1 for text above
     * the maximum length, 2 for width below the minimum, 3 for height below the minimum.
     */
    private enum MismatchReason {

        TEXT_LENGTH_ABOVE_MAX(1), IMAGE_WIDTH_BELOW_MIN(2), IMAGE_HEIGHT_BELOW_MIN(3);

        int code;

        MismatchReason(int code) {
            this.code = code;
        }
    }

    /**
     * Called by both the video success callback and onAllImagesLoaded; whichever of the two
     * arrives second passes the check and fires onAdLoaded.
     */
    final void tryFireAdLoaded() {
        IAlog.debug(IAlog.prefix(this) + "try to load ad called");
        if (readyToLoad && allImagesLoaded && !loadedFired) {
            // Returning before loadedFired is set leaves a later call free to fire once a response
            // exists.
            if (adResponse == null) {
                return;
            }
            loadedFired = true;
            IAlog.debug(IAlog.prefix(this) + "both player and images are ready. Firing onAdLoaded");
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            // A ready-on-client event is sent only for video ads after the load is announced. When
            // the playlist has a first media file, the event also carries that file's url,
            // bitrate, mime type ("na" if empty) and delivery.
            if (adRequest != null && null != nativeAdContent && nativeAdContent.isVideoAd()) {
                try {
                    final ErrorReport readyErrorReport = new ErrorReport(VastEvent.VAST_EVENT_READY_ON_CLIENT, adRequest, adResponse);
                    VastPlaylist vastPlaylist = ((AdResponse) adResponse).vastPlaylist;
                    if (null != vastPlaylist) {
                        final VastMediaFile vastMediaFile = vastPlaylist.getMediaFile(0);
                        if (vastMediaFile != null) {
                            ErrorReportBuilder builder = new ErrorReportBuilder();
                            builder.add("url", vastMediaFile.url).
                            add("bitrate", vastMediaFile.bitrate).
                            add("mime", TextUtils.isEmpty(vastMediaFile.mimeType) ? "na" : vastMediaFile.mimeType).
                            add("delivery", vastMediaFile.delivery);
                            readyErrorReport.addParams(builder);
                        }
                    }
                    readyErrorReport.send();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Sends one error report with the given key and value pairs added in order. Without an ad
     * request, nothing is sent and only a debug line is logged.
     */
    private void reportError(AdErrorType type, Object... params) {
        if (adRequest != null) {
            ErrorReport report = new ErrorReport(type, adRequest, adResponse);
            report.addParams(params);
            report.send();
            IAlog.debug("validation failed: firing error: (" + type + "), " + params);
        } else {
            IAlog.debug("Attempted to fire an error report, but no ad request.");
        }
    }
}
