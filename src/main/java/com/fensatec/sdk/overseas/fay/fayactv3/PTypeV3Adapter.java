/*
 * Turns a JSON array of payment-method entries into selectable RecyclerView rows. Each row shows
 * an icon, a display name, an optional reward badge and, for rows that are not store billing, a
 * benefits block with a first-charge reward list, an activity progress view and per-second
 * countdowns. The selection lives in selectedPosition and selectedPType; a click updates both,
 * reports an event, tells the listener whether the new row is third-party, and rebinds every row.
 * The setters do not notify, so they should run before the rows bind. Each countdown is a Runnable
 * kept in its TextView's tag and reposted every second until the row is recycled.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.common.res.StringUtil;
import com.fensatec.event.EventManager;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.sdk.overseas.utils.TimeUtil;
import com.fensatec.util.FNUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * v3充值活动页 支付方式列表 通用适配器
 */
public class PTypeV3Adapter extends RecyclerView.Adapter<PTypeV3Adapter.V3Holder> {
    private static final String TAG = "PTypeV3Adapter";

    /**
     * Each element is expected to be an object with "pm", "icon" and "name"; a null array yields
     * zero rows.
     */
    private final JSONArray mPTypeInfo; // 支付方式列表
    private JSONArray mFirstList;  //首充档位奖励
    private JSONArray mActList;  //活动档位奖励
    private String mTotalText;  //累充赠送文案
    private long mTotalAmount;  //累充赠送金额
    private long mOrderAmount; //订单金额
    /**
     * Absolute deadlines on the elapsedRealtime clock, so wall-clock changes do not move them; 0
     * means no countdown.
     */
    private long mFirstPayDeadlineElapsed;
    private long mActDeadlineElapsed;

    private List<FNActOrderInfo.FNBonusInfo> bonusList;
    private String extraIcon;
    private String extraNum;
    /**
     * Row 0 is selected until the user clicks. A selectedPType of 0 means not yet resolved, and
     * getSelectedPayType fills it in lazily.
     */
    private int selectedPosition = 0;
    private int selectedPType = 0;
    private OnPTypeSelectedListener onPTypeSelectedListener;

    /**
     * Only the pay-type array is kept, by reference.
     */
    public PTypeV3Adapter(JSONArray payTypeArray, int bizType, int[] ptypePriceArray, JSONArray orderBonusArray) {
        this.mPTypeInfo = payTypeArray;
    }

    /**
     * Converts remaining seconds into elapsedRealtime deadlines. For example, with now = 100000 ms
     * and firstRemaining = 60, the deadline is 160000; a value of 0 or less stores 0 and hides
     * that countdown. Returns this for chaining but does not notify the adapter.
     */
    public PTypeV3Adapter setActBenefits(JSONArray firstArray, JSONArray actArray, String totalText, long totalAmount, long orderAmount, long firstRemaining, long actRemaining) {
        mFirstList = firstArray;
        mActList = actArray;
        mTotalText = totalText;
        mTotalAmount = totalAmount;
        mOrderAmount = orderAmount;
        long now = SystemClock.elapsedRealtime();
        mFirstPayDeadlineElapsed = firstRemaining > 0 ? now + firstRemaining * 1000L : 0L;
        mActDeadlineElapsed = actRemaining > 0 ? now + actRemaining * 1000L : 0L;
        return this;
    }

    @Override
    public int getItemCount() {
        return null == mPTypeInfo ? 0 : mPTypeInfo.length();
    }

    @NonNull
    @Override
    public V3Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fn_overseas_fay_v3_item_p_type, parent, false);
        return new V3Holder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull final V3Holder holder, int position) {
        // 末项底部留白 4dp，其余项间距 8dp
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // The last row gets a 4dp bottom margin and the others get 8dp. The margin is set before
        // the null check below, so it applies even to rows that bind nothing else.
        int bottomMargin = position == getItemCount() - 1 ? 4 : 8;
        mlp.bottomMargin = DensityUtil.dp2px(holder.itemView.getContext(), bottomMargin);
        holder.itemView.setLayoutParams(mlp);
        // optJSONObject returns null for a missing or non-object entry, and the rest of the
        // binding is skipped.
        JSONObject pTypeObj = mPTypeInfo.optJSONObject(position);
        if (null == pTypeObj) {
            return;
        }
        int ptype = pTypeObj.optInt("pm");
        String icon = pTypeObj.optString("icon");
        String name = pTypeObj.optString("name");
        boolean selected = position == selectedPosition;
        boolean hasFirst = mFirstList != null && mFirstList.length() > 0;
        boolean hasAct = mActList != null && mActList.length() > 0;

        // The tag carries the pm value to the click listener, which casts it back to int.
        holder.itemView.setTag(ptype);
        // 状态：选中/未选中
        holder.root.setBackgroundResource(selected
                ? R.drawable.fn_overseas_fay_v3_p_type_selected_bg
                : R.drawable.fn_overseas_fay_v3_p_type_unselected_bg);
        holder.ivCb.setImageResource(selected
                ? R.drawable.fn_overseas_fay_v3_cb_checked
                : R.drawable.fn_overseas_fay_v3_cb_uncheck);

        bindPayTypeIcon(holder, ptype, icon);
        String displayName = resolvePayTypeName(holder.itemView.getContext(), ptype, name);
        if (TextUtils.isEmpty(displayName)) {
            holder.tvName.setVisibility(View.GONE);
        } else {
            holder.tvName.setText(displayName);
            holder.tvName.setVisibility(View.VISIBLE);
        }

        bindRewardExtra(holder, ptype);
        boolean hasBenefits = hasFirst || hasAct;
        boolean isIapItem = isStoreIapPm(ptype);
        // getSelectedPayType may resolve and cache selectedPType as a side effect of binding.
        boolean selectedIsIap = isStoreIapPm(getSelectedPayType());
        // The benefits block appears only on third-party rows, and only when at least one benefit
        // list is non-empty.
        boolean showIncluded = !isIapItem && hasBenefits;
        // While store billing is selected, the unselected third-party rows warn instead of showing
        // the "included" text.
        boolean showWarn = !selected && showIncluded && selectedIsIap;
        holder.llBenefits.setVisibility(showIncluded ? View.VISIBLE : View.GONE);
        if (showIncluded) {
            // INVISIBLE, rather than GONE, keeps the hidden view's layout space while the other
            // one shows.
            holder.tvIncluded.setVisibility(showWarn ? View.INVISIBLE : View.VISIBLE);
            holder.llWarn.setVisibility(showWarn ? View.VISIBLE : View.INVISIBLE);
            bindBenefits(holder);
        }

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because the bound position can shift. Clicking
            // the row that is already selected does nothing.
            if (selectedPosition == holder.getBindingAdapterPosition()) return;
            selectedPosition = holder.getBindingAdapterPosition();
            selectedPType = (int) v.getTag();
            // 上报支付方式选择事件
            EventManager.getInstance().onFayEvent("bonus_act_type_select", selectedPType, FNOrderResult.getInstance().info);
            if (onPTypeSelectedListener != null) {
                // Selection fields are updated before the listener runs, so the listener sees the
                // new state in getSelectedPayType.
                onPTypeSelectedListener.onPTypeSelected(selectedPType, isOfferEligibleAtPosition(selectedPosition));
            }
            // A full rebind is needed because a change of selection alters every row's background,
            // checkbox and warning state.
            notifyDataSetChanged();
        });
    }

    /**
     * 左侧图标：pm 为 11 时加载下发的 icon；其它使用应用图标
     */
    private void bindPayTypeIcon(@NonNull V3Holder holder, int ptype, String icon) {
        // Only pm 11 rows get a 1dp inset around the logo.
        int iconPadding = ptype == 11 ? DensityUtil.dp2px(holder.itemView.getContext(), 1f) : 0;
        holder.ivLogo.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        if (ptype != 11) {
            // Clearing any pending Glide request stops an earlier load from overwriting the app
            // icon on a reused view.
            Glide.with(holder.ivLogo).clear(holder.ivLogo);
            Context ctx = holder.itemView.getContext();
            Drawable drawable = ctx.getApplicationInfo().loadIcon(ctx.getPackageManager());
            holder.ivLogo.setImageDrawable(drawable);
            return;
        }

        // For pm 11, a URL accepted by FNUtils.checkLink is loaded; otherwise the logo is blanked
        // to transparent.
        if (FNUtils.checkLink(icon)) {
            Glide.with(holder.ivLogo).load(icon).into(holder.ivLogo);
        } else {
            Glide.with(holder.ivLogo).clear(holder.ivLogo);
            holder.ivLogo.setImageResource(android.R.color.transparent);
        }
    }

    private void bindRewardExtra(@NonNull V3Holder holder, int ptype) {
        String icon = extraIcon;
        // When extraIcon fails checkLink, the icon of the first bonus entry is used instead, if
        // there is one.
        if (!FNUtils.checkLink(icon) && null != bonusList && !bonusList.isEmpty() && null != bonusList.get(0)) {
            icon = bonusList.get(0).getBonusIcon();
        }

        // 商店 IAP 不显示直充奖励
        if (!isStoreIapPm(ptype) && FNUtils.checkLink(icon)) {
            holder.flReward.setVisibility(View.VISIBLE);
            holder.ivExtra.setVisibility(View.VISIBLE);
            Glide.with(holder.ivReward).load(icon).into(holder.ivReward);

            if (TextUtils.isEmpty(extraNum)) {
                holder.tvRewardNum.setVisibility(View.GONE);
            } else {
                holder.tvRewardNum.setText(extraNum);
                holder.tvRewardNum.setVisibility(View.VISIBLE);
            }
        } else {
            // Clearing the Glide target and hiding the container keeps a recycled row from showing
            // a stale badge.
            Glide.with(holder.ivReward).clear(holder.ivReward);
            holder.tvRewardNum.setVisibility(View.GONE);
            holder.flReward.setVisibility(View.GONE);
        }
    }

    /**
     * Given in dp, because the span below is built with dip = true.
     */
    private static final int TOTAL_TIPS_AMOUNT_TEXT_DP = 9;

    private void bindBenefits(@NonNull V3Holder holder) {

        boolean hasFirst = mFirstList != null && mFirstList.length() > 0;
        holder.llFirst.setVisibility(hasFirst ? View.VISIBLE : View.GONE);
        if (hasFirst) {
            // firstRender is true, so an expired or out-of-range deadline hides the countdown's
            // container instead of showing the ended text.
            bindCountdown(holder.tvFirstTime, mFirstPayDeadlineElapsed, true);
            holder.firstRewardView.setData(mFirstList);
        }

        boolean hasAct = mActList != null && mActList.length() > 0;
        holder.llTotal.setVisibility(hasAct ? View.VISIBLE : View.GONE);
        // The divider shows only when both sections are visible.
        holder.vActDivider.setVisibility(hasFirst && hasAct ? View.VISIBLE : View.GONE);
        if (hasAct) {
            bindCountdown(holder.tvTotalTime, mActDeadlineElapsed, true);
            bindTotalTips(holder.tvTotalTips, mTotalText);
            // The progress value is the order amount plus the amount already accumulated; for
            // example, 500 + 1200 gives 1700.
            holder.progressView.setData(mOrderAmount + mTotalAmount, mActList);
            // Scrolls the progress view to the index it reports as its first unfinished one.
            holder.progressView.scrollToIndex(holder.progressView.getFirstUnfinishedIndex());
            holder.progressView.notifyPTypeChanged(getSelectedPayType());
        }
    }

    private void bindTotalTips(@NonNull TextView tv, String text) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setVisibility(View.VISIBLE);
        StringUtil.setRichText(tv, text);
        // Must run after setRichText, because it reads the spans that call left on the TextView.
        shrinkTotalTipsAmount(tv);
    }

    /**
     * Finds the second-smallest distinct start among the ForegroundColorSpans and sets every
     * character from there to the end at 9dp. For example, spans starting at 5, 0 and 12, in that
     * order: 5 sets start = 5; 0 moves end to 5 and start to 0; 12 is not below end, so end stays
     * 5. The size span therefore covers index 5 to the end.
     */
    private void shrinkTotalTipsAmount(@NonNull TextView tv) {
        CharSequence cs = tv.getText();
        if (!(cs instanceof Spanned) || cs.length() == 0) return;

        Spanned span = (Spanned) cs;
        // 取颜色 Span 中第二小的起始位置（金额段），从该处起缩小字号
        ForegroundColorSpan[] spans = span.getSpans(0, span.length(), ForegroundColorSpan.class);
        int start = Integer.MAX_VALUE;
        int end = Integer.MAX_VALUE;
        for (ForegroundColorSpan s : spans) {
            int st = span.getSpanStart(s);
            if (st < start) {
                end = start;
                start = st;
            } else if (st > start && st < end) {
                end = st;
            }
        }
        // Fewer than two distinct starts leaves end at Integer.MAX_VALUE, so nothing is changed; a
        // start at or past the text length is skipped too.
        if (end >= span.length()) return;

        // Copying into a SpannableString keeps the existing color spans and adds the size span on
        // top.
        SpannableString largerText = new SpannableString(cs);
        largerText.setSpan(new AbsoluteSizeSpan(TOTAL_TIPS_AMOUNT_TEXT_DP, true), end, largerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(largerText);
    }

    /**
     * Shows the remaining time and keeps it ticking. A result of 0 or less, or 30 days (2,592,000
     * s) or more, stops the ticker. It then hides the container on the first render, or shows the
     * ended text on a later tick.
     */
    private void bindCountdown(@Nullable TextView itemView, long deadlineElapsed, boolean firstRender) {
        if (itemView == null) return;
        // The parent is the container that gets shown or hidden; without a View parent, the
        // TextView itself is used.
        View container = itemView.getParent() instanceof View ? (View) itemView.getParent() : itemView;

        long sec = remainingSec(deadlineElapsed);
        if (sec <= 0 || sec >= 30 * 24 * 3600) {
            stopCountdown(itemView);
            if (firstRender) {
                container.setVisibility(View.GONE);
            } else {
                itemView.setText(R.string.fn_overseas_fay_act_event_ended);
                container.setVisibility(View.VISIBLE);
            }
            return;
        }

        itemView.setText(TimeUtil.formatCountdown(itemView.getContext(), sec));
        container.setVisibility(View.VISIBLE);

        // On the first render, a Runnable already in the tag means a ticker is running, so nothing
        // more is posted and ticks are not doubled. On each tick, the stored Runnable is posted
        // again for one second later.
        if (!firstRender || !(itemView.getTag() instanceof Runnable)) {
            Runnable r = itemView.getTag() instanceof Runnable
                    ? (Runnable) itemView.getTag()
                    : () -> {
                        // An exception inside a tick is logged and ends that ticker instead of
                        // propagating on the UI thread.
                        try {
                            bindCountdown(itemView, deadlineElapsed, false);
                        } catch (Throwable e) {
                            FNLog.e(TAG, "bindCountdown >> e:" + e);
                        }
                    };
            itemView.setTag(r);
            itemView.postDelayed(r, 1000);
        }
    }

    private static long remainingSec(long deadlineElapsed) {
        if (deadlineElapsed <= 0) return 0;
        // Integer division truncates, so 2500 ms left gives 2 s. A past deadline gives 0 through
        // Math.max.
        return Math.max(0, (deadlineElapsed - SystemClock.elapsedRealtime()) / 1000);
    }

    private static void stopCountdown(@Nullable TextView itemView) {
        if (itemView == null) return;
        Object tag = itemView.getTag();
        if (tag instanceof Runnable) itemView.removeCallbacks((Runnable) tag);
        // Clearing the tag lets the next bind create a fresh Runnable.
        itemView.setTag(null);
    }

    @Override
    public void onViewRecycled(@NonNull V3Holder holder) {
        // Stops both tickers so a recycled holder does not keep updating rows it no longer
        // represents.
        stopCountdown(holder.tvFirstTime);
        stopCountdown(holder.tvTotalTime);
        super.onViewRecycled(holder);
    }

    /**
     * Returns the cached pm when there is one; otherwise it reads pm from the selected row and
     * caches it. A null array or bad index is caught and logged, and a result of 0 falls back to
     * the IAB pType.
     */
    public int getSelectedPayType() {
        if (selectedPType > 0) {
            return selectedPType;
        }
        try {
            selectedPType = mPTypeInfo.getJSONObject(selectedPosition).optInt("pm", 0);
        } catch (Exception e) {
            FNLog.e(TAG, "getSelectedPayType >> e:" + e);
        }
        if (selectedPType > 0) {
            return selectedPType;
        }
        // 兜底：使用 IAP 主 pType
        return FayDeckManager.getInstance().getIabPType();
    }

    /** 当前选中支付方式是否为非商店 IAP（即第三方，见 {@link #isStoreIapPm}） */
    public boolean isSelectedPayTypeOfferEligible() {
        return isOfferEligibleAtPosition(selectedPosition);
    }

    /**
     * False for a null array, an out-of-range position or a non-object entry; otherwise true when
     * the row's pm is not store billing.
     */
    private boolean isOfferEligibleAtPosition(int position) {
        if (null == mPTypeInfo || position < 0 || position >= mPTypeInfo.length()) {
            return false;
        }
        JSONObject obj = mPTypeInfo.optJSONObject(position);
        if (obj == null) return false;
        return !isStoreIapPm(obj.optInt("pm"));
    }

    /** 商店 IAP：pm 为 11 或 FayDeckManager 配置的 IAB pType */
    private boolean isStoreIapPm(int pm) {
        // A missing pm (optInt gives 0) counts as not store billing, even when getIabPType also
        // returns 0.
        if (pm <= 0) return false;
        return pm == 11 || pm == FayDeckManager.getInstance().getIabPType();
    }

    public String getSelectedPayTypeName() {
        if (null == mPTypeInfo || selectedPosition < 0 || selectedPosition >= mPTypeInfo.length()) {
            return "";
        }
        JSONObject obj = mPTypeInfo.optJSONObject(selectedPosition);
        if (obj == null) {
            return "";
        }
        // The application context is used because no row view is available here.
        Context context = FNContext.getInstance().getApplicationContext();
        String name = obj.optString("name", "");
        return resolvePayTypeName(context, obj.optInt("pm"), name);
    }

    /**
     * 支付方式展示名称：优先 JSON 中的 name；为空时 Google Play 用资源文案，其它用应用名
     */
    private String resolvePayTypeName(Context context, int ptype, String name) {
        if (!TextUtils.isEmpty(name)) return name;
        if (ptype == 11) {
            return context.getString(R.string.fn_overseas_fay_v3_act_google_play);
        }
        // Falls back to the app label; a failure there is logged and gives an empty name, which
        // hides the name view.
        try {
            PackageManager pm = context.getPackageManager();
            CharSequence appLabel = context.getApplicationInfo().loadLabel(pm);
            return appLabel != null ? appLabel.toString() : "";
        } catch (Exception e) {
            FNLog.e(TAG, "resolvePayTypeName >> e:" + e);
        }
        return "";
    }

    /**
     * Read by bindRewardExtra as a fallback icon source. It does not notify, so rows already bound
     * keep their old badge until they rebind.
     */
    public PTypeV3Adapter setBonusList(List<FNActOrderInfo.FNBonusInfo> bonusList) {
        this.bonusList = bonusList;
        return this;
    }

    /**
     * Takes priority over the bonus list's icon when the URL passes checkLink; an empty num hides
     * the count text.
     */
    public PTypeV3Adapter setExtraReward(String icon, String num) {
        extraIcon = icon;
        extraNum = num;
        return this;
    }

    public void setOnPTypeSelectedListener(OnPTypeSelectedListener onPTypeSelectedListener) {
        this.onPTypeSelectedListener = onPTypeSelectedListener;
    }

    /**
     * Called only when the selected row actually changes, and before the adapter rebinds.
     */
    public interface OnPTypeSelectedListener {
        /**
         * @param newPTypeId 切换后的支付方式
         * @param offerEligible 是否为非商店 IAP 支付方式（第三方支付：true；store IAP：false）
         */
        void onPTypeSelected(int newPTypeId, boolean offerEligible);
    }

    /**
     * Caches every child lookup once per inflated item, so binding does no repeated findViewById
     * calls.
     */
    public static class V3Holder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView ivLogo;
        final TextView tvName;
        /** 直充奖励容器，用于控制直充奖励显隐 */
        final View flReward;
        final ImageView ivReward;
        final TextView tvRewardNum;
        final ImageView ivExtra;
        final ImageView ivCb;
        final LinearLayout llWarn;
        final LinearLayout llBenefits;
        final TextView tvIncluded;
        final LinearLayout llFirst;
        final LinearLayout llTotal;
        final View vActDivider;
        final TextView tvFirstTime;
        final TextView tvTotalTime;
        final TextView tvTotalTips;
        final FirstRewardV3View firstRewardView;
        final TotalProgressV3View progressView;

        V3Holder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.fay_v3_item_p_type_root);
            ivLogo = itemView.findViewById(R.id.fay_item_p_type_iv_logo);
            tvName = itemView.findViewById(R.id.fay_v3_item_p_type_tv_name);
            flReward = itemView.findViewById(R.id.fay_v3_item_p_type_fl_reward);
            ivReward = itemView.findViewById(R.id.fay_v3_item_p_type_iv_reward);
            tvRewardNum = itemView.findViewById(R.id.fay_v3_item_p_type_tv_reward_num);
            ivExtra = itemView.findViewById(R.id.fay_v3_item_p_type_iv_extra);
            ivCb = itemView.findViewById(R.id.fay_v3_item_p_type_iv_cb);
            llWarn = itemView.findViewById(R.id.fay_v3_item_p_type_ll_warn);
            llBenefits = itemView.findViewById(R.id.fay_v3_item_p_type_ll_benefits);
            tvIncluded = itemView.findViewById(R.id.fay_v3_item_p_type_tv_included);
            llFirst = itemView.findViewById(R.id.fay_v3_item_p_type_ll_first);
            llTotal = itemView.findViewById(R.id.fay_v3_item_p_type_ll_total);
            vActDivider = itemView.findViewById(R.id.fay_v3_item_p_type_v_act_divider);
            tvFirstTime = itemView.findViewById(R.id.fay_act_tv_first_event_time);
            tvTotalTime = itemView.findViewById(R.id.fay_act_tv_total_event_time);
            tvTotalTips = itemView.findViewById(R.id.fay_act_tv_total_tips);
            firstRewardView = itemView.findViewById(R.id.fay_act_rv_first);
            progressView = itemView.findViewById(R.id.fay_act_progress_view);
        }
    }
}
