/*
 * Keeps a video control view, optional message text, a progress ratio, an activity and display
 * metrics, and applies them when run. Running it sets the message text if one was given and swaps
 * the message background for a progress drawable built from the ratio. It then makes the message
 * view as wide as it is tall and widens the progress bar to that fraction of the screen width.
 */
package com.heyzap.ads.video;

import android.app.Activity;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

final class BClosure implements Runnable {

	final VideoControlView control;
	final SpannableString text;
	final float ratio;
	final Activity activity;
	final DisplayMetrics metrics;
	
	BClosure(final VideoControlView control, final SpannableString text, final float ratio, 
			final Activity activity, final DisplayMetrics metrics) {
		this.control = control;
		this.text = text;
		this.ratio = ratio;
		this.activity = activity;
		this.metrics = metrics;
	}
	
	@Override
	public final void run() {
		// A null text keeps whatever the message view already shows, but the background and bar
		// width are still updated.
		if(this.text != null) {
			this.control.messageView.setText(this.text);
		}

		this.control.messageView.setBackgroundDrawable(VideoControlView.access$3000(this.ratio, this.activity));
		// Copies the view's current height into its width, so the label becomes square.
		final int width = this.control.messageView.getHeight();
		this.control.messageView.setWidth(width);

		ViewGroup.LayoutParams params2 = this.control.progressBar.getLayoutParams();
		// Bar width is ratio times screen width, truncated; for example 0.25 on a 1080 px wide
		// screen gives 270 px.
		params2.width = (int) (this.ratio * this.metrics.widthPixels);
		this.control.progressBar.setLayoutParams(params2);
	}

}
