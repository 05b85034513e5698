/*
 * Turns a JSON array of offers into display rows and shows them in a RecyclerView with two view
 * types: offer cards and one fold bar. Rows with tag 4 are kept apart from the others. They sit
 * behind the fold bar, which sits right after the last active row and toggles whether they are
 * listed. The adapter keeps one selected position, which it changes on click, and each click
 * repaints only the rows that changed. Countdown text is computed from local time plus a per-offer
 * server offset. `refreshVisibleTimers` rewrites only the attached rows. Static helpers also pick
 * the largest discount in cents that an order could get.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.common.res.DensityUtil;
import com.fensatec.common.res.StringUtil;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.sdk.overseas.fay.fayact.adapter.OfferConstants;
import com.fensatec.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * v3 优惠列表 RecyclerView adapter。
 * <p>
 * 排列规则：
 * - tag!=4 的项按原顺序在前；
 * - 过期项（tag=4）折叠在末尾的“展开”区域，点击折叠条切换显示。
 */
public class OfferV3Adapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

    // 文字颜色
    private static final int COLOR_MAIN_TEXT = 0xFF344669;
    /**
     * Digit colours for levels 1, 2 and 3. `faceColor` falls back to the level 1 colour for any
     * other level.
     */
    private static final int COLOR_FACE_LV1 = 0xFF1A96FF;
    private static final int COLOR_FACE_LV2 = 0xFFCD8C0E;
    private static final int COLOR_FACE_LV3 = 0xFFB24BF4;
    private static final int COLOR_SUB_TEXT = 0xFF7A859D;
    private static final int COLOR_TIMER_TEXT = 0xFFEE6505;

    // Tag badge 前景色
    private static final int COLOR_TAG_EXPIRE_FG = 0xFFD44E56;   // tag=1 expires soon
    /**
     * Used by `tagFgColor` for every tag except 1 and 2, so tags 3 and 4 share it.
     */
    private static final int COLOR_TAG_DISABLED_FG = 0xFF344669; // 其余 tag
    private static final int COLOR_TAG_LOCKED_FG = 0xFFCB692A;   // tag=2 locked

    // 折叠/展开按钮配色
    private static final int COLOR_FOLD_FG_COLLAPSED = 0xFF7A859D; // collapsed state
    /**
     * `bindFold` picks between this colour and the collapsed one on each bind, from
     * `expiredExpanded`.
     */
    private static final int COLOR_FOLD_FG_EXPANDED = 0xFFE68C51;   // expanded state

    // 折叠条背景 & 描边
    private static final int COLOR_FOLD_BG = 0xFFFFFFFF;
    private static final int COLOR_FOLD_STROKE_COLLAPSED = 0xFFC5CDDC; // collapsed state
    private static final int COLOR_FOLD_STROKE_EXPANDED = 0xFFE68C51;  // expanded state

    /**
     * Set on `tvFace` on every bind, so a recycled holder never keeps the compact size from an
     * earlier row.
     */
    private static final float OFFER_FACE_TEXT_SIZE_DP_DEFAULT = 36f;

    // Face 字号切换：默认 36dp；面额文本长度达到 5 个字符（含 . / % 等字符）时降为 30dp。
    private static final float OFFER_FACE_TEXT_SIZE_DP_COMPACT = 30f;

    /**
     * Top margin of the currency view, in dp. The compact value goes with the 30dp face size, so
     * the `$` stays lined up with the smaller digits.
     */
    private static final float OFFER_CURRENCY_MARGIN_TOP_DP_DEFAULT = 6f;
    private static final float OFFER_CURRENCY_MARGIN_TOP_DP_COMPACT = 4f;

    /**
     * Returned by `getItemViewType` and checked by `onCreateViewHolder`. The fold type is used at
     * exactly one position, and only when there are tag 4 rows.
     */
    private static final int VIEW_TYPE_OFFER = 0;
    private static final int VIEW_TYPE_FOLD = 1;

    /**
     * One parsed offer, built only by `buildRows`. All time fields are in seconds and already
     * normalised, so the bind code never has to parse JSON again.
     */
    private static final class OfferRow {
        final int offerId;
        final int offerType;
        final int faceValue;
        final int level;          // 1..3
        final int tag;            // 0..4
        final long validateToSec; // 0 means none

        /** cutdown 秒数加上基准时间后的绝对时间（秒）。 */
        final long cutdownSec;

        /** offer 的 serverTime(秒) 与基准时间的差值；无 serverTime 时为 0。 */
        final long serverTimeOffsetSec;
        final String mainLine;
        final String subText;

        /** 顶部 Badge 文本；tag=0 时为 null。 */
        final String tagText;
        final String timeDesc;

        OfferRow(int offerId,
                int offerType,
                int faceValue,
                int level,
                int tag,
                long validateToSec,
                long cutdownSec,
                long serverTimeOffsetSec,
                String mainLine,
                String subText,
                String tagText,
                String timeDesc) {
            // Stored as given. `buildRows` has already clamped `level` through `pickLevel` and
            // `tag` through `pickTag`.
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
         * Whether a tag is selectable is decided in `OfferConstants`. Every click,
         * default-selection and getter check in this adapter goes through this method or the same
         * helper.
         */
        boolean isSelectable() {
            return OfferConstants.Tag.isSelectable(tag);
        }
    }

    /**
     * Rows before the fold bar. Their adapter positions equal their list indexes.
     */
    private final List<OfferRow> activeRows;  // tag=0..3
    /**
     * Rows after the fold bar. While expanded, expired row i is at adapter position
     * `activeRows.size() + 1 + i`.
     */
    private final List<OfferRow> expiredRows; // tag=4

    /**
     * An adapter position, not an offer id. It starts as the constructor's pick and later follows
     * clicks, including a tap on the selected row, which clears it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean expiredExpanded = false;

    /**
     * Returns the current selection. It matches the constructor's default only until the user taps
     * a row.
     */
    public int getInitialSelectedPosition() {
        return selectedPosition;
    }

    /**
     * `details` must not be null, because `buildRows` calls `length()` on it. `context` is used
     * only while building rows, to resolve strings.
     */
    public OfferV3Adapter(Context context,
                          JSONArray details,
                          FNActOrderInfo orderInfo,
                          int preferredOfferId,
                          long serverTimeSecFromResponse) {
        // Rows keep their JSON order inside each group. Moving tag 4 rows out does not reorder the
        // rest.
        List<OfferRow> rows = buildRows(context, details, serverTimeSecFromResponse);

        activeRows = new ArrayList<>();
        expiredRows = new ArrayList<>();
        for (OfferRow r : rows) {
            // tag=4（过期）进入折叠区域，其余进入 active 组
            if (r.tag == 4) {
                expiredRows.add(r);
            } else {
                activeRows.add(r);
            }
        }

        // 默认选中：preferredOfferId<=0 时不选；否则优先该 offer，不可选时选第一个可选项。
        selectedPosition = indexPreferredOrFirstSelectable(activeRows, preferredOfferId);

        // 默认折叠
        expiredExpanded = false;
    }

    /**
     * Returns 0 both when nothing is selected and when the row at the stored position is not
     * selectable. Callers cannot tell these cases apart.
     */
    public int getSelectedOfferId() {
        if (selectedPosition == RecyclerView.NO_POSITION) return 0;
        OfferRow row = rowAt(selectedPosition);
        return row != null && row.isSelectable() ? row.offerId : 0;
    }

    /**
     * Same rules as `getSelectedOfferId`, but an empty string stands for no selection.
     */
    public String getSelectedMainLine() {
        if (selectedPosition == RecyclerView.NO_POSITION) return "";
        OfferRow row = rowAt(selectedPosition);
        return row != null && row.isSelectable() ? row.mainLine : "";
    }

    /**
     * 本地秒级刷新：只更新当前可见 item 的倒计时文案，避免 notifyDataSetChanged 导致滚动丢失。
     */
    public void refreshVisibleTimers(RecyclerView recyclerView) {
        // One clock reading is taken for all visible rows, so every countdown refreshed in this
        // pass uses the same instant.
        long nowSec = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Only attached children are visited. Rows bound later get fresh text from
            // `bindOffer`, which reads the clock itself.
            androidx.recyclerview.widget.RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
            if (!(vh instanceof OfferHolder)) continue;

            OfferHolder holder = (OfferHolder) vh;
            // Holders can be bound at stale positions during layout changes. Those report
            // NO_POSITION and are skipped until their next bind.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) continue;

            OfferRow row = rowAt(pos);
            if (row == null) continue;

            // The sub text is rebuilt because tag 2 rows hold a live countdown there. Rows without
            // `subText` just stay hidden.
            bindSubTextWithTagPadding(holder, row, nowSec);
            // Tag 4 timers are left as drawn at bind time, so the elapsed time shown on an expired
            // row changes only when it is bound again.
            if (row.tag != 4) {
                bindTimers(holder, row, nowSec);
            }
        }
    }

    /**
     * NO_POSITION (-1) when there are no expired rows, so `isFoldPosition` can never match a real
     * position. Otherwise the fold bar takes the first index after the active rows.
     */
    private int foldPosition() {
        return expiredRows.isEmpty() ? RecyclerView.NO_POSITION : activeRows.size();
    }

    private boolean isFoldPosition(int position) {
        return position == foldPosition();
    }

    /**
     * Example: 3 active and 2 expired rows, expanded. Positions 0–2 map to active rows, 3 is the
     * fold bar (null), and 4 and 5 give idx 0 and 1 in `expiredRows`. Negative or out-of-range
     * positions also give null.
     */
    private OfferRow rowAt(int position) {
        int active = activeRows.size();
        if (position < 0) return null;
        if (position < active) return activeRows.get(position);

        // With no expired rows, `folder` is -1, so `idx` equals `position`. That is out of range
        // for the empty list, so null comes back.
        int folder = foldPosition();
        if (position == folder) return null;

        int idx = position - folder - 1; // 折叠项之后紧跟 expired 列表
        if (idx >= 0 && idx < expiredRows.size()) return expiredRows.get(idx);
        return null;
    }

    /**
     * The item count changes by `expiredRows.size()`, so a full refresh is used. Active positions
     * come before the fold bar and never shift, so `selectedPosition` still points at the same
     * active row.
     */
    private void toggleExpiredSection() {
        expiredExpanded = !expiredExpanded;
        notifyDataSetChanged();
    }

    /**
     * Called on every bind of the fold bar. Each toggle rebinds it, so colour, text, arrow and
     * background always match `expiredExpanded`.
     */
    private void bindFold(FoldHolder holder) {
        int fg = expiredExpanded ? COLOR_FOLD_FG_EXPANDED : COLOR_FOLD_FG_COLLAPSED;
        int strokeColor = (!expiredExpanded) ? COLOR_FOLD_STROKE_COLLAPSED : COLOR_FOLD_STROKE_EXPANDED;
        String txt = holder.text.getContext().getString(
                expiredExpanded
                        ? R.string.fn_overseas_fay_v3_offer_fold_view
                        : R.string.fn_overseas_fay_v3_offer_fold_hide
        );

        holder.text.setText(txt);
        holder.text.setTextColor(fg);
        holder.text.setBackground(createFoldBg(holder.text, strokeColor));
        // `mutate()` gives this bar its own drawable state before its bounds are set.
        // `requireNonNull` throws right away if the resource cannot be loaded.
        Drawable arrow = Objects.requireNonNull(ContextCompat.getDrawable(
                holder.text.getContext(),
                expiredExpanded ? R.drawable.fn_overseas_fay_v3_offer_up : R.drawable.fn_overseas_fay_v3_offer_down
        )).mutate();
        // `setCompoundDrawables` draws with the bounds already set on the drawable, so the arrow
        // is forced to 10×6 dp whatever its intrinsic size.
        arrow.setBounds(0, 0, DensityUtil.dp2px(holder.text.getContext(), 10f), DensityUtil.dp2px(holder.text.getContext(), 6f));
        holder.text.setCompoundDrawables(null, null, arrow, null);
        // The listener is set again on each bind. Because the toggle calls `notifyDataSetChanged`,
        // the bar is rebound with its new look.
        holder.itemView.setOnClickListener(v -> toggleExpiredSection());
    }

    /**
     * Rounds to the nearest pixel, so a fraction such as 0.4dp could round to 0. `createFoldBg`
     * guards that case for the stroke.
     */
    private static int dpPx(View view, float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                view.getResources().getDisplayMetrics()
        ));
    }

    /** 白底圆角 16dp + 描边 1dp 的折叠条背景。 */
    private static GradientDrawable createFoldBg(View anchor, int strokeColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(COLOR_FOLD_BG);
        // `Math.max` keeps the border visible at least 1px wide on densities where 1dp would round
        // down.
        int strokeW = Math.max(1, dpPx(anchor, 1f));
        bg.setStroke(strokeW, strokeColor);
        bg.setCornerRadius(dpPx(anchor, 16f));
        return bg;
    }

    /**
     * 代码绘制的折线箭头（朝上或朝下）。
     */
    private static final class ChevronDrawable extends Drawable {
        /**
         * The stroke style is set in the constructor, so `draw` only outlines the path and never
         * fills it.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean pointDown;
        private final int sizePx;
        private final Path path = new Path();

        /**
         * `sizePx` and the stroke width are each raised to at least 1, so a zero or negative size
         * still gives a 1px intrinsic size.
         */
        ChevronDrawable(boolean pointDown, int color, int sizePx, float strokeWidthPx) {
            this.pointDown = pointDown;
            this.sizePx = Math.max(1, sizePx);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, strokeWidthPx));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // The chevron is placed within the current bounds, not the intrinsic size, so it
            // scales with whatever bounds the host sets.
            final int l = getBounds().left;
            final int t = getBounds().top;
            final float w = getBounds().width();
            final float h = getBounds().height();
            // Example with 20×20 bounds: the inset is 4.4. The down shape runs (4.4, 7) → (10,
            // 13.6) → (15.6, 7), and the up shape mirrors it at 65% and 32% of the height.
            final float inset = w * 0.22f;

            // One `Path` is reused on each draw, and `reset` stops it from collecting segments
            // from earlier draws.
            path.reset();
            if (pointDown) {
                path.moveTo(l + inset, t + h * 0.35f);
                path.lineTo(l + w / 2f, t + h * 0.68f);
                path.lineTo(l + w - inset, t + h * 0.35f);
            } else {
                path.moveTo(l + inset, t + h * 0.65f);
                path.lineTo(l + w / 2f, t + h * 0.32f);
                path.lineTo(l + w - inset, t + h * 0.65f);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the colour filter are stored on the paint, then `invalidateSelf` asks the
            // host to redraw.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the stroke covers only part of the bounds and its
            // edges are antialiased.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 active and 2 expired rows give 4 items when collapsed (fold bar included) and
        // 6 when expanded. With no expired rows there is no fold bar, so the count is 3.
        int base = activeRows.size();
        if (expiredRows.isEmpty()) return base;
        int count = base + 1; // fold row
        if (expiredExpanded) count += expiredRows.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return isFoldPosition(position) ? VIEW_TYPE_FOLD : VIEW_TYPE_OFFER;
    }

    @NonNull
    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type inflates its own layout. Any type other than fold gets an offer card.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_FOLD) {
            View v = inflater.inflate(R.layout.fn_overseas_fay_v3_offer_item_offer_fold, parent, false);
            return new FoldHolder(v);
        }
        View v = inflater.inflate(R.layout.fn_overseas_fay_v3_offer_item_offer, parent, false);
        return new OfferHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        // The fold bar has no `OfferRow`. `rowAt` gives null at that position, so it is handled
        // before the cast.
        if (holder instanceof FoldHolder) {
            bindFold((FoldHolder) holder);
            return;
        }

        OfferHolder offerHolder = (OfferHolder) holder;
        OfferRow row = rowAt(position);
        // Any non-fold position this adapter produces maps to a row, so this return only guards
        // against a mismatched count.
        if (row == null) return;

        // A selectable row shows as selected only when it sits at the stored position. A
        // non-selectable row never looks selected, even if the position matches.
        boolean selected = position == selectedPosition && row.isSelectable();
        bindOffer(offerHolder, row, selected);

        if (row.isSelectable()) {
            offerHolder.itemView.setClickable(true);
            offerHolder.itemView.setOnClickListener(v -> {
                // The position is read again at click time, not taken from the bind, because a
                // recycled or moved holder may now be showing another row.
                int pos = offerHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                OfferRow r = rowAt(pos);
                if (r == null || !r.isSelectable()) return;

                // Tapping the selected row clears the selection, so the user can go back to
                // choosing no offer.
                if (pos == selectedPosition) {
                    selectedPosition = RecyclerView.NO_POSITION;
                    notifyItemChanged(pos);
                } else {
                    int prev = selectedPosition;
                    selectedPosition = pos;
                    // The old row is redrawn too, to clear its highlight and checkbox. Only two
                    // items are notified, which keeps the scroll position and avoids a full
                    // rebind.
                    if (prev != RecyclerView.NO_POSITION && prev != pos) notifyItemChanged(prev);
                    notifyItemChanged(pos);
                }
            });
        } else if (OfferConstants.Tag.isNotExpiredUnavailable(row.tag)) {
            // 未过期但不可选：点击弹 toast 提示
            offerHolder.itemView.setClickable(true);
            // A recycled holder may still hold the selection listener from an earlier row. Setting
            // a new listener here replaces it, so the tap shows only a toast.
            offerHolder.itemView.setOnClickListener(v -> ToastUtil.toast(v.getContext().getString(R.string.fn_overseas_fay_v3_offer_not_selectable)));
        } else {
            // The listener is cleared because holders are reused. Without this, a row that cannot
            // be used could keep an older row's select or toast action.
            offerHolder.itemView.setClickable(false);
            offerHolder.itemView.setOnClickListener(null);
        }
    }

    private void bindOffer(OfferHolder holder, OfferRow row, boolean selected) {
        // bg（按档位与选中状态）
        int bgRes = lvBg(row.level, selected);
        // The background is chosen from the level and the selection state. Because selection
        // changes call `notifyItemChanged`, the highlight is repainted on every toggle.
        holder.content.setBackgroundResource(bgRes);

        // gray mask
        holder.vMask.setVisibility(row.tag == 4 ? View.VISIBLE : View.GONE);

        // face：Currency 在上，数字在下（竖排）
        String[] face = formatFace(row.offerType, row.faceValue);
        String currency = face[0];
        String number = face[1];
        // Percent offers return an empty currency, so the `$` view is hidden. It is made visible
        // again explicitly when a later row is reused.
        if (TextUtils.isEmpty(currency)) {
            holder.tvCurrency.setVisibility(View.GONE);
        } else {
            holder.tvCurrency.setText(currency);
            holder.tvCurrency.setVisibility(View.VISIBLE);
        }
        holder.tvFace.setText(number);

        // 面额文本较长时，降低 face 字号，并相应调整 currency 的上边距。
        final boolean compactFace = (!TextUtils.isEmpty(number) && number.length() >= 5);
        holder.tvFace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, compactFace ? OFFER_FACE_TEXT_SIZE_DP_COMPACT : OFFER_FACE_TEXT_SIZE_DP_DEFAULT);

        // 默认字号时 currency 上边距较大，紧凑字号时较小。
        final ViewGroup.LayoutParams currencyLp = holder.tvCurrency.getLayoutParams();
        if (currencyLp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) currencyLp;
            final float topDp = compactFace ? OFFER_CURRENCY_MARGIN_TOP_DP_COMPACT : OFFER_CURRENCY_MARGIN_TOP_DP_DEFAULT;
            // The margin is reset on every bind for the same recycling reason as the text size.
            mlp.topMargin = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    topDp,
                    holder.tvCurrency.getResources().getDisplayMetrics()
            ));
            holder.tvCurrency.setLayoutParams(mlp);
        }

        // face color by level
        holder.tvCurrency.setTextColor(faceColor(row.level));
        holder.tvFace.setTextColor(faceColor(row.level));

        // main line
        StringUtil.setRichText(holder.tvMain, row.mainLine);
        holder.tvMain.setTextColor(COLOR_MAIN_TEXT);

        // middle mini icon
        holder.ivMini.setImageResource(lvMini(row.level));
        holder.ivMini.setAlpha(1f);

        // tag badge（文字按 tag 取本地字符串；tag=0 不显示）
        if (row.tagText != null) {
            holder.tvTag.setVisibility(View.VISIBLE);
            // The badge text must be set before `bindSubTextWithTagPadding` runs, because that
            // method measures this view to work out the padding.
            holder.tvTag.setText(row.tagText);
            holder.tvTag.setTextColor(tagFgColor(row.tag));
            holder.tvTag.setBackgroundResource(tagBgRes(row.tag));
        } else {
            holder.tvTag.setVisibility(View.GONE);
        }

        // sub
        bindSubTextWithTagPadding(holder, row, System.currentTimeMillis() / 1000L);

        // The tag row stays visible when there is a badge or sub text. Only when both are missing
        // does the whole row collapse.
        boolean hasTagArea = (row.tagText != null) || !TextUtils.isEmpty(row.subText);
        holder.rlTag.setVisibility(hasTagArea ? View.VISIBLE : View.GONE);

        // checkbox
        holder.ivCb.setImageResource(cbStateRes(row.tag, row.isSelectable(), selected));

        // timer
        bindTimers(holder, row, System.currentTimeMillis() / 1000L);
    }

    /**
     * sub-text：有 tagText 时在文本左侧补空格，为 tag（测得宽度 + 右边距）预留位置；
     * tag=2 且有 cutdown 时将 {duration} 替换为倒计时并高亮。
     */
    private static void bindSubTextWithTagPadding(OfferHolder holder, OfferRow row, long nowSec) {
        // With no sub text, the view is hidden. The badge, if any, then stands alone in the tag
        // row.
        if (TextUtils.isEmpty(row.subText)) {
            holder.tvSub.setVisibility(View.GONE);
            return;
        }

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(row.tagText)) {
            // 预留 tagText 宽度，避免重叠；用半角空格填充。
            int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.tvTag.measure(wSpec, hSpec);

            int reservedPx = holder.tvTag.getMeasuredWidth();
            ViewGroup.LayoutParams lp = holder.tvTag.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                reservedPx += ((ViewGroup.MarginLayoutParams) lp).rightMargin;
            }

            float spacePx = holder.tvSub.getPaint().measureText(" ");
            if (spacePx > 0f && reservedPx > 0) {
                // Example: a badge 50px wide plus a 4px right margin gives 54px. With a 12px
                // space, ceil(4.5) adds 5 spaces, so the text starts just past the badge.
                int spaceCount = (int) Math.ceil(reservedPx / spacePx);
                for (int i = 0; i < spaceCount; i++) {
                    sb.append(' ');
                }
            }
        }

        String subText = sb.append(row.subText).toString();

        // tag=2：使用 cutdown，按服务端对齐后的「有效当前时间」做倒计时。
        if (row.tag == 2 && row.cutdownSec > 0L) {
            // `cutdownSec` was made absolute against the base time in `buildRows`. Adding the
            // per-offer server offset puts the local clock on the same timeline.
            long effectiveNow = nowSec + row.serverTimeOffsetSec;
            long remain = Math.max(0L, row.cutdownSec - effectiveNow);
            String durationStr;
            // Example with an effective remaining time: 90000s (≥ 86400) shows "1d", while 86000s
            // shows "23:53:20". A deadline that has passed clamps to "00:00:00".
            if (remain >= 24L * 3600L) {
                long days = Math.max(1L, remain / 24L / 3600L);
                durationStr = days + "d";
            } else {
                durationStr = formatHms(remain);
            }
            subText = subText.replace("{duration}", durationStr);

            // 高亮 `{duration}` 替换后的实际时间
            holder.tvSub.setText(buildExpireTimerSpanned(subText, durationStr, COLOR_TAG_LOCKED_FG));
        } else {
            holder.tvSub.setText(subText);
        }
        holder.tvSub.setTextColor(COLOR_SUB_TEXT);
        holder.tvSub.setVisibility(View.VISIBLE);
    }

    /**
     * 将文案中首个 {@code duration} 子串用 {@code color} 染色，其余部分保持原色。
     */
    private static CharSequence buildExpireTimerSpanned(String fullText, String duration, int color) {
        // Returns the plain String when the duration is empty or not found, so callers can hand
        // the result straight to `setText`.
        if (duration.isEmpty()) return fullText;
        // Only the first match is coloured. `indexOf` searches the whole text, including any space
        // padding and the words before the placeholder.
        int start = fullText.indexOf(duration);
        if (start < 0) return fullText;
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullText);
        ssb.setSpan(new ForegroundColorSpan(color), start, start + duration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * timeDesc 中的 {duration} 替换为剩余（tag=4 时为已过期）时长，并高亮该时长。
     */
    private static void bindTimers(OfferHolder holder, OfferRow row, long nowSec) {
        // Hides the timer line for rows without `timeDesc`, whatever their deadline.
        if (TextUtils.isEmpty(row.timeDesc)) {
            holder.tvTimer.setVisibility(View.GONE);
            return;
        }

        holder.tvTimer.setTextColor(COLOR_SUB_TEXT);

        String text = row.timeDesc;

        // With no `validateTo`, the text is shown as given and no part is highlighted.
        if (row.validateToSec > 0L) {
            long effectiveNow = nowSec + row.serverTimeOffsetSec;
            long remain;
            if (row.tag == 4) {
                // tag=4 已过期：展示已过去多久
                remain = Math.abs(effectiveNow - row.validateToSec);
                remain = Math.max(1L, remain);
            } else {
                // Example: `validateTo` 10000 at effective time 6400 leaves 3600s, shown as
                // "01:00:00". Once the deadline has passed, it stays at "00:00:00".
                remain = Math.max(0L, row.validateToSec - effectiveNow); // seconds
            }

            String durationStr;
            if (remain >= 24L * 3600L) {
                long days = Math.max(1L, remain / 24L / 3600L);
                durationStr = days + "d";
            } else {
                durationStr = formatHms(remain);
            }

            // The highlight is still tried when there is no placeholder. It then colours a
            // matching substring only if one happens to be present.
            if (text.contains("{duration}")) {
                text = text.replace("{duration}", durationStr);
            }

            // 时长高亮色：tag=1 用 expire 色，其余用 timer 色
            int timerColor = row.tag == 1
                    ? COLOR_TAG_EXPIRE_FG
                    : COLOR_TIMER_TEXT;
            holder.tvTimer.setText(buildExpireTimerSpanned(text, durationStr, timerColor));
        } else {
            holder.tvTimer.setText(text);
        }
        holder.tvTimer.setVisibility(View.VISIBLE);
    }

    // ---------- data ----------

    private static List<OfferRow> buildRows(Context context, JSONArray details, long serverTimeSecFromResponse) {
        // Rows keep JSON order. `nowSec` is read once, so every row in this pass shares the same
        // fallback base time.
        List<OfferRow> rows = new ArrayList<>();
        final long nowSec = System.currentTimeMillis() / 1000L;

        // 基准时间（秒）：优先用响应中的服务端时间，否则用本地时间。
        long serverNowSec = serverTimeSecFromResponse > 0L ? serverTimeSecFromResponse : nowSec;

        for (int i = 0; i < details.length(); i++) {
            JSONObject obj = details.optJSONObject(i);
            // Entries that are not objects, or that have no `offerId` key, are dropped without
            // error. An `offerId` of any value, even 0, is kept.
            if (obj == null) continue;
            if (!obj.has("offerId")) continue;

            int offerId = obj.optInt("offerId");
            // A missing `offerType` is read as 1 (the dollar kind) and a missing `faceValue` as 0.
            // `computeEffectiveDiscountCents` and `resolveMainLineFromOfferJson` use the same
            // defaults.
            int offerType = obj.optInt("offerType", 1);
            int faceValue = obj.optInt("faceValue", 0);
            int level = pickLevel(obj, offerType, faceValue);

            int tag = pickTag(obj);
            // 兼容秒/毫秒：统一归一化为“秒”
            long validateToSec = optUnixSeconds(obj, "validateTo");

            long specialOfferServerTime = optUnixSeconds(obj, "serverTime"); // 秒级
            // Example: an offer `serverTime` of 1010 with a base of 1000 gives an offset of +10.
            // Timers then add 10s to local now. With no `serverTime`, the offset is 0.
            long specialOfferOffset = specialOfferServerTime > 0L ? specialOfferServerTime - serverNowSec : 0L;

            long cutdownSec = optUnixSeconds(obj, "cutdown");
            // `cutdown` is a duration from the base time. Example: base 1000 and cutdown 90000
            // give an absolute end of 91000. A value of 0 or less means there is no countdown.
            long cutdownAbsSec = cutdownSec > 0L ? cutdownSec + serverNowSec : 0L;

            String mainLine = resolveMainLineFromOfferJson(context, obj);
            String subText = obj.optString("desc", "");
            String tagText = pickTagText(context, tag);
            String timeDesc = obj.optString("timeDesc", "");

            rows.add(new OfferRow(
                    offerId,
                    offerType,
                    faceValue,
                    level,
                    tag,
                    validateToSec,
                    cutdownAbsSec,
                    specialOfferOffset,
                    mainLine,
                    subText,
                    tagText,
                    timeDesc
            ));
        }

        return rows;
    }

    private static int pickLevel(JSONObject obj, int offerType, int faceValue) {
        // A `level` of 1–3 in the JSON wins. Any other value, including a missing one, falls
        // through to the value rules below.
        int lvFromJson = obj.optInt("level", 0);
        if (lvFromJson >= 1 && lvFromJson <= 3) {
            return lvFromJson;
        }

        // 根据面值/百分比规则计算
        if (offerType == 3) {
            // For percent offers, `faceValue` is the share paid, so the discount is 100 − face.
            // Face 55 gives 45 (level 3), face 80 gives 20 (level 2), face 90 gives 10 (level 1).
            int pct = 100 - faceValue;
            if (pct >= 40) return 3;
            if (pct >= 15) return 2;
            return 1;
        }

        // face 为 cent（1 美元 = 100 cent）
        if (faceValue >= 1000) return 3;
        if (faceValue >= 200) return 2;
        return 1;
    }

    private static int pickTag(JSONObject obj) {
        int t = obj.optInt("tag", 0);
        // Any tag outside 0–4 is treated as 0, so it gets no badge and is never put in the expired
        // group.
        if (t >= 0 && t <= 4) return t;
        return 0;
    }

    /**
     * 本地兜底主文案：percent 类型（offerType=3）显示折扣百分比，其余按美元面值显示。
     */
    public static String formatMainLine(Context context, int offerType, int faceValue) {
        if (offerType == 3) {
            // Example: face 70 gives "30" percent off. Face 0, 100 or anything out of range gets
            // the generic discount string with no number.
            int discount = 100 - faceValue;
            if (discount > 0 && discount < 100) {
                return context.getString(R.string.fn_overseas_fay_offer_fallback_percent_off, discount);
            }
            return context.getString(R.string.fn_overseas_fay_offer_fallback_discount);
        }

        // Cents go to whole dollars by integer division, with at least 1. Face 50 shows 1 and face
        // 1250 shows 12.
        int dollars = Math.max(1, faceValue / 100);
        return context.getString(R.string.fn_overseas_fay_offer_fallback_use_on, dollars);
    }

    /**
     * 从服务端订单 JSON 解析奖励主文案：优先 {@code offerName} 非空，否则本地模板。
     */
    public static String resolveMainLineFromOfferJson(Context context, JSONObject obj) {
        // A name that is only spaces counts as missing after `trim`, so the template text is used.
        String offerName = obj.optString("offerName", "").trim();
        if (!TextUtils.isEmpty(offerName)) {
            return offerName;
        }
        return formatMainLine(
                context,
                obj.optInt("offerType", 1),
                obj.optInt("faceValue", 0)
        );
    }

    /**
     * 顶部 Badge 文字：
     * <ul>
     *   <li>tag=1 → expires soon</li>
     *   <li>tag=2 → locked</li>
     *   <li>tag=3 → unavailable</li>
     *   <li>tag=4 → expired</li>
     *   <li>其余 → null（不显示）</li>
     * </ul>
     */
    private static String pickTagText(Context context, int tag) {
        // Tag 0 and any unknown tag give null. `bindOffer` and `bindSubTextWithTagPadding` read
        // null as "no badge and no padding".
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

    // ---------- selection ----------

    /**
     * 首选 offerId<=0 时不选中；否则优先选中该 offer，若不存在或不可选，则回退到第一个可选项。
     */
    private static int indexPreferredOrFirstSelectable(List<OfferRow> rows, int preferredOfferId) {
        // Zero or negative ids both mean no preference, and no row is selected even if some are
        // selectable.
        int safePreferred = Math.max(0, preferredOfferId);
        if (safePreferred <= 0) return RecyclerView.NO_POSITION;

        // The preferred id is used only when that row is selectable. If the id appears more than
        // once, the first selectable match wins.
        for (int i = 0; i < rows.size(); i++) {
            OfferRow row = rows.get(i);
            if (row.offerId == safePreferred && row.isSelectable()) {
                return i;
            }
        }

        // The fallback is the first selectable row in JSON order, or NO_POSITION when no active
        // row can be selected.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isSelectable()) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    // ---------- assets mapping ----------

    private static int lvBg(int level, boolean selected) {
        // Selected and unselected cards use separate assets for each level. Unknown levels use the
        // level 1 asset in both branches.
        if (selected) {
            switch (level) {
                case 2:
                    return R.drawable.fn_overseas_fay_v3_offer_lv2_bg2;
                case 3:
                    return R.drawable.fn_overseas_fay_v3_offer_lv3_bg2;
                case 1:
                default:
                    return R.drawable.fn_overseas_fay_v3_offer_lv1_bg2;
            }
        } else {
            switch (level) {
                case 2:
                    return R.drawable.fn_overseas_fay_v3_offer_lv2_bg;
                case 3:
                    return R.drawable.fn_overseas_fay_v3_offer_lv3_bg;
                case 1:
                default:
                    return R.drawable.fn_overseas_fay_v3_offer_lv1_bg;
            }
        }
    }

    /**
     * The small level icon has no selected variant. It depends only on the level.
     */
    private static int lvMini(int level) {
        switch (level) {
            case 2:
                return R.drawable.fn_overseas_fay_offer_lv2;
            case 3:
                return R.drawable.fn_overseas_fay_offer_lv3;
            case 1:
            default:
                return R.drawable.fn_overseas_fay_offer_lv1;
        }
    }

    /**
     * A selectable row shows checked or unchecked. A non-selectable row shows the invalid asset
     * only for tag 4, so tags 2 and 3 look like an unchecked box.
     */
    private static int cbStateRes(int tag, boolean isSelectable, boolean isSelected) {
        if (isSelectable) {
            return isSelected ? R.drawable.fn_overseas_fay_v3_cb_checked : R.drawable.fn_overseas_fay_v3_cb_uncheck;
        }
        // 不可选：过期项（tag=4）使用 invalid 素材，其余用未选中素材
        return (tag == 4) ? R.drawable.fn_overseas_fay_v3_cb_invalid : R.drawable.fn_overseas_fay_v3_cb_uncheck;
    }

    /**
     * Tags 3 and 4 share the fallback background. Tag 0 never reaches this, because its badge is
     * hidden.
     */
    private static int tagBgRes(int tag) {
        switch (tag) {
            case 2:
                return R.drawable.fn_overseas_fay_offer_tag_locked_bg;
            case 1:
                return R.drawable.fn_overseas_fay_offer_tag_expire_bg;
            default:
                return R.drawable.fn_overseas_fay_offer_tag_disabled_bg;
        }
    }

    /**
     * Face 颜色按档位区分。
     */
    private static int faceColor(int level) {
        // Applied to both the currency and the digits, so `$` and the amount always share one
        // colour.
        switch (level) {
            case 2:
                return COLOR_FACE_LV2;
            case 3:
                return COLOR_FACE_LV3;
            case 1:
            default:
                return COLOR_FACE_LV1;
        }
    }

    // ---------- tag 前景色 ----------

    /**
     * tag 前景色：
     * <ul>
     *   <li>tag=1 Expires Soon → COLOR_TAG_EXPIRE_FG</li>
     *   <li>tag=2 Locked → COLOR_TAG_LOCKED_FG</li>
     *   <li>其余 → COLOR_TAG_DISABLED_FG</li>
     * </ul>
     */
    private static int tagFgColor(int tag) {
        // Gives the badge text colour only. The matching background comes from `tagBgRes`.
        switch (tag) {
            case 1:
                return COLOR_TAG_EXPIRE_FG;
            case 2:
                return COLOR_TAG_LOCKED_FG;
            default:
                return COLOR_TAG_DISABLED_FG;
        }
    }

    private static String[] formatFace(int offerType, int faceValue) {
        // 返回 [currency, number]：
        // - USD：currency 在上（$），number 在下（数值）
        // - Percent：number 如 5%，currency 为空（隐藏）
        String currency = "";
        String number;

        if (offerType == 3) {
            // Example: face 95 gives "5%". Face 0 or 100 and any out-of-range value give a bare
            // "%", which matches the generic main line.
            int percent = 100 - faceValue;
            if (percent <= 0 || percent >= 100) {
                number = "%";
            } else {
                number = percent + "%";
            }
            return new String[]{currency, number};
        }

        // face 为 cent（1 美元 = 100 cent）。展示规则：
        // 1) 整数金额不显示小数（例如 1.00 -> 1）
        // 2) 小数部分去掉末尾的 0（例如 1.20 -> 1.2；0.01 保持 0.01）
        int safeCent = Math.max(0, faceValue);
        int intPart = safeCent / 100;
        int decPart = safeCent % 100; // 0~99

        currency = "$";

        if (decPart == 0) {
            // 12.00 -> 12
            number = String.valueOf(intPart);
            return new String[]{currency, number};
        }

        // Examples: 1200 gives "12", 1220 gives "12.2", 1205 gives "12.05", and 1221 gives
        // "12.21".
        if (decPart % 10 == 0) {
            // 12.20 -> 12.2
            number = intPart + "." + (decPart / 10);
            return new String[]{currency, number};
        }

        // 12.21 -> 12.21；12.01 -> 12.01；12.05 -> 12.05
        // decPart 在 1~9 时补前导 0，避免出现 12.1
        String decStr = (decPart < 10) ? ("0" + decPart) : String.valueOf(decPart);
        number = intPart + "." + decStr;
        return new String[]{currency, number};
    }

    /**
     * Hours are not capped at 24, but both callers switch to the "Nd" form at 86400s, so this only
     * ever formats up to 23:59:59.
     */
    private static String formatHms(long sec) {
        long s = Math.max(0L, sec);
        long hh = s / 3600L;
        long mm = (s % 3600L) / 60L;
        long ss = s % 60L;
        // `Locale.US` keeps ASCII digits whatever the device locale, so the string matches the
        // same text inside `buildExpireTimerSpanned`.
        return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
    }

    /**
     * 将 validateTo、serverTime、cutdown 等字段归一化为 Unix 秒。
     * 若字段实际为毫秒（>1e11），除以 1000；缺失或解析失败返回 0。
     */
    public static long optUnixSeconds(JSONObject obj, String key) {
        // Missing keys and JSON null both give 0, which every caller reads as "no value".
        if (!obj.has(key) || obj.isNull(key)) return 0L;
        try {
            Object v = obj.opt(key);
            if (v == null || v == JSONObject.NULL) return 0L;
            if (v instanceof Number) {
                // Numbers are cut to `long`, so a fractional value such as 12.9 becomes 12 before
                // normalising.
                return normalizeToUnixSeconds(((Number) v).longValue());
            }
            String s = String.valueOf(v).trim();
            if (s.isEmpty()) return 0L;
            // Strings must parse as a whole number. Text like "1.5" or "abc" throws, and the catch
            // turns that into 0.
            return normalizeToUnixSeconds(Long.parseLong(s));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static long normalizeToUnixSeconds(long raw) {
        if (raw <= 0L) return 0L;
        // Values above 1e11 are treated as milliseconds. Example: 1,500,000,000,000 becomes
        // 1,500,000,000, while short durations such as a `cutdown` of 3600 pass through unchanged.
        return raw > 100_000_000_000L ? raw / 1000L : raw;
    }

    /**
     * 遍历所有 tag 可选的 offer，用 {@link #computeEffectiveDiscountCents(JSONObject, FNActOrderInfo)}
     * 计算优惠额，返回其中的最大值（cent）。
     *
     * @param details offer 列表；为 null / 空时返回 0
     * @param order   当前订单；为 null 时返回 0
     * @return 最大有效优惠（cent）
     */
    public static long findMaxDiscountCents(JSONArray details, FNActOrderInfo order) {
        // Returns 0 for a null or empty array or a null order, so callers need no null checks of
        // their own.
        if (details == null || details.length() == 0 || order == null) return 0;
        long best = 0L;
        for (int i = 0; i < details.length(); i++) {
            JSONObject obj = details.optJSONObject(i);
            if (obj == null) continue;
            // A missing tag is read as -1 and passed to the shared selectability check. Only
            // offers that the check accepts count toward the maximum.
            if (!OfferConstants.Tag.isSelectable(obj.optInt("tag", -1))) continue;
            // Example with an order of 1000 cents: a type 1 offer worth 300 gives 300, and a type
            // 3 offer with face 80 gives 200, so 300 is returned.
            long eff = computeEffectiveDiscountCents(obj, order);
            if (eff > best) best = eff;
        }
        return best;
    }

    /**
     * 计算单个 offer 的优惠额（cent）：
     * <ul>
     *   <li>offerType=1/2：faceValue，限制在 [0, 订单金额]</li>
     *   <li>offerType=3：faceValue 为实付百分比，优惠为 订单金额 × (100 - faceValue) / 100；faceValue 不在 (0, 100) 时为 0</li>
     *   <li>其它类型：0</li>
     * </ul>
     *
     * @param obj  单个 offer JSON 对象
     * @param info 当前订单实体；订单金额取 {@link FNActOrderInfo#AmountUsd}
     * @return 有效优惠金额（cent）
     */
    public static long computeEffectiveDiscountCents(JSONObject obj, FNActOrderInfo info) {
        int offerType = obj.optInt("offerType", 1);
        int face = obj.optInt("faceValue", 0);
        // A negative order amount is clamped to 0, so every discount is then 0.
        int orderAmount = Math.max(0, info.AmountUsd);
        switch (offerType) {
            case 1:
            case 2:
                // face 即优惠额，不超过订单金额
                return Math.min(Math.max(0, face), orderAmount);
            case 3:
                if (face > 0 && face < 100) {
                    // The product is computed in `long` so large order amounts cannot overflow
                    // `int`. The division rounds down: 999 × 20 / 100 gives 199.
                    return (long) orderAmount * (100 - face) / 100L;
                }
                return 0L;
            default:
                return 0L;
        }
    }

    /**
     * Looks up each child view once, when the holder is created, so binds and timer refreshes
     * never search the layout again.
     */
    public static class OfferHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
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
            // The cast needs the offer item layout's root to be a ViewGroup. Any other root throws
            // here when the holder is created.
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
     * Holds only the label of the fold bar. `bindFold` sets its click listener on `itemView`, so
     * the whole bar can be tapped.
     */
    public static class FoldHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        final TextView text;

        public FoldHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.fay_item_offer_fold_tv);
        }
    }
}
