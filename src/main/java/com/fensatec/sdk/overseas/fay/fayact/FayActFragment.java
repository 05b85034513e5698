/*
 * Drives an order checkout screen: first-recharge rewards, a cumulative-recharge progress bar, a
 * payment-type list, an optional offer (discount) card and a confirm button. onViewCreated reads
 * the FNActOrderInfo argument and builds a FayActPresenter. initView then draws the screen from a
 * FayActViewConfig and sends every click back to the presenter. The presenter's selected offer id,
 * the mOffers array and the mOfferClearedByIneligiblePType flag form the shared offer state.
 * Payment-type changes, the offer dialog and initView each change that state and then call
 * syncOfferEntryUiWithPresenter to redraw the offer card and both price labels. After onDetach the
 * presenter and view references are null, and the helpers return early.
 */
package com.fensatec.sdk.overseas.fay.fayact;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.common.res.StringUtil;
import com.fensatec.common.widget.LoadingDialog;
import com.fensatec.event.EventManager;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.FayDeckActivity;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.sdk.overseas.fay.fayact.adapter.FirstRewardAdapter;
import com.fensatec.sdk.overseas.fay.fayact.adapter.OfferAdapter;
import com.fensatec.sdk.overseas.fay.fayact.adapter.OfferConstants;
import com.fensatec.sdk.overseas.fay.fayact.adapter.PTypeAdapter;
import com.fensatec.sdk.overseas.fay.fayact.widget.FayConfirmDialog;
import com.fensatec.sdk.overseas.fay.fayact.widget.OfferDialog;
import com.fensatec.sdk.overseas.fay.fayact.widget.TotalProgressView;
import com.fensatec.sdk.overseas.fay.fayweb.FayWebFragment;
import com.fensatec.sdk.overseas.utils.CurrencyUtil;
import com.fensatec.sdk.overseas.utils.TimeUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FayActFragment extends Fragment implements FayDeckContract.FayActView {

    private static final String TAG = "FayActFragment";
    /**
     * Colour of the amounts in the offer card's second line; the next constant colours the " | "
     * separator between them.
     */
    private static final int OFFER_SUBLINE_AMOUNT_COLOR = Color.parseColor("#E4A272");
    private static final int OFFER_SUBLINE_SEPARATOR_COLOR = Color.parseColor("#cad2e3");

    private View mLayout;
    private TextView mTvUsdPrice;
    private Button mBtnConfirm;
    private ConstraintLayout mClOffer;
    private ImageView mIvBtnOffer;
    private PTypeAdapter mPTypeAdapter;
    private FayDeckContract.FayActPresenter mPresenter;
    private FayDeckContract.FayActViewConfig mFayActViewConfig;
    private LoadingDialog loadingDialog;
    private Runnable showLoadingRunnable;
    /**
     * Replaced in initView by the adapter's first selection and returned unchanged by
     * getDefaultPType, so later selections do not alter it.
     */
    private int defaultPayType = 11;
    private FNActOrderInfo mActOrderInfo;
    /**
     * Set to an empty array in initView when the config has no offers; offer lookups, the dialog
     * and the discount math all read from it.
     */
    private JSONArray mOffers;
    private long mServerTime;
    /** {@code true} 表示因所选支付方式不支持优惠而清空了 offer，且尚未恢复 */
    private boolean mOfferClearedByIneligiblePType;
    /**
     * Built at the end of initView; if it is still null, showIabConfirmDialog calls
     * presenter.onFayClicked directly instead.
     */
    private FayConfirmDialog iabConfirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fn_overseas_fragment_fay_act, container, false);
        if (getActivity() != null){
            FNLog.i(TAG, "onCreateView >> getOnBackPressedDispatcher.addCallback");
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        FNLog.i(TAG, "handleOnBackPressed");
                        if (getActivity() == null){
                            return;
                        }
                        getActivity().onBackPressed();
                    }
                }
            );
        }
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FNLog.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Without arguments, or with an "orderInfo" value that is missing or not an
        // FNActOrderInfo, the host activity is finished and no presenter is created.
        if (getActivity() == null) return;
        if (getArguments() == null) {
            getActivity().finish();
            return;
        }
        Serializable obj = getArguments().getSerializable("orderInfo");
        if (!(obj instanceof FNActOrderInfo)) {
            getActivity().finish();
            return;
        }
        // The loading dialog is created before the presenter so that showLoading and hideLoading
        // have a dialog when the presenter starts.
        loadingDialog = new LoadingDialog(getContext());
        mPresenter = new FayActPresenter(this, (FNActOrderInfo) obj);
        mPresenter.onViewCreated();
    }

    @Override
    public void initView(FayDeckContract.FayActViewConfig viewActConfig) {
        // Reads views from mLayout, so it needs onCreateView to have run first; the order info it
        // keeps is later used for the progress amount and for every discount calculation.
        mActOrderInfo = viewActConfig.getActOrderInfo();
        mFayActViewConfig = viewActConfig;
        mTvUsdPrice = mLayout.findViewById(R.id.fay_act_tv_usd_price);
        mBtnConfirm = mLayout.findViewById(R.id.fay_act_btn_confirm);

        // 客服按钮
        ImageView ivCs = mLayout.findViewById(R.id.fay_act_iv_cs);
        ivCs.setVisibility(FNContext.hasCustomerService ? View.VISIBLE : View.GONE);
        ivCs.setOnClickListener(v -> {
            if (mPresenter != null) {
                mPresenter.onCustomerServiceClicked();
            }
        });

        // 关闭按钮
        mLayout.findViewById(R.id.fay_act_iv_close).setOnClickListener(v -> {
            if (getActivity() == null) return;
            getActivity().onBackPressed();
        });

        // Both dividers start hidden. totalDivider shows when either activity section is visible;
        // firstDivider shows only when both are.
        View firstDivider = mLayout.findViewById(R.id.fay_act_first_divider);
        View totalDivider = mLayout.findViewById(R.id.fay_act_total_divider);
        firstDivider.setVisibility(View.GONE);
        totalDivider.setVisibility(View.GONE);

        // 首充活动
        ConstraintLayout clFirstEvent = mLayout.findViewById(R.id.fay_act_cl_first_event);
        if (viewActConfig.getFirstList() != null && viewActConfig.getFirstList().length() != 0) {
            // hideView is true here, so a TTL that is zero, negative, or 30 days or longer hides
            // the time text instead of showing "ended".
            countdownRefreshView(mLayout.findViewById(R.id.fay_act_tv_first_event_time),
                    viewActConfig.getFirstPayTtl(), true);

            RecyclerView rvFirstList = mLayout.findViewById(R.id.fay_act_rv_first);
            FirstRewardAdapter firstRewardAdapter = new FirstRewardAdapter(viewActConfig.getFirstList());
            rvFirstList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            rvFirstList.setAdapter(firstRewardAdapter);
            clFirstEvent.setVisibility(View.VISIBLE);
            totalDivider.setVisibility(View.VISIBLE);
        } else {
            clFirstEvent.setVisibility(View.GONE);
        }

        // 累充活动
        TotalProgressView tpvTotal = null;
        ConstraintLayout clTotalEvent = mLayout.findViewById(R.id.fay_act_cl_total_event);
        if (viewActConfig.getActList() != null && viewActConfig.getActList().length() != 0) {
            if (clFirstEvent.getVisibility() == View.VISIBLE) {
                firstDivider.setVisibility(View.VISIBLE);
            }

            clTotalEvent.setVisibility(View.VISIBLE);
            countdownRefreshView(mLayout.findViewById(R.id.fay_act_tv_total_event_time),
                    viewActConfig.getActTtl(), true);
            // 总充进度条 view
            tpvTotal = mLayout.findViewById(R.id.fay_act_progress_view);
            // The bar receives this order's Amount added to the config's accumulated total, so it
            // shows progress with this payment counted.
            tpvTotal.setData(mActOrderInfo.Amount + viewActConfig.getTotalAmount(), viewActConfig.getActList());
            tpvTotal.scrollToIndex(tpvTotal.getFirstUnfinishedIndex());
            totalDivider.setVisibility(View.VISIBLE);
        } else {
            clTotalEvent.setVisibility(View.GONE);
        }

        // 总充文案
        TextView tivTotal = mLayout.findViewById(R.id.fay_act_tv_total_tips);
        tivTotal.setText(viewActConfig.getTotalText());
        tivTotal.setVisibility(!TextUtils.isEmpty(viewActConfig.getTotalText()) ? View.VISIBLE : View.GONE);

        // 支付方式
        RecyclerView rvPayTypeList = mLayout.findViewById(R.id.fay_act_rv_p_type);
        // Worked example, assuming dp2px maps 1dp to 3px on a 2400px screen. hStitch=276 and
        // hItem=222. The integer division (1200-276-111)/222 gives 3. Then (3+1+0.5)*222=999, plus
        // 276 gives a max height of 1275. The list therefore shows about 4.5 rows, and the half
        // row hints that it scrolls.
        if (clFirstEvent.getVisibility() != View.VISIBLE && clTotalEvent.getVisibility() != View.VISIBLE) {
            // 没有活动的时候，限制支付方式列表的最大高度
            int maxHeight;
            // 可视高度
            int screenHeight = rvPayTypeList.getResources().getDisplayMetrics().heightPixels;
            // 顶部 + 底部的高度
            int hStitch = DensityUtil.dp2px(rvPayTypeList.getContext(), 18 + 74);
            // 每个支付方式的高度
            int hItem = DensityUtil.dp2px(rvPayTypeList.getContext(), 74);
            // 按半屏高度估算可显示的支付方式条数
            maxHeight = (int) (hStitch
                    + (float) ((screenHeight / 2 - hStitch - hItem / 2) / hItem + 1 + 0.5) * hItem);

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rvPayTypeList.getLayoutParams();
            // matchConstraintMaxHeight only limits a view whose height is a match-constraint
            // dimension in the ConstraintLayout.
            lp.matchConstraintMaxHeight = maxHeight;
        }
        rvPayTypeList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter also receives the offers, so that it can tell whether the selected payment
        // type is eligible for offers.
        mPTypeAdapter = new PTypeAdapter(viewActConfig.getPayTypeList(), viewActConfig.getFirstPayExtra(), viewActConfig.getPerPayExtras(), viewActConfig.getOffers());
        mPTypeAdapter.setFirstRewardTagText(mActOrderInfo.getFirstRewardTagText())
                .setTotalActBonusTag(mActOrderInfo.getTotalActTagIcon(), mActOrderInfo.getTotalActTagText())
                .setBonusTitleText(mActOrderInfo.getBonusTitleText())
                .setBonusList(mActOrderInfo.getBonusList())
                .setFoldInfo(viewActConfig.isFold(), new View.OnClickListener() { // iab折叠提示
                    @Override
                    public void onClick(View v) {
                        if (mPresenter != null) {
                            mPresenter.onMoreClicked();
                        }
                        rvPayTypeList.smoothScrollToPosition(mPTypeAdapter.getItemCount() - 1);
                    }
                });
        // isOpen tells whether the newly chosen payment type allows offers; it drives clearing or
        // restoring the offer selection.
        mPTypeAdapter.setOnPTypeSelectedListener((payType, isOpen) -> syncOfferSelectionWithPayType(isOpen));
        mPTypeAdapter.setTotalProgressView(tpvTotal);
        rvPayTypeList.setAdapter(mPTypeAdapter);
        // Read after the adapter exists, because the adapter decides which payment type starts
        // selected.
        defaultPayType = mPTypeAdapter.getSelectedPayType(); // 更新默认支付方式

        EventManager.getInstance().onFayEvent("bonus_act_type_select", defaultPayType, FNOrderResult.getInstance().info);

        mOffers = viewActConfig.getOffers();
        if (mOffers == null) {
            mOffers = new JSONArray();
        }
        mServerTime = viewActConfig.getServerTime();
        // The offer card is wired only when at least one offer exists. Otherwise mClOffer and
        // mIvBtnOffer stay null, and syncOfferEntryUiWithPresenter updates only the price labels.
        if (mOffers.length() > 0) {
            mClOffer = mLayout.findViewById(R.id.fay_act_cl_offer);
            // An empty listener makes the card clickable, so taps on its background are consumed
            // rather than passed to views beneath it.
            mClOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    return;
                }
            });
            mClOffer.setVisibility(View.VISIBLE);
            // 适配优惠卡片高度
            rvPayTypeList.setPadding(0, 0, 0, DensityUtil.dp2px(rvPayTypeList.getContext(), 42));

            // One listener is shared by the two text lines, the icon and the button, so each of
            // them opens the presenter's offer flow.
            View.OnClickListener onClicked = v -> {
                if (mPresenter != null) {
                    mPresenter.onOfferClicked();
                }
            };
            mLayout.findViewById(R.id.fay_act_tv_offer).setOnClickListener(onClicked);
            mLayout.findViewById(R.id.fay_act_tv_offer2).setOnClickListener(onClicked);
            ImageView ivIcon = mLayout.findViewById(R.id.fay_act_iv_offer_icon);
            ivIcon.setOnClickListener(onClicked);
            ivIcon.setVisibility(View.VISIBLE);
            mIvBtnOffer = mLayout.findViewById(R.id.fay_act_btn_offer);
            mIvBtnOffer.setVisibility(View.VISIBLE);
            mIvBtnOffer.setOnClickListener(onClicked);
        }

        // Sets the first offer state. If the payment type is eligible, the first offer is
        // preselected when selectable. Otherwise the offer is cleared to 0 and flagged, so a later
        // switch to an eligible type restores the default. The flag is set only when a presenter
        // exists.
        if (isSelectedPayTypeOfferEligible()) {
            selectDefaultOfferIfSelectable();
            mOfferClearedByIneligiblePType = false;
        } else {
            if (mPresenter != null) {
                mPresenter.onOfferSelected(0);
                mOfferClearedByIneligiblePType = true;
            }
        }
        // Draws the offer card and prices once, matching the selection just made.
        syncOfferEntryUiWithPresenter();
        mBtnConfirm.setOnClickListener(v -> {
            if (mPresenter == null) return;
            long currentClickTime = System.currentTimeMillis();
            // The last click time is kept on the FayDeckManager singleton, so the 2-second window
            // also spans new fragment instances. Clicks at t and t+1500ms run only the first; a
            // click at t+2000ms goes through.
            if ((currentClickTime - FayDeckManager.getInstance().lastClickTime < 2000)){
                FNLog.w("onConfirmClicked clicked too fast");
                return;
            }
            FayDeckManager.getInstance().lastClickTime = currentClickTime;
            mPresenter.onConfirmClicked();
        });

        iabConfirmDialog = new FayConfirmDialog(mLayout.getContext(),
                mFayActViewConfig.getFoldConfirmText(),
                mFayActViewConfig.getFoldBtnYes(),
                mFayActViewConfig.getFoldBtnNo(),
                mFayActViewConfig.getFoldConfirmAmountTire(),
                () -> {
                    if (mPresenter == null) return false;
                    mPresenter.onFayClicked();
                    return true;
                });
    }

    @Override
    public void onDestroy() {
        FNLog.d(TAG, "onDestroy >>");
        // Cancels any pending or shown loading dialog and the pending confirm re-enable before the
        // presenter is told to destroy.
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
        // Nulling these makes late callbacks (dialog results, adapter listeners, posted runnables)
        // take their null-check early returns.
        super.onDetach();
        loadingDialog = null;
        mPresenter = null;
        mPTypeAdapter = null;
        mClOffer = null;
        mIvBtnOffer = null;
    }

    @Override
    public void blockConfirmPayTemporarily() {
        // The manager is told about the block even if the button is missing. Removing the earlier
        // runnable before posting restarts the full 3-second window on repeated calls.
        FayDeckManager.getInstance().blockConfirmPayAfterCheckout();
        if (mBtnConfirm == null) return;
        mBtnConfirm.setEnabled(false);
        mBtnConfirm.removeCallbacks(enableConfirmPayRunnable);
        mBtnConfirm.postDelayed(enableConfirmPayRunnable, 3000L);
    }

    private final Runnable enableConfirmPayRunnable = () -> {
        // isAdded guards a runnable that fires after the fragment has left its activity.
        if (isAdded() && mBtnConfirm != null) {
            mBtnConfirm.setEnabled(true);
        }
    };

    // 倒计时更新
    private void countdownRefreshView(TextView tv, long countdown, boolean hideView) {
        if (tv == null) return;
        if (countdown <= 0 || countdown >= 30 * 24 * 60 * 60) {
            if (hideView) {
                tv.setVisibility(View.GONE);
                return;
            }
            tv.setText(R.string.fn_overseas_fay_act_event_ended);
        } else {
            tv.setText(TimeUtil.formatCountdown(getActivity(), countdown));
            tv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        countdownRefreshView(tv, countdown - 1, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
        // Reached by both text branches; only the hideView branch returns before this.
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        // Recreated here because onDetach nulls it. Removing the earlier posted runnable keeps at
        // most one show pending.
        if (loadingDialog == null){
            loadingDialog = new LoadingDialog(getContext());
        }
        if (loadingDialog.isShowing()) return;
        mLayout.removeCallbacks(showLoadingRunnable);
        showLoadingRunnable = ()->loadingDialog.show();
        mLayout.post(showLoadingRunnable);
    }

    @Override
    public void hideLoading() {
        if (loadingDialog == null) return;
        // A pending show is cancelled before isShowing is checked, so hiding right after
        // showLoading stops the dialog from appearing at all.
        mLayout.removeCallbacks(showLoadingRunnable);
        if (!loadingDialog.isShowing()) return;
        // While attached, the dismiss is posted to run on the view's queue; once detached it runs
        // at once, since the view would not run posted work.
        if (mLayout.isAttachedToWindow()) {
            mLayout.post(()->loadingDialog.dismiss());
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onFaySuccess() {
        // Both results are passed to static FayDeckActivity helpers with the current activity and
        // the shared FNOrderResult.
        FayDeckActivity.onFaySuccess(getActivity(), FNOrderResult.getInstance());
    }

    @Override
    public void onFayFailed(int resultCode, String errorMsg) {
        FayDeckActivity.onFayFailed(getActivity(), resultCode, errorMsg);
    }

    @Override
    public void startWebView(int iPType, String webUrl) {
        // Replaces this screen with a FayWebFragment, passing the payment type as "p_type" and the
        // page as "web_url".
        Bundle args = new Bundle();
        args.putInt("p_type", iPType);
        args.putString("web_url", webUrl);
        FayWebFragment fragment = new FayWebFragment();
        fragment.setArguments(args);
        FayDeckActivity.replaceFragment(getActivity(), fragment);
    }

    @Override
    public void showOfferDialog() {
        if (getActivity() == null || mPresenter == null) return;
        // When the selected payment type does not allow offers, the selection is cleared and the
        // card redrawn instead of opening the dialog.
        if (!isSelectedPayTypeOfferEligible()) {
            mPresenter.onOfferSelected(0);
            syncOfferEntryUiWithPresenter();
            return;
        }
        JSONArray list = mOffers;
        if (list == null) {
            list = new JSONArray();
        }
        // The current offer id is passed so the dialog can mark it; picking an offer updates the
        // presenter and then redraws the card and prices.
        OfferDialog offerDialog = new OfferDialog(getActivity(), list, mServerTime, mActOrderInfo, mPresenter.getSelectedOfferId(), (offerId, offerInfo) -> {
            if (mPresenter != null) {
                mPresenter.onOfferSelected(offerId);
            }
            syncOfferEntryUiWithPresenter();
        });
        offerDialog.show();
    }

    /**
     * 按所选支付方式是否支持优惠同步 offer：不支持时清空；
     * 恢复支持时，若之前因此清空过且当前未选中，则重新选择默认档位。
     */
    private void syncOfferSelectionWithPayType(boolean isOpen) {
        FayDeckContract.FayActPresenter p = mPresenter;
        if (p == null) {
            return;
        }
        if (!isOpen) {
            // The OR keeps the flag true across several ineligible switches in a row. Example:
            // offer 5 is active and the user picks an ineligible type, so the flag becomes true
            // and the offer 0. Picking an eligible type then restores the default offer. With no
            // offer active, the flag stays false, so returning to an eligible type selects
            // nothing.
            mOfferClearedByIneligiblePType = mOfferClearedByIneligiblePType || (p.getSelectedOfferId() > 0);
            p.onOfferSelected(0);
            syncOfferEntryUiWithPresenter();
            return;
        }
        // A user choice made while the flag was set (id above 0) is kept; only an empty selection
        // is replaced with the default.
        if (mOfferClearedByIneligiblePType && p.getSelectedOfferId() <= 0) {
            selectDefaultOfferIfSelectable();
        }
        mOfferClearedByIneligiblePType = false;
        syncOfferEntryUiWithPresenter();
    }

    /** 选择默认 offer：第一档可选则选中，否则不使用优惠 */
    private void selectDefaultOfferIfSelectable() {
        if (mPresenter == null) {
            return;
        }
        // Only the first entry is considered. A missing "tag" becomes -1 before the OfferConstants
        // check, and a missing "offerId" becomes 0, meaning no offer.
        JSONObject first = (mOffers != null && mOffers.length() > 0) ? mOffers.optJSONObject(0) : null;
        int tag = first != null ? first.optInt("tag", -1) : -1;
        boolean isSelectable = first != null && OfferConstants.Tag.isSelectable(tag);
        mPresenter.onOfferSelected(isSelectable ? first.optInt("offerId") : 0);
    }

    private boolean isSelectedPayTypeOfferEligible() {
        // A null adapter counts as eligible; this covers calls before initView creates it and
        // after onDetach clears it.
        return mPTypeAdapter == null || mPTypeAdapter.isSelectedPayTypeOfferEligible();
    }

    /**
     * 按当前选中卡类刷新优惠按钮的显隐。
     */
    private void refreshBtnOfferVisibility() {
        if (mIvBtnOffer == null) {
            return;
        }
        boolean eligible = isSelectedPayTypeOfferEligible();
        // The button is hidden for ineligible payment types even when offers exist.
        mIvBtnOffer.setVisibility(eligible ? View.VISIBLE : View.GONE);
    }

    /**
     * 按 presenter 当前选中的 offer 同步优惠入口样式与底部价格。
     */
    private void syncOfferEntryUiWithPresenter() {
        // Even without a presenter, visibility and prices are refreshed; the prices then use a
        // zero discount.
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
                // An id that is not in mOffers gets the same "none available" look as an empty
                // selection.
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

    /** 按选中优惠刷新底部 USD 价格与确认按钮上的价格。 */
    private void refreshPayPriceLabels() {
        if (mFayActViewConfig == null || mActOrderInfo == null) {
            return;
        }
        if (mTvUsdPrice == null || mBtnConfirm == null) {
            return;
        }
        // AmountUsd and the discount are in cents, and the payable amount never drops below 1
        // cent. Example: 999 minus 300 gives 699, shown as $6.99; a discount of 1200 gives 1.
        long discountCents = computeSelectedOfferDiscountUsdCents();
        long payUsdCents = Math.max(1L, mActOrderInfo.AmountUsd - discountCents);
        boolean applied = discountCents > 0;

        // The USD line's visibility follows the config's usdPrice string, but its value is
        // computed from AmountUsd.
        if (TextUtils.isEmpty(mFayActViewConfig.getUsdPrice())) {
            mTvUsdPrice.setVisibility(View.GONE);
        } else {
            mTvUsdPrice.setVisibility(View.VISIBLE);
            mTvUsdPrice.setText(R.string.fn_overseas_fay_act_total);
            mTvUsdPrice.append("(" + "USD" + "): ");
            String usdPriceText = "$" + CurrencyUtil.formatAmount(payUsdCents / 100d);
            mTvUsdPrice.append(usdPriceText);
        }

        mBtnConfirm.setText(R.string.fn_overseas_fay_act_confirm);
        // Without a discount, the config's local price string is shown as is. With one, it is
        // recomputed from the rate: 699 cents at rate 150 gives 699*150/100 = 1048.5 in the local
        // currency.
        String localPriceText = applied
                ? CurrencyUtil.format(mFayActViewConfig.getLocalCurrencyCode(),
                        payUsdCents * mFayActViewConfig.getLocalCurrencyRate() / 100d)
                : mFayActViewConfig.getLocalPrice();
        mBtnConfirm.append(": " + localPriceText);
    }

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
        // Discount math, including any caps tied to the order, is handled by OfferAdapter; this
        // method only resolves the selected offer.
        return OfferAdapter.computeEffectiveDiscountCents(offer, mActOrderInfo);
    }

    private JSONObject findOfferJsonByOfferId(int offerId) {
        if (mOffers == null || offerId <= 0) {
            return null;
        }
        for (int i = 0; i < mOffers.length(); i++) {
            JSONObject offer = mOffers.optJSONObject(i);
            // Linear scan with the first match winning. Non-object entries are skipped, and a
            // missing "offerId" reads as 0, which can never equal the positive id searched for.
            if (offer != null && offer.optInt("offerId") == offerId) {
                return offer;
            }
        }
        return null;
    }

    private static void appendColored(SpannableStringBuilder ssb, String text, int color) {
        int start = ssb.length();
        ssb.append(text);
        // The span covers only the text just appended, and EXCLUSIVE_EXCLUSIVE keeps later appends
        // from taking on this colour.
        ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 优惠入口第二行：有优惠时显示优惠金额，否则显示原价；
     * 数字 {@link #OFFER_SUBLINE_AMOUNT_COLOR}、分隔符 {@link #OFFER_SUBLINE_SEPARATOR_COLOR}。
     */
    private CharSequence buildOfferEntrySubLineStyled() {
        if (mFayActViewConfig == null || mActOrderInfo == null) {
            return "";
        }
        // With a discount, the line shows the discount itself (USD, then local at the config rate)
        // rather than a price. The USD part appears only when the config has a usdPrice.
        long discountCents = computeSelectedOfferDiscountUsdCents();
        if (discountCents > 0) {
            double usdAmount = discountCents / 100d;
            String usd = CurrencyUtil.format("USD", usdAmount);
            String local = CurrencyUtil.format(
                    mFayActViewConfig.getLocalCurrencyCode(),
                    discountCents * mFayActViewConfig.getLocalCurrencyRate() / 100d);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(mFayActViewConfig.getUsdPrice())) {
                appendColored(ssb, usd, OFFER_SUBLINE_AMOUNT_COLOR);
                appendColored(ssb, " | ", OFFER_SUBLINE_SEPARATOR_COLOR);
                appendColored(ssb, local, OFFER_SUBLINE_AMOUNT_COLOR);
            } else {
                appendColored(ssb, local, OFFER_SUBLINE_AMOUNT_COLOR);
            }
            return ssb;
        }
        String localPrice = mFayActViewConfig.getLocalPrice();
        String usdPrice = mFayActViewConfig.getUsdPrice();
        // With no discount and no local price, the line is empty; the USD price alone is never
        // shown.
        if (TextUtils.isEmpty(localPrice)) {
            return "";
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(usdPrice)) {
            appendColored(ssb, usdPrice, OFFER_SUBLINE_AMOUNT_COLOR);
            appendColored(ssb, " | ", OFFER_SUBLINE_SEPARATOR_COLOR);
            appendColored(ssb, localPrice, OFFER_SUBLINE_AMOUNT_COLOR);
        } else {
            appendColored(ssb, localPrice, OFFER_SUBLINE_AMOUNT_COLOR);
        }
        return ssb;
    }

    private void applyOfferButtonNoneAvailableAppearance() {
        if (mClOffer != null) {
            mClOffer.setBackgroundResource(R.drawable.fn_overseas_fay_offer_bg2);
        }
        if (mIvBtnOffer != null) {
            mIvBtnOffer.setImageResource(R.drawable.fn_overseas_fay_offer_btn2);
        }
        if (mLayout == null) {
            return;
        }
        TextView tvMain = mLayout.findViewById(R.id.fay_act_tv_offer);
        TextView tvSub = mLayout.findViewById(R.id.fay_act_tv_offer2);
        // "Available" text needs both an eligible payment type and at least one offer with a
        // discount above zero for this order; the second line is hidden in either case.
        boolean hasAvailable = isSelectedPayTypeOfferEligible()
                && OfferAdapter.findMaxDiscountCents(mOffers, mActOrderInfo) > 0;
        if (tvMain != null) {
            tvMain.setText(hasAvailable
                    ? FayDeckManager.getInstance().getString(R.string.fn_overseas_fay_offer_entry_available)
                    : FayDeckManager.getInstance().getString(R.string.fn_overseas_fay_offer_none_available));
            tvMain.setVisibility(View.VISIBLE);
        }
        if (tvSub != null) {
            tvSub.setVisibility(View.GONE);
        }
    }

    private void applyOfferButtonOfferLineAppearance(JSONObject offerJson) {
        if (mClOffer != null) {
            mClOffer.setBackgroundResource(R.drawable.fn_overseas_fay_offer_bg);
        }
        if (mIvBtnOffer != null) {
            mIvBtnOffer.setImageResource(R.drawable.fn_overseas_fay_offer_btn);
        }
        // Returns early without a context because requireContext and getString below need the
        // fragment attached; the background and button images are set before this check.
        if (mLayout == null || getContext() == null) {
            return;
        }
        TextView tvMain = mLayout.findViewById(R.id.fay_act_tv_offer);
        TextView tvSub = mLayout.findViewById(R.id.fay_act_tv_offer2);
        if (tvMain != null) {
            String offerName = offerJson.optString("offerName", "").trim();
            if (TextUtils.isEmpty(offerName)) {
                // A blank or missing "offerName" falls back to text built from the offer's fields
                // by OfferAdapter.
                offerName = OfferAdapter.resolveMainLineFromOfferJson(requireContext(), offerJson);
            }
            // The prefix and name are set as rich text, so markup in the offer name is rendered.
            StringUtil.setRichText(tvMain,  getString(R.string.fn_overseas_fay_offer_entry_used_prefix) + offerName);
            tvMain.setVisibility(View.VISIBLE);
        }
        if (tvSub != null) {
            tvSub.setText(buildOfferEntrySubLineStyled());
            tvSub.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getSelectedPayType() {
        if (mPTypeAdapter != null) {
            return mPTypeAdapter.getSelectedPayType();
        }
        // Used before initView creates the adapter or after onDetach clears it.
        return FayDeckManager.getInstance().getIabPType();
    }

    @Override
    public void expandFoldedPayTypes(JSONArray extras) {
        if (mPTypeAdapter != null && extras != null) {
            // A null extras array is ignored, so the folded list stays as it was.
            mPTypeAdapter.updatePayTypeInfo(extras);
        }
    }

    @Override
    public void showIabConfirmDialog() {
        if (iabConfirmDialog != null) {
            iabConfirmDialog.show();
        } else {
            // Without a dialog, the confirmation step is skipped and the purchase flow starts
            // directly.
            if (mPresenter != null) mPresenter.onFayClicked();
        }
    }

    @Override
    public int getDefaultPType() {
        return defaultPayType;
    }
}
