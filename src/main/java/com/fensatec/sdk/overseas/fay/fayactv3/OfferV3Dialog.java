/*
 * Builds a bottom-sheet Dialog in code; OfferV3Adapter owns the rows and the selection, while the
 * tag handed to the listener is looked up in the raw offers array by findOfferTag. A one-second
 * timerTick refreshes visible countdowns from show until dismiss. Only the confirm button calls
 * the listener, after closing the dialog; back and outside touch close it without calling it.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offer (coupon) picker of the v3 pay sheet: a title, the offer list and a confirm button.
 * The countdowns of the visible rows are refreshed once a second while the dialog shows.
 */
public final class OfferV3Dialog {

    private static final String TAG = "OfferV3Dialog";

    private final Dialog dialog;
    private final OfferV3Adapter adapter;
    private final OfferV3RecyclerView recyclerView;

    /**
     * Reposts itself each second after refreshing, and ends when the dialog is no longer showing
     * or when the dismiss listener removes it; shown at 0 s and dismissed at 1.5 s, it refreshes
     * once, at 1 s.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            if (!dialog.isShowing()) {
                return;
            }
            adapter.refreshVisibleTimers(recyclerView);
            recyclerView.postDelayed(this, 1000L);
        }
    };

    public OfferV3Dialog(Activity activity, JSONArray offers, long serverTimeSec, FNActOrderInfo orderInfo,
                         int selectedOfferId, OnOfferSelectedListener listener) {
        int dp8 = DensityUtil.dp2px(activity, 8);
        int dp16 = DensityUtil.dp2px(activity, 16);

        // Bottom sheet: white card with rounded top corners
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp16, 0, dp16);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // Radii come in x/y pairs starting top-left and going clockwise, so the top two corners
        // get dp16 and the bottom two stay square.
        bg.setCornerRadii(new float[]{dp16, dp16, dp16, dp16, 0, 0, 0, 0});
        root.setBackground(bg);

        TextView title = new TextView(activity);
        title.setText(R.string.fn_overseas_fay_offer_title);
        title.setTextColor(0xFF344669);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The list fixes its own height (60 % of the screen)
        recyclerView = new OfferV3RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        adapter = new OfferV3Adapter(activity, offers, orderInfo, selectedOfferId, serverTimeSec);
        recyclerView.setAdapter(adapter);
        // When the adapter reports a preselected row, the list starts scrolled to it; NO_POSITION
        // leaves it at the top.
        int selected = adapter.getInitialSelectedPosition();
        if (selected != RecyclerView.NO_POSITION) {
            recyclerView.scrollToPosition(selected);
        }
        LinearLayout.LayoutParams rvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rvLp.topMargin = dp8;
        root.addView(recyclerView, rvLp);

        TextView confirm = new TextView(activity);
        confirm.setText(android.R.string.ok);
        confirm.setTextColor(Color.WHITE);
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        confirm.setTypeface(Typeface.DEFAULT_BOLD);
        confirm.setGravity(Gravity.CENTER);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFFF26A2D);
        btnBg.setCornerRadius(dp8);
        confirm.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(activity, 44));
        btnLp.setMargins(dp16, dp8, dp16, 0);
        root.addView(confirm, btnLp);

        dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog);
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(d -> {
            // Clearing any pending tick before posting keeps repeated shows to one chain.
            recyclerView.removeCallbacks(timerTick);
            recyclerView.postDelayed(timerTick, 1000L);
        });
        // Every way of closing, including cancel by back or outside touch, ends in dismiss and so
        // stops the timer.
        dialog.setOnDismissListener(d -> recyclerView.removeCallbacks(timerTick));
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent window background and bottom gravity make the rounded card sit full
            // width at the screen bottom.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }

        // Confirm hands over the selection (0 when nothing is selected) with its tag, and closes
        confirm.setOnClickListener(v -> {
            int offerId = adapter.getSelectedOfferId();
            // The offers array captured by the constructor is searched at click time; an id of 0
            // gives tag 0 without a scan.
            int offerTag = findOfferTag(offers, offerId);
            FNLog.d(TAG, "confirm >> offerId:" + offerId + " tag:" + offerTag);
            // The dialog is closed first, so the listener runs with this sheet already gone and
            // its timer removed.
            dismiss();
            if (listener != null) {
                listener.onOfferSelected(offerId, offerTag);
            }
        });
    }

    public void show() {
        // A second show() on a visible sheet does nothing.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The "tag" of the first offer with this id (see OfferConstants.Tag), 0 if none. */
    private static int findOfferTag(JSONArray offers, int offerId) {
        // A null array or an id of 0 or below returns 0 without looking at any offer.
        if (offers == null || offerId <= 0) {
            return 0;
        }
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            // Entries that are not objects are skipped, and an offer without offerId reads as 0,
            // which never matches the positive id here; with two offers of id 3 tagged 2 and 5,
            // the result is 2.
            if (offer != null && offer.optInt("offerId") == offerId) {
                // A missing or non-numeric tag also gives 0, so the listener then receives the
                // same tag as for no offer.
                return offer.optInt("tag", 0);
            }
        }
        return 0;
    }

    @FunctionalInterface
    public interface OnOfferSelectedListener {
        /**
         * @param offerId  selected offer id, 0 = no offer
         * @param offerTag tag of the selected offer, 0 = no offer
         */
        void onOfferSelected(int offerId, int offerTag);
    }
}
