/*
 * Builds the overlay drawn over a playing video: a thin progress bar and a message label at the
 * bottom left, plus an optional skip button at the top right. The progress bar and message view
 * are public so BClosure can resize the bar and redraw the label as playback advances.
 * showSkipButton either enables skipping at once or runs a countdown that keeps the button
 * disabled and clears skipReady until it ends. Taps on the skip area and on the whole overlay are
 * forwarded to the ActionListener set through setOnActionListener, and each is dropped when no
 * listener is set.
 */
package com.heyzap.ads.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heyzap.ads.video.VideoAdModel;
import com.heyzap.internal.Logger;
import com.heyzap.internal.ProgressShape;
import com.heyzap.internal.StrokeShapeDrawable;
import com.heyzap.internal.Utils;

import java.text.SimpleDateFormat;

/**
 * The layout managing the control overlay, including labels and buttons - but
 * excluding the video playback functionality.
 * 
 */
public final class VideoControlView extends FrameLayout implements View.OnClickListener {
	
	/**
	 * An interface for handling notifications about the state of various
	 * control items.
	 * 
	 * 
	 */
	public static interface ActionListener {
		
		/**
		 * Called when the skip button has been tapped.
		 */
		public void onSkip();
		
		public void onDismiss();
		
		/**
		 * Called when the control view has been tapped.
		 */
		public void onTap();
	}

	/**
	 * Stays true unless a delayed skip countdown is running; the countdown sets it false and sets
	 * it back only if its layout is still the current skip layout.
	 */
	public boolean skipReady = true;
	/**
	 * Starts with zero width and a 4 dp height; BClosure sets its width from the playback ratio.
	 */
	public View progressBar;
	public TextView messageView;
	SimpleDateFormat dateFormat;
	RelativeLayout overlayLayout;
	public ActionListener actionListener;
	RelativeLayout container;
	private TextView skipText;
	private RelativeLayout skipLayout;
	TextView textView;

	public VideoControlView(Context cxt, VideoAdModel options) {
		super(cxt);
		setBackgroundColor(Color.TRANSPARENT);

		// Decides whether the message label takes part in the layout at all.
		Boolean showRegions = options.getVideoDisplayOptions().showProgressText;
		
		progressBar = new RelativeLayout(getContext());
		// The alpha byte is 0, so the bar's own background is fully transparent.
		progressBar.setBackgroundColor(0x00FFFFFF);
		// Width 0 keeps the bar invisible until BClosure sets a real width.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, Utils.dpToPx(this.getContext(), 4));
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		addView(progressBar, params);

		messageView = new TextView(getContext());
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.CENTER);
		// This padding is in raw pixels, not dp, and is applied only on non-tablets.
		if(!Utils.isTablet(getContext())) messageView.setPadding(15, 15, 15, 20);
		messageView.setTextSize(20);
		messageView.setShadowLayer(0.01f, -2, 2, Color.GRAY);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.BOTTOM | Gravity.LEFT;
		params2.leftMargin = Utils.dpToPx(getContext(), 12);
		params2.bottomMargin = Utils.dpToPx(getContext(), 5);
		// GONE takes the label out of the layout, but it is still added and can still be updated
		// by BClosure.
		if (!showRegions) messageView.setVisibility(View.GONE);
		addView(messageView, params2);

		// Without tapEnabled no click listener is registered, so onClick and onTap never fire for
		// the overlay itself.
		if (options.getVideoDisplayOptions().tapEnabled) {
			setOnClickListener(this);
		}
	}

	/**
	 * Each call builds a fresh skip layout, adds it and replaces the skipLayout and skipText
	 * fields. When initiallyActive is true the button starts disabled, shows the countdown
	 * template and enables itself after timeOffsetInMillis; otherwise it shows skippedText at once
	 * and leaves skipReady unchanged.
	 */
	public final void showSkipButton(Boolean initiallyActive, long timeOffsetInMillis, final String skipCountdownTemplate, final String skippedText) {
		// A disabled view does not dispatch clicks, so onSkip can only be reached once the
		// countdown has finished or when no countdown was started.
		OnClickListener ocl = new OnClickListener() {
			public void onClick(View v) {
				if(VideoControlView.this.actionListener != null) {
					VideoControlView.this.actionListener.onSkip();
				}
			}
		};
		
		skipLayout = new RelativeLayout(getContext());
		skipLayout.setBackgroundColor(Color.TRANSPARENT);
		skipLayout.setOnClickListener(ocl);

		LinearLayout linSkip = new LinearLayout(getContext());
		linSkip.setOrientation(LinearLayout.HORIZONTAL);
		linSkip.setBackgroundColor(Color.TRANSPARENT);
		linSkip.setGravity(Gravity.CENTER_VERTICAL);
		linSkip.setPadding(0, Utils.dpToPx(getContext(), 9), Utils.dpToPx(getContext(), 9), 0);

		skipText = new TextView(getContext());
		skipText.setTextSize(20);
		skipText.setTextColor(Color.WHITE);
		skipText.setGravity(Gravity.CENTER);
		skipText.setShadowLayer(0.01f, -2, 2, Color.GRAY);
		// Below API 11 this becomes 7 dp and is used as right padding on both the text and the
		// icon; on newer versions it stays 0.
		int skipIconPadding = 0;
		
		// Extra right padding below API level 11
		if (Utils.getSdkVersion() < 11) {
			skipIconPadding = Utils.dpToPx(getContext(), 7);
		}
		
		// The negative top padding of -2 dp nudges the text upward next to the icon.
		skipText.setPadding(Utils.dpToPx(getContext(), 7), Utils.dpToPx(getContext(), -2), skipIconPadding, 0);
		linSkip.addView(skipText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ImageView skipIcon = new ImageView(getContext());
		skipIcon.setImageResource(android.R.drawable.ic_media_next);
		if (Utils.getSdkVersion() < 11) {
			skipIcon.setPadding(0, 0, skipIconPadding, 0);
		}
		linSkip.addView(skipIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		skipLayout.addView(linSkip, skipParams);
		// A 200 by 150 dp touch area anchored to the top right, since FrameLayout's vertical
		// gravity defaults to top.
		FrameLayout.LayoutParams skipLayoutParams = new FrameLayout.LayoutParams(
				Utils.dpToPx(getContext(), 200), Utils.dpToPx(getContext(), 150));
		skipLayoutParams.gravity = Gravity.RIGHT;
		addView(skipLayout, skipLayoutParams);

		if (initiallyActive) {
			Logger.debug("VideoControlView - setting up delayed skip button: time until active: " + timeOffsetInMillis);
			skipLayout.setEnabled(false);
			skipReady = false;
			// Capturing the current instances keeps the timer updating the views it was created
			// for, even if a later call replaces the fields.
			final RelativeLayout timerSkipLayout = skipLayout;
			final TextView timerSkipText = skipText;
			// Ticks every 100 ms, so the label catches a change of second within a tenth of a
			// second.
			new CountDownTimer(timeOffsetInMillis, 100) {

				public void onTick(long millisUntilFinished) {
					// Rounds up, so 4,050 ms left shows 5 and 4,000 ms shows 4; "Skip in %i" with
					// 2,300 ms left becomes "Skip in 3". The %i token is replaced as plain text,
					// not through format().
					int seconds = (int) Math.ceil((double) millisUntilFinished / 1000);
					String output = skipCountdownTemplate.replace("%i", String.valueOf(seconds));
					
					SpannableString str = new SpannableString(output);
					str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), 0);
					timerSkipText.setText(str);
				}

				public void onFinish() {
					timerSkipLayout.setEnabled(true);
					// A stale timer whose layout has been replaced by a newer call leaves
					// skipReady to the newer button.
					if (timerSkipLayout == skipLayout) skipReady = true;
					SpannableString str = new SpannableString(skippedText);
					str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), 0);
					timerSkipText.setText(str);
					timerSkipText.setTextColor(0xffffffff);
				}
			}.start();
		} else {
			// No countdown here, so the button is clickable at once.
			skipLayout.setVisibility(View.VISIBLE);

			SpannableString str = new SpannableString(skippedText);
			str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), 0);
			skipText.setText(str);
		}
	}

	/**
	 * The eight radii are the x and y radii of the four corners, 5 px each (pixels, not dp); the
	 * shape is wrapped in a StrokeShapeDrawable with a 2 dp argument.
	 */
	final static ShapeDrawable createBackground(final Context cxt) {

		float r = 5;
		float[] outerR = new float[] { r, r, r, r, r, r, r, r };

		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable drawable = new StrokeShapeDrawable(rr, Utils.dpToPx(cxt, 2));

		return drawable;
	}

	/**
	 * Registered on this view only when tapEnabled was set in the constructor.
	 */
	@Override
	public final void onClick(final View v) {
		
		if (this.actionListener != null) {
			this.actionListener.onTap();
		}
	}

	/**
	 * Replaces any earlier listener; passing null turns every callback off, since each call site
	 * checks for null.
	 */
	public final void setOnActionListener(final ActionListener listener) {
		this.actionListener = listener;
	}

	// Background for the message view showing the given progress ratio
	static ShapeDrawable access$3000(float ratio, Context context) {
		// Converts 3 dp to pixels and passes the ratio straight to ProgressShape; BClosure calls
		// this on every update.
		return new ShapeDrawable(new ProgressShape(Utils.dpToPx(context, 3), ratio));
	}
}
