package com.heyzap.inneractive;

import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.util.o;
import com.heyzap.ads.result.AdRequest;
import com.heyzap.ads.result.AdResult;
import com.heyzap.ads.result.ShowSuccess;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.AdOptions;
import com.heyzap.mediation.adapter.display.AdShowable;
import com.heyzap.mediation.options.ShowOptions;
import com.heyzap.sdk.ads.ExchangeAdResponseInneractive;
import com.heyzap.sdk.mediation.adapters.InneractiveAdapter;

import java.lang.ref.WeakReference;

/**
 * Holds one fetched Inneractive ad and shows it at most once. The owning adapter is held weakly so
 * this object does not keep it alive.
 */
public final class InneractiveAdController implements InneractiveFetcher.Listener, AdShowable {

	/**
	 * A weak reference to the owning adapter
	 */
	public WeakReference<InneractiveAdapter> ownerRef;

	AdShowable.ShowListenerEvent listener;

	/**
	 * The fetched Inneractive ad
	 */
	public com.fyber.inneractive.sdk.c.h.a adSpot;

	/**
	 * Inneractive unit controller
	 */
	public InneractiveUnitController unitController;

	public ExchangeAdResponseInneractive adResponse;

	/**
	 * The ad view used to hold the controller. This is instantiated only when
	 * the ad is shown.
	 */
	public InneractiveAdView adView;

	public InneractiveEventListener displayState;

	public ShowOptions showOptions;
	
	public AdResult callback;
	
	public boolean shown = false;

	/**
	 * The byte argument is ignored. showOptions stays null until display() is called.
	 */
	private InneractiveAdController(InneractiveAdapter mediationWrapper, byte flag) {
		this.ownerRef = new WeakReference<InneractiveAdapter>(mediationWrapper);
		this.showOptions = null;
		this.callback = new AdResult();
	}

	public InneractiveAdController(InneractiveAdapter mediationWrapper) {
		this(mediationWrapper, (byte) 0);
	}

	/**
	 * Shows the ad on the UI thread of the activity in the given show options.
	 * 
	 * @return The result notified about the outcome of the show.
	 */
	@Override
	public final AdResult display(final ShowOptions showOptions,
			final AdOptions adOptions, final AdRequest adRequest) {

		// Saved before posting, because show() reads the field rather than the argument.
		this.showOptions = showOptions;

		// State problem - the unit controller is not available
		if (this.unitController == null) {
			Log.d("test",
					"PPPPP: show was called when controller is null!");
			this.callback.showEvent.set(new ShowSuccess("Not yet ready to show", Constants.FetchFailureReason.UNKNOWN));
		} else {
			// Posted to the UI thread because show() creates views. The returned callback is
			// filled in later.
			showOptions.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					show();
				}
			});
		}

		return this.callback;
	}
	
	public final void show() {
		// Guards against a second show. A repeated call leaves the callback untouched.
		if (shown) return;
		
		if(this.showOptions != null && this.unitController != null) {
			ShowSuccess showSuccess = new ShowSuccess();

			this.adView = new InneractiveAdView(this.showOptions.activity,
					(InneractiveAdViewUnitController) unitController, this);
			showSuccess.adView = this.adView;

			final InneractiveAdSpot adSpot = this.unitController.getAdSpot();
			if (adSpot instanceof ExchangeAdSpot) {
				((ExchangeAdSpot) adSpot).controller = this;
			}
			
			if(displayState != null) {
				// Marks that success has already been reported here, so the impression callback
				// does not set it again.
				displayState.impressionRecorded = true;
			}
			
			this.callback.showEvent.set(showSuccess);
			// Throws NullPointerException if no adResponse was assigned.
			this.adResponse.dispose();
			shown = true;
		}
		else {
			// Reports failure through the same showEvent when display ran before the options or
			// controller were present.
			this.callback.showEvent.set(new ShowSuccess("Not yet ready to show", Constants.FetchFailureReason.UNKNOWN));
		}
	}

	@Override
	public final void setShowListener(final ShowListenerEvent listener) {

	}

	/**
	 * Called when the ad has been fetched; keeps it and notifies the owning
	 * adapter.
	 */
	@Override
	public final void onFetched(final com.fyber.inneractive.sdk.c.h.a adSpot) {

		final InneractiveAdapter mediationWrapper = o
				.a(this.ownerRef);
		if (mediationWrapper != null) {
			// The ad spot is kept only if the adapter is still reachable. Otherwise the fetch
			// result is dropped.
			this.adSpot = adSpot;
			mediationWrapper.onAdFetched(this.showOptions, this);
		}
	}
}
