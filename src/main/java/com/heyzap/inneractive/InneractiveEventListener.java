/*
 * Receives Inneractive view and video callbacks and turns them into mediation events. Impressions
 * and clicks are reported to the network adapter as "show" and "click", set on the shared AdResult
 * and sent to exchange tracking. Resize, expand and collapse update the flags and ask the
 * controller's current ad view to notify its size listener. The adapter and controller are held
 * weakly and checked for null on every use. impressionRecorded is set by
 * InneractiveAdController.show(), so an impression after that does not set showEvent again.
 */
package com.heyzap.inneractive;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.fyber.inneractive.sdk.util.o;
import com.heyzap.ads.result.AdResult;
import com.heyzap.ads.result.ShowSuccess;
import com.heyzap.internal.EventTracker;
import com.heyzap.mediation.AdOptions;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.options.ShowOptions;
import com.heyzap.sdk.ads.ExchangeAdResponseInneractive;
import com.heyzap.sdk.mediation.adapters.InneractiveAdapter;

import java.lang.ref.WeakReference;

public final class InneractiveEventListener implements InneractiveAdViewEventsListener,
		VideoContentListener {

	/**
	 * Always false, since the only constructor assigns false.
	 */
	private final boolean fullscreen;
	/**
	 * Weak, so this listener does not keep the adapter alive; events are dropped once it is gone.
	 */
	private final WeakReference<NetworkAdapter> listenerRef;
	/**
	 * Weak, so this listener does not keep the controller alive; size notices are skipped once it
	 * is gone.
	 */
	private final WeakReference<InneractiveAdController> controllerRef;
	private final EventTracker tracker;
	private final ExchangeAdResponseInneractive adResponse;
	private final AdOptions adOptions;
	private final ShowOptions showOptions;
	/**
	 * Set only by onCompleted.
	 */
	private boolean completed = false;
	private final AdResult callback;

	/* package */boolean impressionRecorded = false;
	/**
	 * True after an expand until the next collapse; an expand also sets resized through
	 * onAdResized.
	 */
	public boolean expanded = false;
	public boolean resized = false;

	private InneractiveEventListener(EventTracker tracker,
			NetworkAdapter listener, InneractiveAdController controller,
			AdResult callback, ExchangeAdResponseInneractive adResponse,
			ShowOptions showOptions, AdOptions adOptions) {
		this.tracker = tracker;
		this.controllerRef = new WeakReference<InneractiveAdController>(
				controller);
		this.listenerRef = new WeakReference<NetworkAdapter>(
				listener);
		this.callback = callback;
		this.fullscreen = false;
		this.adResponse = adResponse;
		this.showOptions = showOptions;
		this.adOptions = adOptions;
	}

	public InneractiveEventListener(EventTracker tracker, InneractiveAdapter listener,
			InneractiveAdController controller, AdResult callback,
			ExchangeAdResponseInneractive r, ShowOptions showOptions, AdOptions adOptions) {
		// The public constructor accepts only an InneractiveAdapter and widens it to
		// NetworkAdapter for the private one.
		this(tracker, (NetworkAdapter) listener,
		 controller, callback, r, showOptions, adOptions);
	}

	/// InneractiveAdViewEventsListener

	// Record an impression and send the tracking request
	@Override
	public void onAdImpression(final InneractiveAdSpot inneractiveAdSpot) {
		// The adapter hears about the impression before showEvent and tracking are updated.
		this.dispatchEvent("show");
		
		// When show() already set showEvent, it is not set again here.
		if(!impressionRecorded) {
			callback.showEvent.set(ShowSuccess.SUCCESS);
		}
		
		// Tracking is sent on every impression callback, with no guard against repeats.
		ExchangeTracking.trackImpression(this.tracker, this.adResponse, this.showOptions, this.adOptions);
	}

	// Ad was clicked
	@Override
	public void onAdClicked(final InneractiveAdSpot inneractiveAdSpot) {
		// Every click callback reports, sets clickEvent and tracks again.
		this.dispatchEvent("click");
		this.callback.clickEvent.set(true);
		ExchangeTracking.trackClick(this.tracker, this.adResponse, this.showOptions, this.adOptions);
	}

	// Expand, Resize, etc..
	@Override
	public void onAdExpanded(final InneractiveAdSpot inneractiveAdSpot) {
		// Same as resize
		this.onAdResized(inneractiveAdSpot);

		// Set after the resize handling, so an expand leaves both resized and expanded true.
		this.expanded = true;
	}

	// Expand, Resize, etc..
	@Override
	public void onAdResized(final InneractiveAdSpot inneractiveAdSpot) {
		this.resized = true;

		final InneractiveAdController inneractiveAdController = o
				.a(this.controllerRef);

		// Skips when the controller is gone or a full release has cleared its adView.
		if (inneractiveAdController != null
				&& inneractiveAdController.adView != null) {
			inneractiveAdController.adView.notifyContentSizeChanged();
		}
	}

	@Override
	public void onAdCollapsed(final InneractiveAdSpot inneractiveAdSpot) {
		// A collapse clears both flags, whichever of resize or expand set them.
		this.resized = false;
		this.expanded = false;

		final InneractiveAdController inneractiveAdController = o
				.a(this.controllerRef);

		// Same guard as in onAdResized.
		if (inneractiveAdController != null
				&& inneractiveAdController.adView != null) {
			inneractiveAdController.adView.notifyContentSizeChanged();
		}
	}

	@Override
	public void onAdEnteredErrorState(final InneractiveAdSpot arg0,
			final InneractiveUnitController.AdDisplayError arg1) {
	}

	@Override
	public void onAdWillCloseInternalBrowser(final InneractiveAdSpot arg0) {

	}

	@Override
	public void onAdWillOpenExternalApp(final InneractiveAdSpot arg0) {

	}

	/// InneractiveAdViewEventsListener

	/// VideoContentListener
	@Override
	public void onCompleted() {
		// The only video callback that changes state; player errors and progress are ignored.
		this.completed = true;
	}

	@Override
	public void onPlayerError() {

	}

	@Override
	public void onProgress(final int videoPlayTime, final int bytesLoaded) {

	}

	/// VideoContentListener

	private void dispatchEvent(final String event) {
		// When the adapter is gone the event is dropped without notice.
		final NetworkAdapter listener = o
				.a(this.listenerRef);

		if (listener != null) {
			listener.reportEvent(event);
		}
	}
}
