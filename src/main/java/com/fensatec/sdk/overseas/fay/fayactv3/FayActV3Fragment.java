/*
 * Shows a bottom sheet for paying an activity order and acts as the view side of a presenter
 * contract. onViewCreated reads the order from the arguments and builds the presenter. initView
 * then binds a config object to the title, banner, pay-type list, offer row, confirm button and
 * fold-confirm dialog. The presenter holds the selected offer id; the fragment reads it back after
 * every change to redraw the offer row, the prices and the confirm label. Checkout opens in Custom
 * Tabs when possible, otherwise in an in-app web fragment. Click time and resume flags live in the
 * FayDeckManager singleton.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.widget.LoadingDialog;
import com.fensatec.common.widget.customtabs.CustomTabsOptions;
import com.fensatec.common.widget.customtabs.CustomTabsSupport;
import com.fensatec.event.EventManager;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.FayDeckActivity;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.sdk.overseas.fay.fayact.FayActPresenter;
import com.fensatec.sdk.overseas.fay.fayact.adapter.OfferConstants;
import com.fensatec.sdk.overseas.fay.fayweb.FayWebFragment;
import com.fensatec.sdk.overseas.utils.CurrencyUtil;
import com.fensatec.util.FNUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are only set in initView and cleared in onDetach, so nearly every method checks them
 * for null before use.
 */
public class FayActV3Fragment extends Fragment implements FayDeckContract.FayActView {
    private static final String TAG = "FayActV3Fragment";

    /**
     * Fraction of the display height the whole sheet may take; on a 2000 px tall screen
     * applySheetScrollCap caps the sheet at round(2000 * 0.85) = 1700 px.
     */
    private static final float SHEET_MAX_HEIGHT_RATIO = 0.85f;

    private View mLayout;
    private ConstraintLayout mClOffer;
    private ImageView mIvBtnOffer;
    private PTypeV3Adapter mPTypeAdapter;
    private FayDeckContract.FayActPresenter mPresenter;
    private FayConfirmV3Dialog iabConfirmDialog;
    private LoadingDialog loadingDialog;
    private FNActOrderInfo mActOrderInfo;
    /**
     * Kept so a show that is posted but has not yet run can be cancelled by a later showLoading or
     * hideLoading.
     */
    private Runnable showLoadingRunnable;
    /**
     * After initView this is never null, because a missing offers array is replaced with an empty
     * one; the adapter still receives the raw config value.
     */
    private JSONArray mOffers;
    private long mServerTime;
    private TextView mTvUsdPrice;
    private TextView mTvLocalPrice;
    private Button mBtnConfirm;
    private FayDeckContract.FayActViewConfig mFayActViewConfig;
    /**
     * Overwritten in initView with the adapter's first selection; getDefaultPType returns it and
     * does not follow later user changes.
     */
    private int defaultPayType = 11;
    /** Re-enables the confirm button after it was temporarily blocked. */
    private final Runnable enableConfirmPayRunnable = () -> {
        // The runnable runs 3000 ms after it is posted, when the fragment may already be detached,
        // hence the isAdded check; onDestroy also removes it.
        if (isAdded() && mBtnConfirm != null) {
            mBtnConfirm.setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fn_overseas_fragment_fay_v3_act, container, false);
        if (getActivity() != null) {
            FNLog.i(TAG, "onCreateView >> getOnBackPressedDispatcher.addCallback");
            // Registered against the view lifecycle owner, so the callback is dropped together
            // with the fragment's view.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    FNLog.i(TAG, "handleOnBackPressed");
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.onBackPressed();
                }
            });
        }
        return mLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        FNLog.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Without arguments, or with an orderInfo that is not an FNActOrderInfo, the activity is
        // closed and no presenter is built; later callbacks then see a null presenter.
        if (getArguments() == null) {
            activity.finish();
            return;
        }

        Object obj = getArguments().getSerializable("orderInfo");
        if (!(obj instanceof FNActOrderInfo)) {
            activity.finish();
            return;
        }
        loadingDialog = new LoadingDialog(getContext());
        mPresenter = new FayActPresenter(this, (FNActOrderInfo) obj);

        // initView reads mLayout, which onCreateView has already set by this point.
        mPresenter.onViewCreated();
    }

    @Override
    public void initView(FayDeckContract.FayActViewConfig config) {
        // mFayActViewConfig must be set before the first price refresh, because
        // refreshPayPriceLabels returns early while it is null.
        mActOrderInfo = config.getActOrderInfo();
        mFayActViewConfig = config;
        mTvUsdPrice = mLayout.findViewById(R.id.fay_v3_act_tv_usd_price);
        mTvLocalPrice = mLayout.findViewById(R.id.fay_v3_act_tv_local_price);
        mBtnConfirm = mLayout.findViewById(R.id.fay_v3_act_btn_confirm);
        ImageView iv = mLayout.findViewById(R.id.fay_v3_act_iv_product);

        TextView tvProduct = mLayout.findViewById(R.id.fay_v3_act_tv_product);
        tvProduct.setText(mActOrderInfo.Title);
        TextView tvTitle = mLayout.findViewById(R.id.fay_v3_act_tv_title);
        tvTitle.setText(requireContext().getString(R.string.fn_overseas_fay_v3_act_title));
        mLayout.findViewById(R.id.fay_v3_act_iv_close).setOnClickListener(v -> {
            Activity act = getActivity();
            if (act != null) {
                act.onBackPressed();
            }
        });

        Activity activity = getActivity();
        if (activity != null) {
            // The product image is the host application's launcher icon, not an image taken from
            // the order.
            iv.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        }

        // The banner shows only when both the first-pay and activity benefit lists are empty and
        // the banner link passes FNUtils.checkLink. For example, a first-pay list of length 2
        // hides it even with a valid link. When hidden, any Glide request is cleared and the view
        // is GONE, so applySheetScrollCap counts it as 0 px.
        boolean hasFirstPay = config.getFirstList() != null && config.getFirstList().length() > 0;
        boolean hasNewSource = config.getActList() != null && config.getActList().length() > 0;
        ImageView imgBanner = mLayout.findViewById(R.id.fay_v3_act_iv_banner);
        if (!hasFirstPay && !hasNewSource && FNUtils.checkLink(mActOrderInfo.getBanner())) {
            loadBannerWhenReady(imgBanner);
        } else {
            Glide.with(imgBanner).clear(imgBanner);
            imgBanner.setVisibility(View.GONE);
        }

        RecyclerView rvPTypeList = mLayout.findViewById(R.id.fay_v3_act_rv_p_type);
        rvPTypeList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mPTypeAdapter = new PTypeV3Adapter(
                config.getPayTypeList(),
                config.getFirstPayExtra(),
                config.getPerPayExtras(),
                config.getOffers()
        );
        mPTypeAdapter.setActBenefits(
                config.getFirstList(),
                config.getActList(),
                config.getTotalText(),
                config.getTotalAmount(),
                mActOrderInfo.Amount,
                config.getFirstPayTtl(),
                config.getActTtl()
        ).setBonusList(mActOrderInfo.getBonusList())
                .setExtraReward(mActOrderInfo.getExtraIcon(), mActOrderInfo.getExtraNum());
        // On each pay-type change the offer selection is reconciled with the new type's
        // eligibility first, then the scroll cap is recomputed for the changed sheet.
        mPTypeAdapter.setOnPTypeSelectedListener((pType, offerEligible) -> {
            syncOfferSelectionWithPayType(offerEligible);
            bindSheetScrollCap();
        });
        rvPTypeList.setAdapter(mPTypeAdapter);
        // The first selection is recorded as the default and reported once as a
        // bonus_act_type_select event.
        defaultPayType = mPTypeAdapter.getSelectedPayType();
        EventManager.getInstance().onFayEvent("bonus_act_type_select", defaultPayType, FNOrderResult.getInstance().info);

        mOffers = config.getOffers();
        if (mOffers == null) {
            mOffers = new JSONArray();
        }
        mServerTime = config.getServerTime();
        mClOffer = mLayout.findViewById(R.id.fay_v3_act_cl_offer);
        mIvBtnOffer = mLayout.findViewById(R.id.fay_v3_act_btn_offer);

        // With at least one offer, the whole row and its four child views share one listener, so a
        // tap anywhere on the row behaves the same. The listener ignores taps while the selected
        // pay type does not allow offers.
        if (mOffers.length() > 0) {
            mClOffer.setVisibility(View.VISIBLE);
            View.OnClickListener offersRowClick = v -> {
                if (!isSelectedPayTypeOfferEligible()) {
                    return;
                }
                if (mPresenter != null) {
                    mPresenter.onOfferClicked();
                }
            };
            mClOffer.setOnClickListener(offersRowClick);
            mLayout.findViewById(R.id.fay_v3_act_tv_offer).setOnClickListener(offersRowClick);
            mLayout.findViewById(R.id.fay_v3_act_tv_offer2).setOnClickListener(offersRowClick);
            mLayout.findViewById(R.id.fay_v3_act_iv_offer_icon).setOnClickListener(offersRowClick);
            mIvBtnOffer.setOnClickListener(offersRowClick);
        } else {
            mClOffer.setVisibility(View.GONE);
        }

        // The initial offer depends on eligibility. If eligible, the first offer is selected when
        // its tag is selectable. If not, the selection is forced to 0 and the flag is set, so a
        // later switch to an eligible type restores the default.
        if (isSelectedPayTypeOfferEligible()) {
            selectDefaultOfferIfSelectable();
            mOfferClearedByIneligiblePType = false;
        } else if (mPresenter != null) {
            mPresenter.onOfferSelected(0);
            mOfferClearedByIneligiblePType = true;
        }
        syncOfferEntryUiWithPresenter();

        // Taps are debounced through the shared FayDeckManager.lastClickTime. With a tap accepted
        // at t=10000, a tap at 11500 is ignored (1500 < 2000). An ignored tap does not move the
        // timestamp, so a tap at 12100 is accepted.
        mBtnConfirm.setOnClickListener(v -> {
            if (mPresenter == null) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - FayDeckManager.getInstance().lastClickTime < 2000L) {
                FNLog.w(TAG, "onConfirmClicked clicked too fast");
                return;
            }
            FayDeckManager.getInstance().lastClickTime = now;
            mPresenter.onConfirmClicked();
        });

        // The callback forwards to the presenter and returns true only when a presenter still
        // exists; after onDetach it returns false without acting.
        iabConfirmDialog = new FayConfirmV3Dialog(mLayout.getContext(),
                config.getFoldConfirmText(),
                config.getFoldBtnYes(),
                config.getFoldBtnNo(), config.getFoldConfirmAmountTire(),
                () -> {
                    if (mPresenter == null) {
                        return false;
                    }
                    mPresenter.onFayClicked();
                    return true;
                });

        // First cap computation; it runs again after pay-type changes and once the banner has been
        // laid out.
        bindSheetScrollCap();
    }

    private void loadBannerWhenReady(ImageView imgBanner) {
        // The banner stays GONE until Glide delivers the image, so a failed load leaves it hidden
        // and only logs the error. Returning false from both listener methods leaves Glide's
        // normal handling in place.
        FNLog.d(TAG, "loadBannerWhenReady >> url:" + mActOrderInfo.getBanner());
        imgBanner.setVisibility(View.GONE);

        // Glide is asked for a bitmap of the width the banner will occupy, with the height taken
        // directly from the view's layout params.
        int targetWidth = resolveBannerWidthPx(imgBanner);
        int targetHeight = imgBanner.getLayoutParams().height;
        Glide.with(imgBanner)
                .load(mActOrderInfo.getBanner())
                .override(targetWidth, targetHeight)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(
                            @Nullable GlideException e,
                            Object model,
                            Target<Drawable> target,
                            boolean isFirstResource
                    ) {
                        FNLog.w(TAG, "loadBannerWhenReady >> load_failed"
                                + " url:" + mActOrderInfo.getBanner()
                                + " err:" + (e == null ? "" : e.getMessage()));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource
                    ) {
                        // The image can arrive after the fragment is removed; the banner is then
                        // left hidden and the cap is not recomputed.
                        if (!isAdded()) {
                            return false;
                        }
                        showBannerAfterLayout(imgBanner);
                        return false;
                    }
                })
                .into(imgBanner);
    }

    /**
     * Width is the parent width minus the banner's left and right margins. The display width is
     * used when the parent is not yet measured. For example, parent 1080 with margins 16 + 16
     * gives 1048. The result is at least 1, even if the margins exceed the width.
     */
    private int resolveBannerWidthPx(ImageView imgBanner) {
        ViewGroup.LayoutParams lp = imgBanner.getLayoutParams();
        int horizontalMargin = 0;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            horizontalMargin = margins.leftMargin + margins.rightMargin;
        }
        int parentWidth = (imgBanner.getParent() instanceof View)
                ? ((View) imgBanner.getParent()).getWidth()
                : 0;
        if (parentWidth <= 0) {
            parentWidth = imgBanner.getResources().getDisplayMetrics().widthPixels;
        }
        return Math.max(1, parentWidth - horizontalMargin);
    }

    /**
     * Making the banner visible triggers a layout pass, and the cap must be recomputed with the
     * banner's real height. The listener is added before the visibility change so that this pass
     * is caught. When the observer is no longer alive, the banner is shown and the cap recomputed
     * at once.
     */
    private void showBannerAfterLayout(ImageView imgBanner) {
        ViewTreeObserver observer = imgBanner.getViewTreeObserver();
        if (!observer.isAlive()) {
            imgBanner.setVisibility(View.VISIBLE);
            bindSheetScrollCap();
            return;
        }
        // Recompute the scroll cap once the banner has been laid out.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The observer is fetched again because the one captured earlier may have died.
                // Removing the listener makes it fire for one layout pass only.
                ViewTreeObserver liveObserver = imgBanner.getViewTreeObserver();
                if (liveObserver.isAlive()) {
                    liveObserver.removeOnGlobalLayoutListener(this);
                }
                bindSheetScrollCap();
            }
        });
        imgBanner.setVisibility(View.VISIBLE);
    }

    // Keep the sheet within 85% of the screen while letting only the content area scroll.
    private void bindSheetScrollCap() {
        if (mLayout == null) {
            return;
        }
        View sheet = mLayout.findViewById(R.id.fay_v3_act_sheet);
        if (sheet == null) {
            return;
        }
        // Posting to the sheet runs the computation after pending layout. A second post to the
        // RecyclerView repeats it once the list has laid out its rows, and the later call
        // overwrites the earlier cap.
        sheet.post(() -> {
            applySheetScrollCap();
            RecyclerView rv = mLayout.findViewById(R.id.fay_v3_act_rv_p_type);
            if (rv != null) {
                rv.post(this::applySheetScrollCap);
            }
        });
    }

    /**
     * The scroll area's maximum height is 85% of the display height minus everything else on the
     * sheet: the sheet's vertical padding, each visible fixed section with its margins, and the
     * scroll view's own margins. For example, a 2000 px screen gives 1700; with 900 px of other
     * content the scroll area may be 800 px.
     */
    private void applySheetScrollCap() {
        if (mLayout == null) {
            return;
        }
        MaxHeightNestedScrollView scroll = mLayout.findViewById(R.id.fay_v3_act_scroll);
        View sheet = mLayout.findViewById(R.id.fay_v3_act_sheet);
        if (scroll == null || sheet == null) {
            return;
        }

        int screenHeight = mLayout.getResources().getDisplayMetrics().heightPixels;
        int maxSheetPx = Math.round(screenHeight * SHEET_MAX_HEIGHT_RATIO);

        int chromePx = sheet.getPaddingTop() + sheet.getPaddingBottom();
        chromePx += visibleHeightWithMargins(mLayout.findViewById(R.id.fay_v3_act_cl_title));
        chromePx += visibleHeightWithMargins(mLayout.findViewById(R.id.fay_v3_act_iv_banner));
        chromePx += visibleHeightWithMargins(mLayout.findViewById(R.id.fay_v3_act_cl_product));
        chromePx += visibleHeightWithMargins(mLayout.findViewById(R.id.fay_v3_act_cl_offer));
        chromePx += visibleHeightWithMargins(mLayout.findViewById(R.id.fay_v3_act_btn_confirm));
        ViewGroup.LayoutParams scrollLp = scroll.getLayoutParams();
        if (scrollLp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) scrollLp;
            chromePx += mlp.topMargin + mlp.bottomMargin;
        }

        // Clamped so that other content taller than the cap yields 0 instead of a negative height;
        // for example, 1700 - 1800 gives 0.
        int maxScrollPx = Math.max(0, maxSheetPx - chromePx);
        scroll.setMaxHeightPx(maxScrollPx);
        FNLog.d(TAG, "applySheetScrollCap >> max_sheet:" + maxSheetPx
                + " chrome:" + chromePx
                + " max_scroll:" + maxScrollPx);
    }

    /**
     * GONE views count as 0, while INVISIBLE views still count because they keep their space. The
     * height is the current laid-out height, so it is 0 before the first layout.
     */
    private static int visibleHeightWithMargins(View child) {
        if (child == null || child.getVisibility() == View.GONE) {
            return 0;
        }
        int margins = 0;
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
            margins = margin.topMargin + margin.bottomMargin;
        }
        return child.getHeight() + margins;
    }

    @Override
    public void onDestroy() {
        FNLog.d(TAG, "onDestroy >>");
        // Pending loading shows and the delayed re-enable are cancelled before the presenter is
        // told, so neither fires against a destroyed fragment.
        hideLoading();
        if (mBtnConfirm != null) {
            mBtnConfirm.removeCallbacks(enableConfirmPayRunnable);
        }
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // References are dropped here; afterwards isSelectedPayTypeOfferEligible reports true and
        // getSelectedPayType falls back to the manager.
        super.onDetach();
        loadingDialog = null;
        mPresenter = null;
        mPTypeAdapter = null;
        mClOffer = null;
        mIvBtnOffer = null;
    }

    @Override
    public void blockConfirmPayTemporarily() {
        // The confirm button is disabled for 3000 ms. Removing the pending runnable before posting
        // restarts the timer, so repeated calls extend the block instead of queuing several
        // re-enables.
        FayDeckManager.getInstance().blockConfirmPayAfterCheckout();
        if (mBtnConfirm == null) {
            return;
        }
        mBtnConfirm.setEnabled(false);
        mBtnConfirm.removeCallbacks(enableConfirmPayRunnable);
        mBtnConfirm.postDelayed(enableConfirmPayRunnable, 3000L);
    }

    @Override
    public void showLoading() {
        // The dialog is recreated if onDetach cleared it. The show is posted, and any earlier
        // pending show is removed first, so several calls in a row open the dialog only once. The
        // runnable captures the local dialog, so a later field reset does not affect it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        if (loadingDialog.isShowing()) {
            return;
        }
        LoadingDialog dialog = loadingDialog;
        mLayout.removeCallbacks(showLoadingRunnable);
        showLoadingRunnable = () -> dialog.show();
        mLayout.post(showLoadingRunnable);
    }

    @Override
    public void hideLoading() {
        if (loadingDialog == null) {
            return;
        }
        if (mLayout != null) {
            // A show that is posted but not yet run is cancelled here, so calling showLoading then
            // hideLoading before the post runs never displays the dialog.
            mLayout.removeCallbacks(showLoadingRunnable);
        }
        if (!loadingDialog.isShowing()) {
            return;
        }
        LoadingDialog dialog = loadingDialog;
        // When the layout is attached, the dismiss is posted to the UI queue. When detached, it is
        // called directly, because a post on a detached view waits until the view is attached
        // again.
        if (mLayout.isAttachedToWindow()) {
            mLayout.post(() -> dialog.dismiss());
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onFaySuccess() {
        FayDeckActivity.onFaySuccess(getActivity(), FNOrderResult.getInstance());
    }

    @Override
    public void onFayFailed(int code, String message) {
        FayDeckActivity.onFayFailed(getActivity(), code, message);
    }

    @Override
    public void startWebView(int payType, String url) {
        // Custom Tabs are tried first; the in-app web fragment, given the pay type and URL as
        // p_type and web_url, is the fallback.
        if (tryStartCustomTabs(url)) {
            return;
        }
        startInAppWebView(payType, url);
    }

    /**
     * Returns false when there is no activity, Custom Tabs are unsupported, or the launch fails.
     * Only after a successful launch are the manager's resume and Custom Tabs flags set and order
     * polling and task watching started. onResume then depends on those flags.
     */
    private boolean tryStartCustomTabs(String url) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (!CustomTabsSupport.isSupported(activity)) {
            FNLog.d(TAG, "tryStartCustomTabs >> unsupported");
            return false;
        }

        boolean launchOk = CustomTabsSupport.launch(
                activity,
                url,
                CustomTabsOptions.builder()
                        .urlBarHidingEnabled(true)
                        .build()
        );
        if (!launchOk) {
            FNLog.w(TAG, "tryStartCustomTabs >> launch_failed");
            return false;
        }

        FayDeckManager.getInstance().isListeningResume = true;
        FayDeckManager.getInstance().isCustomTabsCheckout = true;
        FayDeckManager.getInstance().startCheckoutOrderPoll();
        FayDeckManager.getInstance().startCustomTabsTaskWatch();
        FNLog.i(TAG, "tryStartCustomTabs >> launched session_ready:"
                + CustomTabsSupport.isSessionReady() + " url:" + url);
        return true;
    }

    private void startInAppWebView(int payType, String url) {
        Bundle args = new Bundle();
        args.putInt("p_type", payType);
        args.putString("web_url", url);
        FayWebFragment fragment = new FayWebFragment();
        fragment.setArguments(args);
        // The web fragment replaces this one inside FayDeckActivity.
        FayDeckActivity.replaceFragment(getActivity(), fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        FNLog.d(TAG, "onResume >> isListeningResume:" + FayDeckManager.getInstance().isListeningResume
                + " custom_tabs:" + FayDeckManager.getInstance().isCustomTabsCheckout
                + " showing:" + CustomTabsSupport.isShowing()
                + " tab_visible:" + CustomTabsSupport.isTabVisible());
        // Resumes are ignored unless a checkout set one of the manager flags. This method only
        // forwards to the manager and does not clear the flags itself.
        if (!FayDeckManager.getInstance().isListeningResume && !FayDeckManager.getInstance().isCustomTabsCheckout) {
            return;
        }
        FayDeckManager.getInstance().onCustomTabsHostResumed();
    }

    @Override
    public void showOfferDialog() {
        // Nothing happens without an activity, a presenter or offers. For an ineligible pay type
        // the selection is cleared instead of opening the dialog.
        if (getActivity() == null || mPresenter == null || mOffers == null || mOffers.length() == 0) {
            return;
        }
        if (!isSelectedPayTypeOfferEligible()) {
            mPresenter.onOfferSelected(0);
            syncOfferEntryUiWithPresenter();
            return;
        }
        // The dialog gets the current selection so it can mark it. Its callback stores the chosen
        // id and redraws the row even if the presenter is gone by then.
        new OfferV3Dialog(getActivity(), mOffers, mServerTime, mActOrderInfo, mPresenter.getSelectedOfferId(), (offerId, offerTag) -> {
            if (mPresenter != null) {
                mPresenter.onOfferSelected(offerId);
            }
            syncOfferEntryUiWithPresenter();
        }).show();
    }

    /**
     * Records that an offer was dropped only because the pay type did not allow offers. For
     * example, offer 5 is selected and the user switches to an ineligible type: the flag becomes
     * true and the id 0. Switching back to an eligible type restores the default offer and resets
     * the flag.
     */
    private boolean mOfferClearedByIneligiblePType;

    private void syncOfferSelectionWithPayType(boolean offerEligible) {
        if (mPresenter == null) {
            return;
        }
        if (!offerEligible) {
            // The flag is only raised when an offer was actually selected. Leaving an eligible
            // type with nothing selected does not cause an offer to be picked on return.
            mOfferClearedByIneligiblePType = mOfferClearedByIneligiblePType || mPresenter.getSelectedOfferId() > 0;
            mPresenter.onOfferSelected(0);
            syncOfferEntryUiWithPresenter();
            return;
        }
        // The default is restored only if nothing is selected, so a choice the user made is kept.
        if (mOfferClearedByIneligiblePType && mPresenter.getSelectedOfferId() <= 0) {
            selectDefaultOfferIfSelectable();
        }
        mOfferClearedByIneligiblePType = false;
        syncOfferEntryUiWithPresenter();
    }

    /**
     * Only the first offer is considered. A missing tag reads as -1, and a missing offerId as 0.
     * If that offer is not selectable, 0 is sent, meaning no offer.
     */
    private void selectDefaultOfferIfSelectable() {
        if (mPresenter == null) {
            return;
        }
        int defaultOfferId = 0;
        JSONObject firstOffer = (mOffers != null && mOffers.length() > 0) ? mOffers.optJSONObject(0) : null;
        int firstTag = firstOffer != null ? firstOffer.optInt("tag", -1) : -1;
        if (firstOffer != null && OfferConstants.Tag.isSelectable(firstTag)) {
            defaultOfferId = firstOffer.optInt("offerId");
        }
        mPresenter.onOfferSelected(defaultOfferId);
    }

    private boolean isSelectedPayTypeOfferEligible() {
        // A null adapter, before initView or after onDetach, counts as eligible.
        return mPTypeAdapter == null || mPTypeAdapter.isSelectedPayTypeOfferEligible();
    }

    private void refreshBtnOfferVisibility() {
        if (mIvBtnOffer == null) {
            return;
        }
        boolean show = isSelectedPayTypeOfferEligible();
        mIvBtnOffer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A selected id that no longer matches any entry in mOffers is drawn as if nothing were
     * selected. The price labels are refreshed in both branches.
     */
    private void syncOfferEntryUiWithPresenter() {
        if (mPresenter == null) {
            refreshBtnOfferVisibility();
            refreshPayPriceLabels();
            return;
        }
        refreshBtnOfferVisibility();
        if (mIvBtnOffer != null) {
            int offerId = mPresenter.getSelectedOfferId();
            if (offerId <= 0) {
                applyOfferButtonNoneAvailableAppearance();
            } else {
                JSONObject offer = findOfferJsonByOfferId(offerId);
                if (offer == null) {
                    applyOfferButtonNoneAvailableAppearance();
                } else {
                    applyOfferButtonOfferLineAppearance(offer);
                }
            }
        }
        refreshPayPriceLabels();
    }

    /**
     * The discount and AmountUsd are both in USD cents, and the amount paid is at least 1 cent.
     * For example, 999 - 200 = 799 at a rate of 80 gives 799 * 80 / 100 = 639.2 in local currency.
     * A 1500 discount on 999 gives 1. Without a discount the config's ready-made local price
     * string is used.
     */
    private void refreshPayPriceLabels() {
        if (mFayActViewConfig == null || mActOrderInfo == null || mBtnConfirm == null) {
            return;
        }
        bindOriginalProductPrice();
        long discountCents = computeSelectedOfferDiscountUsdCents();
        long payUsdCents = Math.max(1L, mActOrderInfo.AmountUsd - discountCents);
        String payLocalText = discountCents > 0
                ? CurrencyUtil.format(mFayActViewConfig.getLocalCurrencyCode(), payUsdCents * mFayActViewConfig.getLocalCurrencyRate() / 100d)
                : mFayActViewConfig.getLocalPrice();
        String payTypeName = mPTypeAdapter == null ? "" : mPTypeAdapter.getSelectedPayTypeName();
        // The price text reaches the button only when the selected pay type has no name; otherwise
        // the button shows the continue label with that name.
        if (!TextUtils.isEmpty(payTypeName)) {
            mBtnConfirm.setText(getString(R.string.fn_overseas_fay_v3_act_continue, payTypeName));
        } else {
            mBtnConfirm.setText(getString(R.string.fn_overseas_fay_act_confirm) + ": " + payLocalText);
        }
    }

    /**
     * Always shows the undiscounted prices. The USD line is hidden when the config has no USD
     * price.
     */
    private void bindOriginalProductPrice() {
        if (mTvLocalPrice != null) {
            mTvLocalPrice.setText(mFayActViewConfig.getLocalPrice());
        }
        if (mTvUsdPrice == null) {
            return;
        }
        String usd = mFayActViewConfig.getUsdPrice();
        if (TextUtils.isEmpty(usd)) {
            mTvUsdPrice.setVisibility(View.GONE);
            return;
        }
        mTvUsdPrice.setVisibility(View.VISIBLE);
        mTvUsdPrice.setText(usd);
    }

    /**
     * Returns 0 when there is no presenter, no selection, or no offer with that id; otherwise
     * OfferV3Adapter works out the discount for this order.
     */
    private long computeSelectedOfferDiscountUsdCents() {
        if (mPresenter == null) {
            return 0L;
        }
        int offerId = mPresenter.getSelectedOfferId();
        if (offerId <= 0) {
            return 0L;
        }
        JSONObject offer = findOfferJsonByOfferId(offerId);
        if (offer == null) {
            return 0L;
        }
        return OfferV3Adapter.computeEffectiveDiscountCents(offer, mActOrderInfo);
    }

    /**
     * Linear scan that returns the first match. Ids of 0 or below never match, so offers without
     * an offerId are unreachable here.
     */
    private JSONObject findOfferJsonByOfferId(int offerId) {
        if (mOffers == null || offerId <= 0) {
            return null;
        }
        for (int i = 0; i < mOffers.length(); i++) {
            JSONObject offer = mOffers.optJSONObject(i);
            if (offer != null && offer.optInt("offerId") == offerId) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Returns an empty string when there is no discount. With no USD price only the local amount
     * is formatted. Otherwise both are given: a 200 cent discount becomes 2.00 in USD and 200 *
     * rate / 100 in local currency.
     */
    private String buildAppliedOfferOffText() {
        if (mFayActViewConfig == null || mActOrderInfo == null) {
            return "";
        }
        long discountCents = computeSelectedOfferDiscountUsdCents();
        if (discountCents <= 0) {
            return "";
        }
        String offOriginalLocal = CurrencyUtil.format(
                mFayActViewConfig.getLocalCurrencyCode(),
                discountCents * mFayActViewConfig.getLocalCurrencyRate() / 100d);
        if (TextUtils.isEmpty(mFayActViewConfig.getUsdPrice())) {
            return getString(R.string.fn_overseas_fay_v3_act_offer_off_single, offOriginalLocal);
        }
        String offOriginalUsd = CurrencyUtil.format("USD", discountCents / 100d);
        return getString(R.string.fn_overseas_fay_v3_act_offer_off, offOriginalUsd, offOriginalLocal);
    }

    private void applyOfferButtonNoneAvailableAppearance() {
        if (mIvBtnOffer != null) {
            mIvBtnOffer.setImageResource(R.drawable.fn_overseas_fay_v3_offer_btn);
        }
        if (mLayout == null) {
            return;
        }
        TextView tvTitle = mLayout.findViewById(R.id.fay_v3_act_tv_offer);
        TextView tvOff = mLayout.findViewById(R.id.fay_v3_act_tv_offer2);
        if (tvTitle != null) {
            // For an ineligible pay type the row says offers are unavailable. Otherwise it says
            // whether any offer gives this order a positive discount. The second line is hidden
            // either way.
            if (!isSelectedPayTypeOfferEligible()) {
                tvTitle.setText(R.string.fn_overseas_fay_v3_act_offer_unavailable);
                tvTitle.setTextColor(Color.parseColor("#9AA3B5"));
            } else {
                boolean hasSelectableDiscount = OfferV3Adapter.findMaxDiscountCents(mOffers, mActOrderInfo) > 0;
                tvTitle.setText(hasSelectableDiscount
                        ? getString(R.string.fn_overseas_fay_v3_offer_entry_available)
                        : getString(R.string.fn_overseas_fay_v3_offer_none_available));
                tvTitle.setTextColor(Color.parseColor("#D3702D"));
            }
            tvTitle.setVisibility(View.VISIBLE);
        }
        if (tvOff != null) {
            tvOff.setVisibility(View.GONE);
        }
    }

    private void applyOfferButtonOfferLineAppearance(JSONObject offer) {
        if (mIvBtnOffer != null) {
            mIvBtnOffer.setImageResource(R.drawable.fn_overseas_fay_v3_offer_btn);
        }
        if (mLayout == null) {
            return;
        }
        FNLog.d(TAG, "applyOfferButtonOfferLineAppearance >> offerId:" + offer.optInt("offerId"));
        TextView tvTitle = mLayout.findViewById(R.id.fay_v3_act_tv_offer);
        TextView tvOff = mLayout.findViewById(R.id.fay_v3_act_tv_offer2);
        if (tvTitle != null) {
            // The first line shows the applied label; the second shows the discount text, or is
            // hidden when that text is empty.
            tvTitle.setText(R.string.fn_overseas_fay_v3_act_offer_applied);
            tvTitle.setTextColor(Color.parseColor("#D3702D"));
            tvTitle.setVisibility(View.VISIBLE);
        }
        if (tvOff != null) {
            String text = buildAppliedOfferOffText();
            if (TextUtils.isEmpty(text)) {
                tvOff.setVisibility(View.GONE);
            } else {
                SpannableString spannable = new SpannableString(text);
                // Only the first '/' gets its own colour span, one character wide; text without a
                // slash is left in a single colour.
                int slashIndex = text.indexOf('/');
                if (slashIndex >= 0) {
                    spannable.setSpan(
                            new ForegroundColorSpan(Color.parseColor("#888888")),
                            slashIndex,
                            slashIndex + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
                tvOff.setText(spannable);
                tvOff.setTextColor(Color.parseColor("#D3702D"));
                tvOff.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getSelectedPayType() {
        // After onDetach clears the adapter, the manager's IAB pay type is returned instead.
        if (mPTypeAdapter != null) {
            return mPTypeAdapter.getSelectedPayType();
        }
        return FayDeckManager.getInstance().getIabPType();
    }

    @Override
    public void showIabConfirmDialog() {
        // If initView never built the dialog, the request goes straight to the presenter without
        // asking.
        if (iabConfirmDialog != null) {
            iabConfirmDialog.show();
        } else if (mPresenter != null) {
            mPresenter.onFayClicked();
        }
    }

    @Override
    public void expandFoldedPayTypes(JSONArray more) {
    }

    @Override
    public int getDefaultPType() {
        // Holds the adapter's first selection from initView, or the field's initial 11 if initView
        // never ran.
        return defaultPayType;
    }
}
