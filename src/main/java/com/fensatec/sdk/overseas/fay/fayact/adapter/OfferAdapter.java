/*
 * Renders a list of discount offers parsed from a JSON array and tracks a single selected row.
 * Rows whose tag is 4 go into a collapsible section that follows a fold bar. The constructor turns
 * each usable JSON object into an immutable OfferRow, splits the rows into active and expired
 * lists, and picks the initial selection. After that, adapter positions are mapped back to rows
 * through rowAt, with the fold bar sitting right after the last active row. Binding fills each
 * card from its row and computes countdown texts from the current clock plus a per-row server
 * offset captured at parse time. Static helpers also work on raw offer JSON, turning timestamps
 * into Unix seconds and computing how many cents an offer takes off an order.
 */
package com.fensatec.sdk.overseas.fay.fayact.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.common.res.StringUtil;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 折扣列表 RecyclerView：有效列表与「失效折扣」（tag==4）折叠分组，失效行带 mask、不可选。
 *
 * <p>副行取接口 {@code desc}；tag==2 时其中的 {@code {duration}} 替换为按 {@code cutdown} 算出的剩余时间并着色。
 * 底部 {@code timeDesc} 在有 {@code validateTo} 时将 {@code {duration}} 替换为剩余时间（失效行为已过期时长）。</p>
 *
 * <p>时间格式：剩余 ≥ 24 小时仅用整日 {@code Nd}（{@code max(1, 天数)}），否则 {@code HH:MM:SS}。</p>
 */
public class OfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Two view types: ordinary offer cards, and the single fold bar that heads the expired
     * section; getItemViewType returns the fold type only at foldPosition().
     */
    private static final int VIEW_TYPE_OFFER = 0;
    private static final int VIEW_TYPE_FOLD = 1;

    private static final int COLOR_MAIN_TEXT = 0xFF344669;
    private static final int COLOR_SUB_TEXT = 0xFF7A859D;
    private static final int COLOR_TAG_LOCKED_FG = 0xFFCB692A;

    private static final int COLOR_TAG_EXPIRE_FG = 0xFFD44E56;

    private static final int COLOR_TAG_DISABLED_FG = 0xFF344669;

    private static final int COLOR_FACE_LV1 = 0xFF1A96FF;

    private static final int COLOR_FACE_LV2 = 0xFFCD8C0E;

    private static final int COLOR_FACE_LV3 = 0xFFB24BF4;

    private static final int COLOR_FOLD_FG_COLLAPSED = 0xFF7A859D;

    private static final int COLOR_FOLD_FG_EXPANDED = 0xFFE68C51;

    private static final int COLOR_VALIDITY_TEXT = 0xFF7A859D;

    /**
     * Once the face string reaches five characters, for example "12.34", bindOffer uses the
     * compact face size and the smaller currency top margin.
     */
    private static final float OFFER_FACE_TEXT_SIZE_DP_DEFAULT = 36f;
    private static final float OFFER_FACE_TEXT_SIZE_DP_COMPACT = 30f;
    private static final float OFFER_CURRENCY_MARGIN_TOP_DP_DEFAULT = 6f;
    private static final float OFFER_CURRENCY_MARGIN_TOP_DP_COMPACT = 4f;

    /** 失效折叠段是否展开 */
    private boolean expiredExpanded;

    /** 有效（非失效）行 */
    private final List<OfferRow> activeRows;

    /** 失效折扣折叠段行 */
    private final List<OfferRow> expiredRows;
    /** {@code -1}：无选中 */
    private int selectedPosition;

    /**
     * @param nowUnixSecondsOverride 若 {@code >0} 用作解析时的「当前 Unix 秒」；
     *                               {@code <=0} 用本机 {@link System#currentTimeMillis()}。
     */
    public OfferAdapter(Context context,
                        JSONArray productsJson,
                        FNActOrderInfo orderInfo,
                        int initialSelectOfferId,
                        long nowUnixSecondsOverride) {
        // Rows keep their JSON order inside each list. The initial selection is searched in the
        // active list only, and active rows always occupy adapter positions 0 to active size minus
        // one, so that index is also a valid adapter position.
        List<OfferRow> parsed = buildRows(context, productsJson, nowUnixSecondsOverride);
        List<OfferRow> act = new ArrayList<>();
        List<OfferRow> exp = new ArrayList<>();
        for (OfferRow r : parsed) {
            if (r.tag == 4) {
                exp.add(r);
            } else {
                act.add(r);
            }
        }
        this.activeRows = act;
        this.expiredRows = exp;
        this.selectedPosition = indexPreferredOrFirstSelectable(act, initialSelectOfferId);
    }

    /** 选中折扣的接口 {@code offerId}；无选中或不可选为 0 */
    public int getSelectedOfferId() {
        // -1 means nothing is selected; a row that is not selectable also yields 0, so callers see
        // 0 in both cases.
        if (selectedPosition == -1)
            return 0;
        OfferRow r = rowAt(selectedPosition);
        return r != null && r.isSelectable() ? r.offerId : 0;
    }

    /** 选中折扣的 {@code mainLine}；无选中为空 */
    public String getSelectedMainLine() {
        // Mirrors getSelectedOfferId, returning the empty string where that method returns 0.
        if (selectedPosition == -1)
            return "";
        OfferRow r = rowAt(selectedPosition);
        return r != null && r.isSelectable() ? r.mainLine : "";
    }

    /**
     * 与副行橙计相同规则，重绑当前已 attach 子项的倒计时。
     * 过期行（tag==4）不重绑底部 timeDesc。
     */
    public void refreshVisibleTimers(@NonNull RecyclerView recyclerView) {
        // Uses the device clock even when the constructor was given an override; each row's stored
        // server offset is added later to reach server time.
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof OfferHolder) {
                OfferHolder oh = (OfferHolder) holder;
                // Holders whose position is pending after a data change report NO_POSITION and are
                // skipped until their next bind.
                int pos = oh.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    continue;
                OfferRow row = rowAt(pos);
                if (row != null) {
                    bindSubTextWithTagPadding(oh, row, now);
                    // 失效行不刷新 timeDesc 倒计时
                    if (row.tag != 4) {
                        bindTimers(oh, row, now);
                    }
                }
            }
        }
    }

    private int foldPosition() {
        // The fold bar exists only when there are expired rows, and it sits at the index equal to
        // the active row count; with 3 active rows it is position 3.
        return expiredRows.isEmpty() ? RecyclerView.NO_POSITION : activeRows.size();
    }

    private boolean isFoldPosition(int position) {
        return position == foldPosition();
    }

    /** 有效列表普通行或展开后的失效行；折叠条处为 {@code null} */
    private OfferRow rowAt(int position) {
        // Positions below the active count are active rows, the fold position yields null, and
        // later positions index the expired list after subtracting the fold position and the bar
        // itself. With 3 active rows and 2 expanded expired rows, position 4 gives expired index 4
        // - 3 - 1 = 0.
        int actN = activeRows.size();
        if (position < 0)
            return null;
        if (position < actN)
            return activeRows.get(position);
        int fold = foldPosition();
        if (position == fold)
            return null;
        int ex = position - fold - 1;
        // With no expired rows, fold is -1 and ex equals the position; that fails this bound check
        // and yields null.
        if (ex < 0 || ex >= expiredRows.size())
            return null;
        return expiredRows.get(ex);
    }

    private void toggleExpiredSection() {
        // Flipping the flag changes getItemCount by the number of expired rows, so a full refresh
        // is issued. Active positions and selectedPosition are unaffected because the expanded
        // rows are added after the bar.
        expiredExpanded = !expiredExpanded;
        notifyDataSetChanged();
    }

    private void bindFold(@NonNull FoldHolder holder) {
        if (expiredExpanded) {
            holder.text.setText(FayDeckManager.getInstance().getString(R.string.fn_overseas_fay_offer_fold_hide));
            holder.text.setTextColor(COLOR_FOLD_FG_EXPANDED);
            holder.text.setBackgroundResource(R.drawable.fn_overseas_fay_offer_fold_bg_expanded);
            holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fn_overseas_fay_offer_up, 0);
        } else {
            holder.text.setText(FayDeckManager.getInstance().getString(R.string.fn_overseas_fay_offer_fold_view));
            holder.text.setTextColor(COLOR_FOLD_FG_COLLAPSED);
            holder.text.setBackgroundResource(R.drawable.fn_overseas_fay_offer_fold_bg_collapsed);
            holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fn_overseas_fay_offer_down, 0);
        }
        // The listener is set on every bind, so a recycled fold holder always toggles the
        // adapter's current state.
        holder.itemView.setOnClickListener(v -> toggleExpiredSection());
    }

    @Override
    public int getItemCount() {
        // The count is the active rows, plus one for the bar when any expired rows exist, plus the
        // expired rows only when expanded. For example, 3 active and 2 expired rows give 4
        // collapsed and 6 expanded.
        int count = activeRows.size();
        if (expiredRows.isEmpty()) {
            return count;
        }
        // 折叠条
        count++;
        return expiredExpanded ? count + expiredRows.size() : count;
    }

    @Override
    public int getItemViewType(int position) {
        return isFoldPosition(position) ? VIEW_TYPE_FOLD : VIEW_TYPE_OFFER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_FOLD) {
            return new FoldHolder(inflater.inflate(R.layout.fn_overseas_fay_offer_item_offer_fold, parent, false));
        }
        return new OfferHolder(inflater.inflate(R.layout.fn_overseas_fay_offer_item_offer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fold holders are created only for the fold view type, so checking the holder class here
        // agrees with getItemViewType.
        if (holder instanceof FoldHolder) {
            bindFold((FoldHolder) holder);
            return;
        }
        OfferHolder oh = (OfferHolder) holder;
        // A null row occurs only for positions rowAt cannot map; the card is then left as it was.
        OfferRow row = rowAt(position);
        if (row == null) {
            return;
        }
        // The selected look needs both the index match and a selectable row, so a stored index
        // pointing at an unselectable row draws as unselected.
        bindOffer(oh, row, position == selectedPosition && row.isSelectable());
        if (row.isSelectable()) {
            oh.itemView.setClickable(true);
            oh.itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind, because the
                // holder may have moved since it was bound.
                int pos = oh.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                OfferRow clicked = rowAt(pos);
                if (clicked != null && clicked.isSelectable()) {
                    int prev = selectedPosition;
                    // 再次点击已选中项则取消选中
                    if (pos == prev) {
                        selectedPosition = -1;
                        notifyItemChanged(pos);
                        return;
                    }
                    // Only the old and new rows are redrawn; a prev of -1 means there is no
                    // earlier selection to clear.
                    selectedPosition = pos;
                    if (prev != -1 && prev != pos) {
                        notifyItemChanged(prev);
                    }
                    notifyItemChanged(pos);
                }
            });
        } else if (OfferConstants.Tag.isNotExpiredUnavailable(row.tag)) {
            oh.itemView.setClickable(true);
            oh.itemView.setOnClickListener(v -> ToastUtil.toast(FayDeckManager.getInstance()
                    .getString(R.string.fn_overseas_fay_offer_not_selectable)));
        } else {
            // Clearing the listener matters because holders are recycled and may still carry a
            // click handler from an earlier selectable row.
            oh.itemView.setClickable(false);
            oh.itemView.setOnClickListener(null);
        }
    }

    private void bindOffer(@NonNull OfferHolder holder, @NonNull OfferRow row, boolean selected) {
        // Every view property is set on each bind, including resets such as alpha, because a
        // recycled holder keeps whatever the previous row left.
        holder.content.setBackgroundResource(lvBg(row.level, selected));
        holder.vMask.setVisibility(row.tag == 4 ? View.VISIBLE : View.GONE);
        // face[0] is the currency symbol, empty for percent offers, and face[1] is the value text.
        String[] face = formatFace(row.offerType, row.faceValue);
        if (TextUtils.isEmpty(face[0])) {
            holder.tvCurrency.setVisibility(View.GONE);
        } else {
            holder.tvCurrency.setText(face[0]);
            holder.tvCurrency.setVisibility(View.VISIBLE);
        }
        holder.tvFace.setText(face[1]);
        // 面值较长时缩小字号
        boolean compact = !TextUtils.isEmpty(face[1]) && face[1].length() >= 5;
        holder.tvFace.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                compact ? OFFER_FACE_TEXT_SIZE_DP_COMPACT : OFFER_FACE_TEXT_SIZE_DP_DEFAULT);
        // The margin is converted from dp to pixels with the view's display metrics; layouts
        // without margin params keep their own top margin.
        ViewGroup.LayoutParams lp = holder.tvCurrency.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    compact ? OFFER_CURRENCY_MARGIN_TOP_DP_COMPACT : OFFER_CURRENCY_MARGIN_TOP_DP_DEFAULT,
                    holder.tvCurrency.getResources().getDisplayMetrics()));
            holder.tvCurrency.setLayoutParams(mlp);
        }
        holder.tvCurrency.setTextColor(faceColor(row.level));
        holder.tvFace.setTextColor(faceColor(row.level));
        StringUtil.setRichText(holder.tvMain, row.mainLine);
        holder.tvMain.setTextColor(COLOR_MAIN_TEXT);
        holder.ivMini.setImageResource(lvMini(row.level));
        holder.ivMini.setAlpha(1.0f);
        if (row.tagText != null) {
            holder.tvTag.setVisibility(View.VISIBLE);
            holder.tvTag.setText(row.tagText);
            holder.tvTag.setTextColor(tagFgColor(row.tag));
            holder.tvTag.setBackgroundResource(tagBgRes(row.tag));
        } else {
            holder.tvTag.setVisibility(View.GONE);
        }
        // The sub text is bound after the tag text is set, because it measures tvTag to work out
        // its leading padding.
        bindSubTextWithTagPadding(holder, row, System.currentTimeMillis() / 1000L);
        // The tag row is shown when either the tag label or the desc text exists; with neither, it
        // is hidden entirely.
        boolean hasTagRow = row.tagText != null || !TextUtils.isEmpty(row.subText);
        holder.rlTag.setVisibility(hasTagRow ? View.VISIBLE : View.GONE);
        holder.ivCb.setImageResource(cbStateRes(row.tag, row.isSelectable(), selected));
        // Both time texts use the device clock here; each helper adds the row's server offset
        // itself.
        bindTimers(holder, row, System.currentTimeMillis() / 1000L);
    }

    /**
     * Immutable snapshot of one offer, parsed once in buildRows. cutdownSec is already an absolute
     * server-time second, while validateToSec is stored as given.
     */
    private static final class OfferRow {
        final int offerId;
        final int offerType;
        final int faceValue;
        final int level;
        final int tag;
        final long validateToSec;
        final long cutdownSec;
        /** {@code serverTime - 当前秒}（解析时计算） */
        final long serverTimeOffsetSec;
        final String mainLine;
        final String subText;
        final String tagText;
        final String timeDesc;

        OfferRow(int offerId, int offerType, int faceValue, int level, int tag,
                 long validateToSec, long cutdownSec, long serverTimeOffsetSec,
                 String mainLine,
                 String subText, String tagText, String timeDesc) {
            this.offerId = offerId;
            this.offerType = offerType;
            this.faceValue = faceValue;
            this.level = level;
            this.tag = tag;
            this.validateToSec = validateToSec;
            this.cutdownSec = cutdownSec;
            this.serverTimeOffsetSec = serverTimeOffsetSec;
            this.mainLine = mainLine;
            this.subText = subText;
            this.tagText = tagText;
            this.timeDesc = timeDesc;
        }

        /**
         * Selectability depends on the tag alone, through OfferConstants.Tag.
         */
        boolean isSelectable() {
            return OfferConstants.Tag.isSelectable(tag);
        }
    }

    public static class FoldHolder extends RecyclerView.ViewHolder {
        final TextView text;

        public FoldHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.fay_item_offer_fold_tv);
        }
    }

    /**
     * Looks up every view of an offer card once, so binds do not search the tree. The root is cast
     * to ViewGroup, so the inflated layout's top view must be one.
     */
    public static class OfferHolder extends RecyclerView.ViewHolder {
        final ViewGroup root;
        final View content;
        final View vMask;
        final TextView tvCurrency;
        final TextView tvFace;
        final TextView tvMain;
        final ImageView ivMini;
        final RelativeLayout rlTag;
        final TextView tvTag;
        final TextView tvSub;
        final TextView tvTimer;
        final ImageView ivCb;

        public OfferHolder(@NonNull View itemView) {
            super(itemView);
            root = (ViewGroup) itemView;
            content = itemView.findViewById(R.id.fay_item_offer_content);
            vMask = itemView.findViewById(R.id.fay_item_offer_v_mask);
            tvCurrency = itemView.findViewById(R.id.fay_item_offer_tv_currency);
            tvFace = itemView.findViewById(R.id.fay_item_offer_tv_face);
            tvMain = itemView.findViewById(R.id.fay_item_offer_tv_main);
            ivMini = itemView.findViewById(R.id.fay_item_offer_iv_mini);
            rlTag = itemView.findViewById(R.id.fay_item_offer_rl_tag);
            tvTag = itemView.findViewById(R.id.fay_item_offer_tv_tag);

            tvSub = itemView.findViewById(R.id.fay_item_offer_tv_sub);
            tvTimer = itemView.findViewById(R.id.fay_item_offer_tv_timer);
            ivCb = itemView.findViewById(R.id.fay_item_offer_iv_cb);
        }
    }

    /**
     * Builds the desc line in two steps. First it pads the start with enough spaces to clear the
     * tag badge drawn over it. Then, for locked rows with a cutdown, it swaps {duration} for the
     * remaining time and colors it.
     */
    private static void bindSubTextWithTagPadding(@NonNull OfferHolder holder, @NonNull OfferRow row,
                                                  long nowUnixSeconds) {
        if (TextUtils.isEmpty(row.subText)) {
            holder.tvSub.setVisibility(View.GONE);
            return;
        }
        StringBuilder originalText = new StringBuilder();
        if (!TextUtils.isEmpty(row.tagText)) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // The badge is measured unconstrained, so the width is its natural width regardless of
            // its current layout.
            holder.tvTag.measure(widthSpec, heightSpec);
            int calcWidthPx = holder.tvTag.getMeasuredWidth();

            ViewGroup.LayoutParams lp = holder.tvTag.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                calcWidthPx += ((ViewGroup.MarginLayoutParams) lp).rightMargin;
            }
            // 角标宽度折算为前导空格，避免副行与角标重叠
            float spaceWidthPx = holder.tvSub.getPaint().measureText(" ");
            if (spaceWidthPx > 0 && calcWidthPx > 0) {
                // Float division rounded up, so the spaces cover the badge: 108 px with 5 px
                // spaces gives ceil(21.6) = 22 spaces.
                int spaceCount = (int) Math.ceil(calcWidthPx / spaceWidthPx);
                if (spaceCount > 0) {
                    for (int i = 0; i < spaceCount; i++) {
                        originalText.append(' ');
                    }
                }
            }
        }
        // desc 副标题
        originalText.append(row.subText);

        String finalContent = originalText.toString();
        // 折扣锁定：{duration} 替换为 cutdown 剩余时间并着色
        if (row.tag == 2 && row.cutdownSec > 0L) {
            // Current server time is the given clock plus the offset captured at parse time; the
            // remaining time never goes below 0.
            long selfLong = nowUnixSeconds + row.serverTimeOffsetSec;
            long diff = Math.max(0, row.cutdownSec - selfLong);
            String timeText;
            // A day or more shows whole days only, truncated, so 90000 s and 172799 s both give
            // "1d". Anything shorter shows HH:MM:SS, so 3725 s gives "01:02:05".
            if (diff >= 24L * 3600L) {
                long days = Math.max(1L, diff / 24L / 3600L);
                timeText = days + "d";
            } else {
                timeText = formatHms(diff);
            }
            // When desc has no {duration} placeholder, the text is unchanged, and the span helper
            // colors nothing unless the time text happens to appear in it.
            String replaced = finalContent.replace("{duration}", timeText);
            holder.tvSub.setText(buildExpireTimerSpanned(replaced, timeText, COLOR_TAG_LOCKED_FG));
        } else {
            holder.tvSub.setText(finalContent);
        }
        holder.tvSub.setTextColor(COLOR_SUB_TEXT);
        holder.tvSub.setVisibility(View.VISIBLE);
    }

    private static CharSequence buildExpireTimerSpanned(String fullText, String timerText,
                                                        int expireTimerColor) {
        // Colors only the first occurrence of timerText; an empty or absent timer returns the
        // plain string.
        if (timerText.isEmpty()) {
            return fullText;
        }
        int s = fullText.indexOf(timerText);
        if (s < 0) {
            return fullText;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullText);
        ssb.setSpan(new ForegroundColorSpan(expireTimerColor), s, s + timerText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Fills the bottom validity line from timeDesc. With a validateTo, it substitutes the time
     * left, or the time since expiry for tag 4 rows. Without one, it shows timeDesc as is.
     */
    private static void bindTimers(@NonNull OfferHolder holder, @NonNull OfferRow row, long nowUnixSeconds) {
        if (TextUtils.isEmpty(row.timeDesc)) {
            holder.tvTimer.setVisibility(View.GONE);
            return;
        }
        String timeDesc = row.timeDesc;
        if (row.validateToSec > 0L) {
            long selfLong = nowUnixSeconds + row.serverTimeOffsetSec;
            long diff;
            if (row.tag == 4) {
                // 失效行显示已过期时长
                diff = Math.max(1L, Math.abs(selfLong - row.validateToSec));
            } else {
                // Active rows count down to validateTo and stop at 0, showing "00:00:00" once it
                // has passed.
                diff = Math.max(0L, row.validateToSec - selfLong);
            }
            String timeText;
            if (diff >= 24L * 3600L) {
                long days = Math.max(1L, diff / 24L / 3600L);
                timeText = days + "d";
            } else {
                timeText = formatHms(diff);
            }
            String replaced = timeDesc.contains("{duration}") ? timeDesc.replace("{duration}", timeText) : timeDesc;
            // Only tag 1 rows color the time with the expiry color; other rows use the main text
            // color over the validity color.
            int timerColor = row.tag == 1 ? COLOR_TAG_EXPIRE_FG : COLOR_MAIN_TEXT;
            holder.tvTimer.setText(buildExpireTimerSpanned(replaced, timeText, timerColor));
        } else {
            holder.tvTimer.setText(timeDesc);
        }
        holder.tvTimer.setTextColor(COLOR_VALIDITY_TEXT);
        holder.tvTimer.setVisibility(View.VISIBLE);
    }

    @NonNull
    private static List<OfferRow> buildRows(@NonNull Context context,
                                            @NonNull JSONArray productsJson,
                                            long nowUnixSecondsOverride) {
        List<OfferRow> list = new ArrayList<>();
        // One reference second is used for every row, so all offsets are taken against the same
        // clock.
        long now = System.currentTimeMillis() / 1000L;
        if (nowUnixSecondsOverride > 0L) {
            now = nowUnixSecondsOverride;
        }
        for (int i = 0; i < productsJson.length(); i++) {
            JSONObject o = productsJson.optJSONObject(i);
            // Entries that are not objects or lack offerId are skipped, so the row list can be
            // shorter than the JSON array.
            if (o == null || !o.has("offerId"))
                continue;
            int offerId = o.optInt("offerId");
            int offerType = o.optInt("offerType", 1);
            int faceValue = o.optInt("faceValue", 0);
            int level = pickLevel(o, offerType, faceValue);
            int tag = pickTag(o);
            long validateToSec = optUnixSeconds(o, "validateTo");
            long serverTimeSec = optUnixSeconds(o, "serverTime");
            // The offset stays 0 without a serverTime, so countdowns then rely on the device clock
            // alone. Otherwise, server time 1000 parsed at local time 990 gives an offset of 10.
            long serverTimeOffsetSec = 0L;
            if (serverTimeSec > 0L) {
                serverTimeOffsetSec = serverTimeSec - now;
            }
            // cutdown is read as a remaining duration and anchored to the parse-time server clock,
            // so cutdownSec becomes an absolute second. For example, cutdown 3600 parsed at server
            // time 1000 gives 4600. Values above 100000000000 are first divided by 1000 in
            // normalizeToUnixSeconds. Without a cutdown it stays 0, so no countdown is shown.
            long cutdownSec = optUnixSeconds(o, "cutdown");
            cutdownSec = cutdownSec > 0L ? cutdownSec + now + serverTimeOffsetSec : 0L;
            // The main line and tag label are resolved from resources once, here; binding only
            // reads the stored strings.
            String mainLine = resolveMainLineFromOfferJson(context, o);
            String ds = o.optString("desc", "");
            String tagText = pickTagText(context, tag);
            String timeDesc = o.optString("timeDesc", "");
            list.add(new OfferRow(offerId, offerType, faceValue, level, tag,
                    validateToSec, cutdownSec, serverTimeOffsetSec,
                    mainLine, ds, tagText,
                    timeDesc));
        }
        return list;
    }

    /**
     * An explicit level of 1 to 3 wins. Otherwise, type 3 offers are banded by percent off and
     * other types by face value in cents. Type 3 with faceValue 55 is 45 percent off, giving level
     * 3; type 1 with 500 cents gives level 2.
     */
    private static int pickLevel(@NonNull JSONObject o, int offerType, int faceValue) {
        int explicit = o.optInt("level", 0);
        if (explicit >= 1 && explicit <= 3)
            return explicit;
        if (offerType == 3) {
            // 折扣类按优惠百分比分档
            int off = 100 - faceValue;
            if (off >= 40)
                return 3;
            if (off >= 15)
                return 2;
            return 1;
        }
        // 金额类按美分分档
        if (faceValue >= 1000)
            return 3;
        if (faceValue >= 200)
            return 2;
        return 1;
    }

    private static int pickTag(@NonNull JSONObject o) {
        // Missing or out-of-range tags become 0, which pickTagText maps to no badge.
        int t = o.optInt("tag", 0);
        if (t < 0 || t > 4)
            return 0;
        return t;
    }

    /**
     * 主文案未下发时的兜底文案。
     */
    @NonNull
    public static String formatMainLine(@NonNull Context context, int offerType, int faceValue) {
        // For type 3, faceValue is the percent paid, so 80 shows 20 off. Only faceValue 1 to 99
        // gives a percent text; anything else falls back to the generic discount string.
        if (offerType == 3) {
            int off = 100 - faceValue;
            if (off > 0 && off < 100) {
                return context.getString(R.string.fn_overseas_fay_offer_fallback_percent_off, off);
            }
            return context.getString(R.string.fn_overseas_fay_offer_fallback_discount);
        }
        // Other types read faceValue as cents and show whole dollars, at least 1: 250 gives 2 and
        // 50 gives 1.
        int usd = Math.max(1, faceValue / 100);
        return context.getString(R.string.fn_overseas_fay_offer_fallback_use_on, usd);
    }

    /**
     * 解析 {@code mainLine}：优先 JSON {@code offerName}，否则按类型与面值生成兜底文案。
     */
    @NonNull
    public static String resolveMainLineFromOfferJson(@NonNull Context context,
                                                      @NonNull JSONObject o) {
        // A blank or whitespace-only offerName counts as missing. The fallback uses the same
        // defaults as buildRows: type 1 and face value 0.
        String name = o.optString("offerName", "").trim();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        int offerType = o.optInt("offerType", 1);
        int faceValue = o.optInt("faceValue", 0);
        return formatMainLine(context, offerType, faceValue);
    }

    private static String pickTagText(@NonNull Context context, int tag) {
        // Returns null for tag 0, so bindOffer hides the badge and bindSubTextWithTagPadding adds
        // no padding.
        switch (tag) {
            case 1:
                return context.getString(R.string.fn_overseas_fay_offer_tag_expires_soon);
            case 2:
                return context.getString(R.string.fn_overseas_fay_offer_tag_locked);
            case 3:
                return context.getString(R.string.fn_overseas_fay_offer_tag_unavailable);
            case 4:
                return context.getString(R.string.fn_overseas_fay_offer_tag_expired);
            default:
                return null;
        }
    }

    /**
     * 优先选中 {@code preferredOfferId} 对应的可选行，否则第一个可选行；
     * {@code preferredOfferId <= 0} 或无可选行时返回 {@code -1}。
     */
    private static int indexPreferredOrFirstSelectable(@NonNull List<OfferRow> list,
                                                       int preferredOfferId) {
        if (preferredOfferId <= 0) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < list.size(); i++) {
            OfferRow r = list.get(i);
            if (r.offerId == preferredOfferId && r.isSelectable())
                return i;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSelectable())
                return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Levels other than 2 and 3 fall back to the level 1 resources, here and in lvMini and
     * faceColor.
     */
    private static int lvBg(int level, boolean selected) {
        if (selected) {
            switch (level) {
                case 2:
                    return R.drawable.fn_overseas_fay_offer_lv2_bg2;
                case 3:
                    return R.drawable.fn_overseas_fay_offer_lv3_bg2;
                default:
                    return R.drawable.fn_overseas_fay_offer_lv1_bg2;
            }
        }
        switch (level) {
            case 2:
                return R.drawable.fn_overseas_fay_offer_lv2_bg;
            case 3:
                return R.drawable.fn_overseas_fay_offer_lv3_bg;
            default:
                return R.drawable.fn_overseas_fay_offer_lv1_bg;
        }
    }

    private static int lvMini(int level) {
        switch (level) {
            case 2:
                return R.drawable.fn_overseas_fay_offer_lv2;
            case 3:
                return R.drawable.fn_overseas_fay_offer_lv3;
            default:
                return R.drawable.fn_overseas_fay_offer_lv1;
        }
    }

    /**
     * Selectable rows show checked or unchecked. Unselectable rows show the invalid box for tag 4
     * and the disabled box otherwise.
     */
    private static int cbStateRes(int tag, boolean selectable, boolean selected) {
        if (selectable) {
            return selected
                    ? R.drawable.fn_overseas_fay_offer_cb_checked
                    : R.drawable.fn_overseas_fay_offer_cb_uncheck;
        }
        if (tag == 4) {
            return R.drawable.fn_overseas_fay_offer_cb_invalid;
        }
        return R.drawable.fn_overseas_fay_offer_cb_disabled;
    }

    /**
     * Tags 0, 3 and 4 share the disabled badge background.
     */
    private static int tagBgRes(int tag) {
        switch (tag) {
            case 1:
                return R.drawable.fn_overseas_fay_offer_tag_expire_bg;
            case 2:
                return R.drawable.fn_overseas_fay_offer_tag_locked_bg;
            default:
                return R.drawable.fn_overseas_fay_offer_tag_disabled_bg;
        }
    }

    /** 面值拆分为货币符号与数值；折扣类返回空符号与百分比。 */
    @NonNull
    private static String[] formatFace(int offerType, int faceValue) {
        String currency = "";
        String mainValue = "";
        // Type 3 shows the percent off with no currency: faceValue 80 gives "20%", while 0, 100 or
        // out-of-range values give a bare "%".
        if (offerType == 3) {
            int off = 100 - faceValue;
            if (off > 0 && off < 100) {
                mainValue = off + "%";
            } else {
                mainValue = "%";
            }
            return new String[]{currency, mainValue};
        }
        // 面值单位为美分
        int cents = Math.max(0, faceValue);
        int usd = cents / 100;
        int cent = cents % 100;
        if (cent == 0) {
            currency = "$";
            mainValue = String.valueOf(usd);
        } else if (cent % 10 == 0) {
            currency = "$";
            mainValue = usd + "." + (cent / 10);
        } else {
            currency = "$";
            mainValue = usd + "." + (cent < 10 ? "0" + cent : String.valueOf(cent));
        }

        return new String[]{currency, mainValue};
    }

    /** 秒数格式化为 {@code HH:MM:SS} */
    @NonNull
    private static String formatHms(long sec) {
        // Hours are not wrapped at 24, though both callers pass values under a day. Locale.US
        // keeps ASCII digits.
        long s = Math.max(0L, sec);
        long hh = s / 3600L;
        long mm = (s % 3600L) / 60L;
        long ss = s % 60L;
        return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
    }

    /** 解析 Unix 秒（毫秒值会折算为秒）；缺失或解析失败返回 0。 */
    public static long optUnixSeconds(@NonNull JSONObject o, @NonNull String key) {
        // These checks cover absent keys and JSON null. Numbers are truncated with longValue,
        // while strings must parse as a whole long, so "12.5" or "abc" land in the catch and give
        // 0.
        if (!o.has(key) || o.isNull(key)) {
            return 0L;
        }
        try {
            Object v = o.opt(key);
            if (v == null || v == JSONObject.NULL) {
                return 0L;
            }
            if (v instanceof Number) {
                return normalizeToUnixSeconds(((Number) v).longValue());
            }
            String s = String.valueOf(v).trim();
            if (s.isEmpty()) {
                return 0L;
            }
            return normalizeToUnixSeconds(Long.parseLong(s));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static long normalizeToUnixSeconds(long raw) {
        if (raw <= 0L) {
            return 0L;
        }
        // Anything over the threshold is read as milliseconds, so 150000000000 becomes 150000000.
        // Zero or negative input yields 0, which callers treat as absent.
        if (raw > 100000000000L) {
            return raw / 1000L;
        }
        return raw;
    }

    /**
     * Returns the largest cent discount among offers whose tag passes the selectability check; a
     * missing tag is read as -1. Null or empty input, or a null order, gives 0.
     */
    public static long findMaxDiscountCents(@Nullable JSONArray productsJson,
                                            @Nullable FNActOrderInfo orderInfo) {
        if (productsJson == null || productsJson.length() == 0 || orderInfo == null) {
            return 0L;
        }
        long max = 0L;
        for (int i = 0; i < productsJson.length(); i++) {
            JSONObject o = productsJson.optJSONObject(i);
            if (o == null) {
                continue;
            }
            if (!OfferConstants.Tag.isSelectable(o.optInt("tag", -1))) {
                continue;
            }
            long disc = computeEffectiveDiscountCents(o, orderInfo);
            if (disc > max) {
                max = disc;
            }
        }
        return max;
    }

    public static long computeEffectiveDiscountCents(@NonNull JSONObject offer,
                                                     @NonNull FNActOrderInfo orderInfo) {
        int ot = offer.optInt("offerType", 1);
        int faceValue = offer.optInt("faceValue", 0);
        // AmountUsd is used as cents and clamped at 0, so every result stays between 0 and the
        // order amount.
        int amountCents = Math.max(0, orderInfo.AmountUsd);
        // Fixed-amount types 1 and 2 are capped at the order total: a face value of 500 on a
        // 300-cent order gives 300.
        if (ot == 1 || ot == 2) {
            return Math.min(Math.max(0, faceValue), amountCents);
        }
        if (ot == 3) {
            // Here faceValue is the percent paid: 80 on 2000 cents gives 2000 * 20 / 100 = 400.
            // The long product avoids int overflow, and the division truncates.
            int percent = faceValue;
            if (percent <= 0 || percent >= 100) {
                return 0L;
            }
            return (long) amountCents * (100L - percent) / 100L;
        }
        // Unknown offer types give no discount.
        return 0L;
    }

    private static int faceColor(int level) {
        switch (level) {
            case 2:
                return COLOR_FACE_LV2;
            case 3:
                return COLOR_FACE_LV3;
            default:
                return COLOR_FACE_LV1;
        }
    }

    private static int tagFgColor(int tag) {
        switch (tag) {
            case 1:
                return COLOR_TAG_EXPIRE_FG;
            case 2:
                return COLOR_TAG_LOCKED_FG;
            default:
                return COLOR_TAG_DISABLED_FG;
        }
    }

    /**
     * Returns selectedPosition as it stands now, which clicks change after construction; -1 means
     * nothing is selected.
     */
    public int getInitialSelectedPosition() {
        return selectedPosition;
    }
}
