/*
 * Wraps a centering FrameLayout bound to an Inneractive view unit controller and exposes it
 * through the AdView interface. The unit controller supplies the content height both for direct
 * queries and for size-change notices forwarded to the registered SizeListener. Release either
 * unbinds the container only or tears everything down, including the back-references of the
 * controller that still points to this view. After a full release the unit controller is null, so
 * height queries return 0, notices are dropped and further releases return false.
 */
package com.heyzap.inneractive;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.heyzap.ads.display.AdView;

public final class InneractiveAdView implements AdView {

	/**
	 * The ad view used to hold the content
	 */
	private final FrameLayout container;
	/**
	 * Cleared by a full release; every method that reads it checks for null first.
	 */
	private InneractiveAdViewUnitController unitController;
	private InneractiveAdController controller;

	/**
	 * A listener notified when the ad content size changes
	 */
	private AdView.SizeListener listener;

	/**
	 * Set by both partial and full release.
	 */
	public boolean destroyed = false;

	public InneractiveAdView(final Context context,
			final InneractiveAdViewUnitController unitController,
			final InneractiveAdController controller) {
		// AdFrameLayout forces exact measuring and centers its children.
		this.container = new AdFrameLayout(context);

		this.unitController = unitController;
		this.controller = controller;

		// Binding happens at construction, so the container shows ad content before it is attached
		// anywhere.
		unitController.bindView(this.container);
	}

	@Override
	public View getView() {
		return this.container;
	}

	@Override
	public int getContentHeight() {
		// Returns 0 once a full release has cleared the unit controller.
		if (this.unitController != null) {
			return this.unitController.getAdContentHeight();
		}

		return 0;
	}

	@Override
	public boolean release(boolean doAllCleanUp) {
		if (this.unitController != null) {
			// Only clears the controller if its adView is this view, so an older view cannot wipe
			// a controller that now shows a newer one.
			if (doAllCleanUp && (this.controller != null)
					&& (this.controller.adView == this)) {

				// This controller points to us - make it stop pointing to a dead
				// object
				final InneractiveAdController controller = this.controller;

				// Reads the controller's own unit controller, not this view's field.
				final InneractiveUnitController unitController = controller.unitController;

				if (unitController != null) {

					// Destroy the unit controller's ad spot
					final InneractiveAdSpot spot = unitController.getAdSpot();

					if (spot != null) {
						// The ad spot is destroyed before the unit controller is destroyed further
						// below.
						spot.destroy();
					}
				}

				// Other instances kept by the Client Controller
				controller.displayState = null;
				controller.unitController = null;
				controller.adResponse = null;
				controller.listener = null;
				// Dropping the owner reference cuts the controller off from the adapter.
				controller.ownerRef = null;
				controller.adView = null;
			}

			if (doAllCleanUp) {
				// A full release destroys the unit controller even when the controller branch
				// above was skipped.
				this.unitController.destroy();

				this.controller = null;
				this.unitController = null;
			} else {
				// Only unbind the container
				this.unitController.unbindView(this.container);
			}

			this.destroyed = true;
			return true;
		}

		return false;
	}

	@Override
	public void setSizeListener(AdView.SizeListener listener) {
		this.listener = listener;
	}

	@Override
	public int getContentWidth() {
		// FILL_PARENT means the content always takes the parent's full width.
		return ViewGroup.LayoutParams.FILL_PARENT;
	}

	@Override
	public boolean isReady() {
		// Reports ready unconditionally, even after release.
		return true;
	}

	/**
	 * Notify the listener about event (helps communicate between the
	 * InneractiveAdViewEventsListener and this view)
	 */
	public void notifyContentSizeChanged() {
		// Both must be present; after a full release the notice is dropped silently.
		if ((this.listener != null) && (this.unitController != null)) {
			this.listener.onSizeChanged(ViewGroup.LayoutParams.FILL_PARENT,
					this.unitController.getAdContentHeight());
		}
	}

	private static final class AdFrameLayout extends FrameLayout {

		public AdFrameLayout(final Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec,
				final int heightMeasureSpec) {

			final int width = MeasureSpec.getSize(widthMeasureSpec);
			final int height = MeasureSpec.getSize(heightMeasureSpec);

			// A positive height forces EXACTLY for both dimensions whatever the incoming mode, so
			// AT_MOST 250 becomes EXACTLY 250; a height of 0 falls back to the normal measure.
			if (height > 0) {
				// A height is given - measure exactly to the given size
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(width,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height,
								MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		@Override
		protected ViewGroup.LayoutParams generateLayoutParams(
				final ViewGroup.LayoutParams params) {
			// The cast holds because FrameLayout's conversion returns FrameLayout.LayoutParams;
			// every converted child is forced to center gravity.
			final FrameLayout.LayoutParams outParams = (FrameLayout.LayoutParams) super
					.generateLayoutParams(params);
			outParams.gravity = Gravity.CENTER;

			return outParams;
		}
	}
}
