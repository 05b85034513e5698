/*
 * Shows pay types from a JSON array in a RecyclerView, one row per entry, plus a trailing "more"
 * row when folded. Each row's extraLv indexes mPerBonusExtras to get its bonus percentage, which
 * drives the bonus area, the offer badge and offer eligibility. Selection is held in
 * selectedPosition and selectedPType. A tap updates both, reports the pay type to the event
 * manager, the optional TotalProgressView and the OnPTypeSelectedListener, then rebinds every row
 * so alpha, layout and dividers follow. The chained setters supply texts and icons that are read
 * at bind time, so a later change shows only after the rows are rebound.
 */
package com.fensatec.sdk.overseas.fay.fayact.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.event.EventManager;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo.FNBonusInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.sdk.overseas.fay.fayact.widget.TotalProgressView;
import com.fensatec.util.FNUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PTypeAdapter";
    /**
     * MORE marks the trailing fold row and SELECTED the chosen pay type; other rows use the
     * superclass default type 0.
     */
    private static final int VIEW_TYPE_MORE = 1;
    private static final int VIEW_TYPE_SELECTED = 2;
    /**
     * Percentage for the tag-1 first-bonus label; appended only when positive.
     */
    private final int mFirstBonusExtra;
    /**
     * Bonus percentages indexed by a row's extraLv; see getItemTotalPayExtra.
     */
    private final int[] mPerBonusExtras;
    /**
     * Fixed at construction: true when the offer array passed in has at least one entry. It
     * enables the offer badge in the second tip slot.
     */
    private final boolean mHasOffer;
    /**
     * Index of the chosen row; it starts at 0, so the first row counts as selected before any tap.
     */
    private int selectedPosition = 0;
    private JSONArray mPTypeInfo;

    private OnPTypeSelectedListener onPTypeSelectedListener;
    private TotalProgressView vTotalProgressView;
    /**
     * The "pm" value of the selected row. 0 means not yet resolved, which getSelectedPayType
     * treats as a cue to read it from the array.
     */
    private int selectedPType = 0;

    /**
     * 是否折叠，折叠的话单独展示更多条目
     */
    private boolean isIabFold;
    /**
     * Attached to the more row when its holder is created; supplied through setFoldInfo.
     */
    private View.OnClickListener moreClickListener;
    private String bonusTitleText;
    private String firstRewardTagText;
    private String totalActTagIcon;
    private String totalActTagText;
    private List<FNBonusInfo> bonusList;

    public PTypeAdapter(JSONArray pTypeInfo, int firstBonusExtra, int[] perBonusExtras, JSONArray mOfferInfoArray) {
        mPTypeInfo = pTypeInfo;
        mFirstBonusExtra = firstBonusExtra;
        mPerBonusExtras = perBonusExtras;
        mHasOffer = mOfferInfoArray != null && mOfferInfoArray.length() > 0;
    }

    @Override
    public int getItemCount() {
        // A null or empty array yields no rows at all, not even the more row. When folded, the
        // extra row follows the last pay type, so 3 pay types give 4 items.
        if (mPTypeInfo == null || mPTypeInfo.length() == 0) {
            return 0;
        }
        if (isIabFold) {
            // 添加更多项目
            return mPTypeInfo.length() + 1;
        }
        return mPTypeInfo.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Checked before the selection, so positions past the pay types always map to the more
        // row.
        if (isIabFold && position >= mPTypeInfo.length()) {
            return VIEW_TYPE_MORE;
        }
        // A selection change calls notifyDataSetChanged, so the old and new selected rows are
        // rebound and pick up the matching layout.
        if (position == selectedPosition) {
            return VIEW_TYPE_SELECTED;
        }
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_MORE) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fn_overseas_fay_item_p_type_more, parent, false);
            return new MoreViewHolder(itemView, moreClickListener);

        }
        if (viewType == VIEW_TYPE_SELECTED) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fn_overseas_fay_item_p_type_selected, parent, false);
            return new PViewHolder(itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fn_overseas_fay_item_p_type, parent, false);
        return new PViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The more row has nothing to bind; its click listener was set in MoreViewHolder.
        if (!(holder instanceof PViewHolder)) {
            return;
        }
        PViewHolder pHolder = (PViewHolder) holder;

        // Unselected rows are dimmed to 60% opacity.
        pHolder.itemView.setAlpha(position == selectedPosition ? 1f : 0.6f);
        JSONObject itemObj = mPTypeInfo.optJSONObject(position);
        int pmInfo = itemObj.optInt("pm");
        String logoUrl = itemObj.optString("icon");
        int extraLv = itemObj.optInt("extraLv", 0);
        JSONArray tagsInfo = itemObj.optJSONArray("tags");
        // The pay type is stored in the view's tag so the click listener can read it without
        // parsing the JSON again.
        pHolder.itemView.setTag(pmInfo);
        // Binding the selected row caches its pay type and pushes it to the progress view. This
        // keeps the view in sync on the first bind and after the data is replaced, before any tap
        // happens.
        if (vTotalProgressView != null && selectedPosition == pHolder.getBindingAdapterPosition()) {
            selectedPType = pmInfo;
            vTotalProgressView.notifyPTypeChanged(selectedPType);
        }
        // Without an accepted link the logo becomes transparent, so a recycled holder does not
        // keep the previous row's logo.
        if (FNUtils.checkLink(logoUrl)) {
            Glide.with(pHolder.ivLogo).load(logoUrl).into(pHolder.ivLogo);
        } else {
            pHolder.ivLogo.setImageResource(android.R.color.transparent);
        }
        int totalPayExtra = getItemTotalPayExtra(extraLv);
        FNLog.i(TAG, "extraLv:" + extraLv + " totalPayExtra:" + totalPayExtra);
        // Cancels any pending tag-3 icon load started for the row this holder showed before, so
        // that bitmap and its width change cannot land on the new row.
        clearTipLoad(pHolder.ivTip1);
        clearTipLoad(pHolder.ivTip2);
        // The first two entries of "tags" fill the two tip slots. A missing entry reads as -1 and
        // falls to the default branch, which shows nothing.
        if (tagsInfo != null) {
            matchTipText(1, pHolder.clTip1, pHolder.ivTip1, pHolder.tvTip1, tagsInfo.optInt(0, -1), totalPayExtra);
            matchTipText(2, pHolder.clTip2, pHolder.ivTip2, pHolder.tvTip2, tagsInfo.optInt(1, -1), totalPayExtra);
        } else {
            pHolder.clTip1.setVisibility(View.GONE);
            pHolder.ivTip1.setVisibility(View.GONE);
            pHolder.tvTip1.setVisibility(View.GONE);
            pHolder.clTip2.setVisibility(View.GONE);
            pHolder.ivTip2.setVisibility(View.GONE);
            pHolder.tvTip2.setVisibility(View.GONE);
        }
        // The bonus views are hidden first and shown only by the branches below, because recycled
        // holders keep their earlier visibility.
        pHolder.tvBonusTitle.setVisibility(View.GONE);
        pHolder.ivBonus1.setVisibility(View.GONE);
        pHolder.tvBonus1.setVisibility(View.GONE);
        pHolder.ivBonus2.setVisibility(View.GONE);
        pHolder.tvBonus2.setVisibility(View.GONE);
        // Rows without a positive extra show no bonus area at all.
        if (totalPayExtra > 0) {
            // The title size starts at 14 dip and drops to 12 once any bonus text or icon from the
            // list is shown.
            int titleTextSize = 14;
            // If either a bonus title or a bonus list is configured, that content replaces the
            // plain percentage, even when both end up showing nothing.
            if (bonusTitleText != null || bonusList != null) {
                // Only the first two list entries are shown, in slots 1 and 2; any further entries
                // are ignored.
                if (bonusList != null && !bonusList.isEmpty()) {
                    FNBonusInfo bonusInfo1 = null;
                    FNBonusInfo bonusInfo2 = null;
                    if (!bonusList.isEmpty()) {
                        bonusInfo1 = bonusList.get(0);
                    }
                    if (bonusList.size() >= 2) {
                        bonusInfo2 = bonusList.get(1);
                    }
                    if (bonusInfo1 != null) {
                        String firstBonusText = bonusInfo1.getBonusText();
                        String firstBonusIcon = bonusInfo1.getBonusIcon();
                        if (!TextUtils.isEmpty(firstBonusText)) {
                            pHolder.tvBonus1.setText(firstBonusText);
                            pHolder.tvBonus1.setVisibility(View.VISIBLE);
                            titleTextSize = 12;
                        }
                        if (FNUtils.checkLink(firstBonusIcon)) {
                            Glide.with(pHolder.ivBonus1).load(firstBonusIcon).into(pHolder.ivBonus1);
                            pHolder.ivBonus1.setVisibility(View.VISIBLE);
                            titleTextSize = 12;
                        }
                    }
                    if (bonusInfo2 != null) {
                        String secondBonusText = bonusInfo2.getBonusText();
                        String secondBonusIcon = bonusInfo2.getBonusIcon();
                        if (!TextUtils.isEmpty(secondBonusText)) {
                            pHolder.tvBonus2.setText(secondBonusText);
                            pHolder.tvBonus2.setVisibility(View.VISIBLE);
                            titleTextSize = 12;
                        }
                        if (FNUtils.checkLink(secondBonusIcon)) {
                            Glide.with(pHolder.ivBonus2).load(secondBonusIcon).into(pHolder.ivBonus2);
                            pHolder.ivBonus2.setVisibility(View.VISIBLE);
                            titleTextSize = 12;
                        }
                    }

                }

                // The title appears only when non-empty, so a configured list without a title
                // shows just its bonus items.
                if (!TextUtils.isEmpty(bonusTitleText)) {
                    pHolder.tvBonusTitle.setText(bonusTitleText);
                    pHolder.tvBonusTitle.setTextColor(Color.parseColor("#344669"));
                    pHolder.tvBonusTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
                    pHolder.tvBonusTitle.setVisibility(View.VISIBLE);
                }
            } else {
                // Default form is the extra as a percentage; for example, an extra of 10 gives
                // "+10%".
                String bonusText = "+" + totalPayExtra + "%";
                pHolder.tvBonusTitle.setText(bonusText);
                pHolder.tvBonusTitle.setTextColor(Color.parseColor("#EE6505"));
                pHolder.tvBonusTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
                pHolder.tvBonusTitle.setVisibility(View.VISIBLE);
            }
        }
        // The position is read from the holder at click time rather than captured from this bind,
        // so it stays correct after items move.
        pHolder.itemView.setOnClickListener(v -> {
            // Tapping the row that is already selected does nothing, so no duplicate event or
            // callback is sent.
            if (selectedPosition == pHolder.getBindingAdapterPosition()) {
                return;
            }
            selectedPosition = pHolder.getBindingAdapterPosition();
            // The tag set during binding holds the row's "pm" value.
            selectedPType = (int) v.getTag();
            EventManager.getInstance().onFayEvent("bonus_act_type_select", selectedPType, FNOrderResult.getInstance().info);
            if (vTotalProgressView != null) {
                vTotalProgressView.notifyPTypeChanged(selectedPType);
            }
            if (onPTypeSelectedListener != null) {
                // Eligibility is computed for the newly selected position before the listener is
                // told.
                boolean hasOneOffer = isOfferEligibleAtPosition(selectedPosition);
                onPTypeSelectedListener.onPTypeSelected(selectedPType, hasOneOffer);
            }
            // Full refresh, because every row must update its alpha, view type and divider, and
            // the old and new selected rows swap layouts.
            notifyDataSetChanged();
        });
        // The divider is hidden on the last item, on the row directly above the selected one and
        // on the selected row; with row 2 selected, rows 1 and 2 have none. When folded the last
        // item is the more row, so the last pay type keeps its divider.
        pHolder.vDivider.setVisibility(position == getItemCount() - 1 || position + 1 == selectedPosition || position == selectedPosition ? View.GONE : View.VISIBLE);
    }

    /**
     * 是否有额外奖励
     */
    public boolean hasBonusItem() {
        // Returns true as soon as any row's extraLv maps to a positive extra, using the same
        // lookup as binding.
        for (int i = 0; i < mPTypeInfo.length(); i++) {
            JSONObject itemJson = mPTypeInfo.optJSONObject(i);
            int extraLv = itemJson.optInt("extraLv", 0);
            int totalPayExtra = getItemTotalPayExtra(extraLv);
            if (totalPayExtra > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same check a tap uses to the current selection.
     */
    public boolean isSelectedPayTypeOfferEligible() {
        return isOfferEligibleAtPosition(selectedPosition);
    }

    /**
     * 判断指定位置的支付方式是否有Offer
     *
     * @param position 位置索引
     * @return 是否有Offer
     */
    private boolean isOfferEligibleAtPosition(int position) {
        // A missing array and any out-of-range position, including the more row's position, count
        // as not eligible.
        if (mPTypeInfo == null || position < 0 || position >= mPTypeInfo.length()) {
            return false;
        }
        JSONObject payInfo = mPTypeInfo.optJSONObject(position);
        if (payInfo == null) {
            return false;
        }
        // Eligibility here means only that extraLv maps to a positive bonus extra; the offer array
        // given to the constructor is not consulted.
        int extraLv = payInfo.optInt("extraLv", 0);
        int totalPayExtra = getItemTotalPayExtra(extraLv);
        return totalPayExtra > 0;
    }

    private int getItemTotalPayExtra(int extraLv) {
        // An extraLv at or past the array's end, or a missing array, gives 0, and so does a
        // non-positive entry. With extras {0, 5, 10}, extraLv 2 gives 10, while extraLv 0 and
        // extraLv 3 both give 0.
        if (mPerBonusExtras == null || mPerBonusExtras.length <= extraLv) {
            return 0;
        }
        int totalPayExtra = 0;
        totalPayExtra = mPerBonusExtras[extraLv];
        if (totalPayExtra > 0) {
            return totalPayExtra;
        }
        return 0;
    }

    private void clearTipLoad(ImageView ivTip) {
        // Only targets stored by the tag-3 branch are cleared, and the tag is reset so the same
        // target is not cleared twice.
        if (ivTip.getTag() instanceof CustomTarget) {
            Glide.with(ivTip).clear((CustomTarget<?>) ivTip.getTag());
            ivTip.setTag(null);
        }
    }

    private void matchTipText(int index, ConstraintLayout clTip, ImageView ivTip, TextView tvTip, int tag, int totalPayExtra) {
        // Every slot view starts hidden, and each branch below shows only what it fills.
        clTip.setVisibility(View.GONE);
        ivTip.setVisibility(View.GONE);
        tvTip.setVisibility(View.GONE);
        // When offers exist and the row has a positive extra, the second slot shows the offer
        // badge whatever its tag value is.
        if (index == 2 && mHasOffer && totalPayExtra > 0) {
            int vMargin = DensityUtil.dp2px(tvTip.getContext(), 1);
            int margin = DensityUtil.dp2px(tvTip.getContext(), 4);
            int iconSize = DensityUtil.dp2px(tvTip.getContext(), 28);
            int padding = DensityUtil.dp2px(tvTip.getContext(), 24);

            // The icon is forced to a 28dp square. The cast to ConstraintLayout.LayoutParams
            // requires the slot views to sit directly in a ConstraintLayout.
            ConstraintLayout.LayoutParams ivLayoutParams = (ConstraintLayout.LayoutParams) ivTip.getLayoutParams();
            ivLayoutParams.width = iconSize;
            ivLayoutParams.height = iconSize;
            ivTip.setLayoutParams(ivLayoutParams);
            ivTip.setImageResource(R.drawable.fn_overseas_fay_offer_icon);
            // Elevation 4 draws the icon above siblings with lower elevation, such as the text.
            ivTip.setElevation(4f);
            ivTip.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams tvLayoutParams = (ConstraintLayout.LayoutParams) tvTip.getLayoutParams();

            // Moves the text's start from the end of its anchor view to that view's start. The
            // 24dp start padding set below then leaves room for the badge at that edge.
            tvLayoutParams.startToStart = tvLayoutParams.startToEnd;
            tvLayoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            tvLayoutParams.topMargin = margin;
            tvLayoutParams.leftMargin = margin;
            tvLayoutParams.rightMargin = margin;

            tvTip.setLayoutParams(tvLayoutParams);
            tvTip.setPadding(padding, vMargin, margin, vMargin);
            tvTip.setText(FayDeckManager.getInstance().getString(R.string.fn_overseas_fay_offer_title));
            tvTip.setTextColor(Color.parseColor("#BA511B"));
            tvTip.setTypeface(null, Typeface.BOLD);
            tvTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tvTip.setBackgroundResource(R.drawable.fn_overseas_fay_ptype_item_tip_offer_bg);
            tvTip.setVisibility(View.VISIBLE);

            clTip.setVisibility(View.VISIBLE);
            // Returns early so the tag switch below cannot overwrite the badge.
            return;
        }
        switch (tag) {
            // Tag 1 shows the first-bonus label, with " +N%" appended when mFirstBonusExtra is
            // positive (20 gives " +20%"). A non-empty custom text replaces the whole label,
            // percentage included. A null custom text keeps the default, while an empty one leaves
            // the slot hidden.
            case 1:
                tvTip.setText(R.string.fn_overseas_fay_act_tag_first_bonus);
                if (firstRewardTagText == null || !firstRewardTagText.isEmpty()) {
                    if (mFirstBonusExtra > 0) {
                        tvTip.append(" +" + mFirstBonusExtra + "%");
                    }
                    if (!TextUtils.isEmpty(firstRewardTagText)) {
                        tvTip.setText(firstRewardTagText);
                    }
                    tvTip.setVisibility(View.VISIBLE);
                    clTip.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                tvTip.setText(R.string.fn_overseas_fay_act_tag_total_event);
                tvTip.setVisibility(View.VISIBLE);
                clTip.setVisibility(View.VISIBLE);
                break;
            // Tag 3 shows an optional remote icon and an optional custom text, each independently;
            // with neither, the slot stays hidden.
            case 3:
                if (FNUtils.checkLink(totalActTagIcon)) {
                    // The CustomTarget is kept in the icon's tag so clearTipLoad can cancel it
                    // when the holder is rebound.
                    ivTip.setTag(Glide.with(ivTip)
                            .asBitmap()
                            .load(totalActTagIcon)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    ConstraintLayout.LayoutParams ivLayoutParams = (ConstraintLayout.LayoutParams) ivTip.getLayoutParams();
                                    // Width follows the bitmap's aspect ratio at the fixed layout
                                    // height, then is clamped to the constraint's max and min
                                    // widths. A 40px height and a 100x50 bitmap give 80px; a max
                                    // of 60px would cut that to 60.
                                    int scaledWidth = (int) ((float) ivLayoutParams.height / resource.getHeight() * resource.getWidth());
                                    scaledWidth = Math.min(ivLayoutParams.matchConstraintMaxWidth, scaledWidth);
                                    scaledWidth = Math.max(ivLayoutParams.matchConstraintMinWidth, scaledWidth);
                                    ivLayoutParams.width = scaledWidth;
                                    ivTip.setLayoutParams(ivLayoutParams);
                                    ivTip.setImageBitmap(resource);
                                    // The text style changes only once the icon has loaded, so a
                                    // failed load leaves the text in its default style.
                                    tvTip.setTextColor(Color.parseColor("#687592"));
                                    tvTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            }));
                    ivTip.setVisibility(View.VISIBLE);
                    clTip.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(totalActTagText)) {
                    tvTip.setText(totalActTagText);
                    tvTip.setVisibility(View.VISIBLE);
                    clTip.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                tvTip.setText(R.string.fn_overseas_fay_act_tag_last_p_type);
                tvTip.setVisibility(View.VISIBLE);
                clTip.setVisibility(View.VISIBLE);
                break;
            // Unknown tags, including the -1 used for a missing entry, show nothing in this slot.
            default:
                tvTip.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 获取当前选中的支付类型
     *
     * @return 当前支付类型
     */
    public int getSelectedPayType() {
        // A type cached by binding or a tap takes priority; otherwise it is read from the selected
        // row's "pm".
        if (selectedPType > 0) {
            return selectedPType;
        }
        // Any failure, such as a position past the array's end, is printed and falls through to
        // the fallback below.
        try {
            selectedPType = mPTypeInfo.getJSONObject(selectedPosition).optInt("pm", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (selectedPType > 0) {
            return selectedPType;
        }
        // 如果选中的类型异常，为兼容启用iab支付方式
        return FayDeckManager.getInstance().getIabPType();
    }

    public void updatePayTypeInfo(JSONArray pTypeInfo) {
        // Replacing the data drops the fold, so the more row disappears. selectedPosition and the
        // cached selectedPType are left as they were.
        isIabFold = false;
        mPTypeInfo = pTypeInfo;
        notifyDataSetChanged();
    }

    /**
     * These setters return this so they can be chained. Their values are read during binding, so a
     * change shows only after the rows are rebound.
     */
    public PTypeAdapter setBonusList(List<FNBonusInfo> bonusList) {
        this.bonusList = bonusList;
        return this;
    }

    public PTypeAdapter setBonusTitleText(String bonusTitleText) {
        this.bonusTitleText = bonusTitleText;
        return this;
    }

    public PTypeAdapter setFirstRewardTagText(String firstRewardTagText) {
        this.firstRewardTagText = firstRewardTagText;
        return this;
    }

    /**
     * Does not refresh the list, so the more row appears only on the next full bind. The listener
     * reaches only more-row holders created after this call.
     */
    public void setFoldInfo(boolean isIabFold, View.OnClickListener moreClickListener) {
        this.isIabFold = isIabFold;
        this.moreClickListener = moreClickListener;
    }

    public void setOnPTypeSelectedListener(OnPTypeSelectedListener listener) {
        onPTypeSelectedListener = listener;
    }

    public PTypeAdapter setTotalActBonusTag(String iconUrl, String text) {
        totalActTagIcon = iconUrl;
        totalActTagText = text;
        return this;
    }

    /**
     * The view receives notifyPTypeChanged when the selected row binds and on each selection
     * change.
     */
    public void setTotalProgressView(TotalProgressView view) {
        vTotalProgressView = view;
    }

    public interface OnPTypeSelectedListener {
        /**
         * hasOneOffer is the eligibility of the newly selected row, as computed by
         * isOfferEligibleAtPosition.
         */
        void onPTypeSelected(int selectedPType, boolean hasOneOffer);
    }

    /**
     * Serves both the normal and the selected layout, which are looked up here by the same view
     * ids.
     */
    public static class PViewHolder extends RecyclerView.ViewHolder {

        ImageView ivLogo;
        ConstraintLayout clTip1;
        ImageView ivTip1;
        TextView tvTip1;
        ConstraintLayout clTip2;
        ImageView ivTip2;
        TextView tvTip2;
        TextView tvBonusTitle;
        ImageView ivBonus1;
        TextView tvBonus1;
        ImageView ivBonus2;
        TextView tvBonus2;
        View vDivider;

        public PViewHolder(@NonNull View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.fay_item_p_type_iv_logo);
            clTip1 = itemView.findViewById(R.id.fay_item_p_type_cl_tip1);
            ivTip1 = itemView.findViewById(R.id.fay_item_p_type_iv_tip1);
            tvTip1 = itemView.findViewById(R.id.fay_item_p_type_tv_tip1);
            clTip2 = itemView.findViewById(R.id.fay_item_p_type_cl_tip2);
            ivTip2 = itemView.findViewById(R.id.fay_item_p_type_iv_tip2);
            tvTip2 = itemView.findViewById(R.id.fay_item_p_type_tv_tip2);
            tvBonusTitle = itemView.findViewById(R.id.fay_item_p_type_tv_bonus_title);
            ivBonus1 = itemView.findViewById(R.id.fay_item_p_type_iv_bonus1);
            tvBonus1 = itemView.findViewById(R.id.fay_item_p_type_tv_bonus1);
            ivBonus2 = itemView.findViewById(R.id.fay_item_p_type_iv_bonus2);
            tvBonus2 = itemView.findViewById(R.id.fay_item_p_type_tv_bonus2);
            vDivider = itemView.findViewById(R.id.fay_item_p_type_v_divider);
        }
    }

    /**
     * Row shown when folded; a null listener leaves it without a click handler.
     */
    public static class MoreViewHolder extends RecyclerView.ViewHolder {

        public MoreViewHolder(@NonNull View itemView, View.OnClickListener listener) {
            super(itemView);

            if (listener == null) {
                return;
            }

            itemView.setOnClickListener(listener);
        }
    }
}
