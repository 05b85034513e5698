/*
 * Shows a horizontally scrolling progress track. setData parses a JSON array into Node records and
 * places one icon container per node at i * itemSpacing. It also computes shared state
 * (lastDoneIndex, mExpectAchieve, mLocalCurrencyCode). The inner ProgressLayerView reads that
 * state to measure and draw the line, markers and prices beneath the icons. An endlessly repeating
 * ValueAnimator shifts the dash phase of dashed segments drawn past the last consecutive reached
 * node. The animator is restarted by attach, setData and notifyPTypeChanged, and stopped on
 * detach. After new data the view scrolls so the first unfinished node shows with its predecessor
 * on the left.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.liboversea.R;
import com.fensatec.sdk.overseas.fay.FayDeckManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single scrollable child is root; icon positions and marker positions share the same x
 * formula so that each icon sits above its marker.
 */
public class TotalProgressV3View extends HorizontalScrollView {
    private static final String TAG = TotalProgressV3View.class.getSimpleName();
    // 子项水平间距（dp）
    static final int ITEM_SPACING_DP = 70;
    // 子项尺寸（dp）
    static final int ITEM_SIZE_DP = 42;
    // 子项内容横向内边距（dp）
    private static final int ITEM_PAD_HORIZONTAL_DP = 6;
    /**
     * One parsed entry. Status 1 means reached; any other value is drawn as unreached. usdAmt is
     * compared with expectTotalAmount to decide whether an unreached node is expected to be
     * reached.
     */
    private static class Node {
        int status;
        String img;
        String num;     // 显示用文字
        String localPrice;    // 本地货币价格，如 "￥30"
        String usdPrice;      // 美元参考价格，如 "$4.2"
        long usdAmt;       // 美元参考价
        String lcc;         //本地货币类型
    }
    /**
     * Cleared and refilled by setData; list order is the left-to-right order on screen, read by
     * layout, scrolling and ProgressLayerView.
     */
    private final List<Node> nodes = new ArrayList<>();   // 当前显示的节点列表
    private final int itemSpacing;       // 子项水平间距（px）
    private final int itemSize;          // 子项尺寸（px）
    private final int itemPadTop;           // 子项顶部内边距（px）
    private final int itemPadBottom;
    private final int itemPadEnd;           // 子项末尾内边距（px）
    private final int itemPadStart;
    private final int lineTail;
    private final int markerWidth;
    private final int markerHeight;       // 未完成节点标记高度（同时为底色线宽度）
    private final int localPriceMarginTop;    // 本地价格文字顶部外间距
    private final float markerRadius;      // 未完成节点标记圆角半径
    private final int dp4;
    private final int markerCircleSize;    // 已达成节点白色外圆直径
    private final int markerCircleDisplaySize;    // 已达成节点蓝色内圆直径
    private RelativeLayout root;
    private FrameLayout llEventIcon;
    private ProgressLayerView progressLayerView;
    /**
     * Compared with a strict greater-than against each node's usdAmt, so a node whose usdAmt
     * equals this total is not treated as expected.
     */
    private long expectTotalAmount = 0;      // 预期总额度
    private ValueAnimator progressAnimator;  // 进度流动动画
    private float animFraction = 0f;         // 0→1 控制虚线流动相位
    /**
     * Number of leading status==1 nodes, which is also the index of the first unreached node;
     * statuses 1,1,0,1 give 2.
     */
    private int lastDoneIndex = 0;
    private final Paint baseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);       // 底色线（灰色背景线）
    private final Paint reachLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);    // 实线：起点 → 最后一个连续已达成节点
    private final Paint expectReachLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);    // 虚线：已达成节点 → 预期可达成节点（进度动画）
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);         // 小圆点（未完成节点）
    private final Paint reachCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);         // 已达成节点的白色外圈
    private final Paint localPricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);         // 本地货币价格文字
    private final Paint usdPricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);         // 美元参考价格文字
    private String mLocalCurrencyCode = "USD";
    /**
     * True when at least one unreached node has usdAmt below expectTotalAmount; recomputed only in
     * setData.
     */
    private boolean mExpectAchieve = false;
    /**
     * Set by notifyPTypeChanged; when true no animation runs and expected nodes are drawn as plain
     * unreached markers.
     */
    private boolean mRemoveProgressAnim = false;

    public TotalProgressV3View(Context context) {
        this(context, null);
    }

    public TotalProgressV3View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Precomputes pixel sizes and paints, then builds root (a RelativeLayout) holding the icon
     * strip llEventIcon and the progress layer placed directly below the icon row.
     */
    public TotalProgressV3View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(false);
        setPadding(0, DensityUtil.dp2px(context, 2), 0, 0);
        setClipToPadding(true);
        // Clipping is disabled here and on the nested containers so achieve masks and markers may
        // draw past their bounds.
        setClipChildren(false);

        // 预计算像素值
        dp4 = DensityUtil.dp2px(context, 4);
        itemSpacing = DensityUtil.dp2px(context, ITEM_SPACING_DP);
        itemSize = DensityUtil.dp2px(context, ITEM_SIZE_DP);
        itemPadTop = DensityUtil.dp2px(context, 6);
        itemPadBottom = DensityUtil.dp2px(context, 8);
        itemPadEnd = 0;
        itemPadStart = DensityUtil.dp2px(context, ITEM_PAD_HORIZONTAL_DP);
        lineTail = 0;
        // The base line stroke (markerHeight, 5dp) is wider than this 3dp stroke, so grey stays
        // visible around the blue line.
        int markerThickness = DensityUtil.dp2px(context, 3);// 已达成线与虚线的线宽
        markerWidth = DensityUtil.dp2px(context, 5);
        markerHeight = markerWidth;
        markerRadius = markerHeight / 2f;
        markerCircleSize = DensityUtil.dp2px(context, 9);
        // A 9dp white circle under an 8dp blue one leaves a thin white ring around reached
        // markers.
        markerCircleDisplaySize = DensityUtil.dp2px(context, 8);
        localPriceMarginTop = DensityUtil.dp2px(context, 4);

        // 底色线画笔（灰色）
        baseLinePaint.setColor(Color.parseColor("#C7CFDD"));
        baseLinePaint.setStrokeWidth(markerHeight);
        baseLinePaint.setStrokeCap(Paint.Cap.ROUND);// 设置线帽为ROUND（使线的两端为圆形）

        reachLinePaint.setColor(Color.parseColor("#2F7BFF"));
        reachLinePaint.setStrokeWidth(markerThickness);
        reachLinePaint.setStrokeCap(Paint.Cap.ROUND);// 设置线帽为ROUND（使线的两端为圆形）

        // 预期线：蓝色虚线，进度动画绘制
        expectReachLinePaint.setColor(Color.parseColor("#2F7BFF"));
        expectReachLinePaint.setStrokeWidth(markerThickness);
        expectReachLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // 未到达节点：灰色
        circlePaint.setColor(Color.parseColor("#B1BAC8"));

        reachCirclePaint.setColor(Color.parseColor("#2F7BFF"));// 已到达节点：蓝色

        // 白圈画笔（已达成节点外圈，绘制在 reachCirclePaint 之下）
        cursorPaint.setColor(Color.WHITE);

        // 本地货币价格文字（节点下方，9dp 粗体）
        localPricePaint.setColor(Color.parseColor("#344669"));
        localPricePaint.setTextSize(DensityUtil.dp2px(context, 9));
        localPricePaint.setTextAlign(Paint.Align.CENTER);
        localPricePaint.setTypeface(Typeface.DEFAULT_BOLD);

        // 美元参考价格文字（本地价格下方，8dp）
        usdPricePaint.setColor(Color.parseColor("#344669"));
        usdPricePaint.setTextSize(DensityUtil.dp2px(context, 8));
        usdPricePaint.setTextAlign(Paint.Align.CENTER);

        // 内部直接添加一个 RelativeLayout
        root = new RelativeLayout(context);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.setLayoutParams(rootParams);
        llEventIcon = new FrameLayout(context);
        // 水平内边距让首节点中心对齐线的起点
        llEventIcon.setPadding(itemPadStart, 0, itemPadStart, 0);
        root.addView(llEventIcon, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // 进度层位于图标区域下方
        progressLayerView = new ProgressLayerView(context);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin equals one icon row's height (top pad + icon + bottom pad), so the line
        // starts right under the icons.
        progressParams.topMargin = itemPadTop + itemSize + itemPadBottom;
        root.addView(progressLayerView, progressParams);

        addView(root);

        root.setClipChildren(false);
        root.setClipToPadding(false);
        llEventIcon.setClipChildren(false);
        llEventIcon.setClipToPadding(false);
    }

    /**
     * 渲染进度数据。
     *
     * @param expectTotalAmount 预期累计金额，单位 USD
     * @param data              每个节点的数据，status：0-未达成，1-已达成
     */
    public void setData(long expectTotalAmount, JSONArray data) {
        // Null array entries are skipped, so a node's list index can differ from its array index;
        // missing keys fall back to optInt/optLong/optString defaults.
        FNLog.d("setData >> expectTotalAmount:" + expectTotalAmount);
        this.expectTotalAmount = expectTotalAmount;
        nodes.clear();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject event = data.optJSONObject(i);
                if (event == null) continue;
                Node node = new Node();
                node.status = event.optInt("status", 0);
                node.img = event.optString("img");
                node.num = event.optString("num");
                //{"lc":"$27","usd":"$40.00"}
                node.localPrice = event.optString("lc");
                node.usdPrice = event.optString("usd");
                node.usdAmt = event.optLong("usdAmt");
                node.lcc = event.optString("lcc");
                nodes.add(node);
            }
        }

        // 更新容器宽度
        RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) llEventIcon.getLayoutParams();
        // Both size and newWidth reduce to itemSize because itemPadEnd and lineTail are 0.
        int size = itemPadEnd + itemSize;
        int newWidth = itemSize + lineTail;
        llEventIcon.setPadding(itemPadStart, 0, itemPadStart, 0);
        // Width covers both paddings, the gaps between nodes, one item and dp4; with density 2 and
        // 3 nodes: 12 + 2*140 + 84 + 12 + 8 = 396px.
        llParams.width = itemPadStart + Math.max(nodes.size() - 1, 0) * itemSpacing + Math.max(size, newWidth) + itemPadStart + dp4;
        llEventIcon.setLayoutParams(llParams);
        // Old containers are removed before the rebuild, otherwise repeated setData calls would
        // stack icons.
        llEventIcon.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int childHeight = itemPadTop + itemSize + itemPadBottom;
        // Both flags are reset before the loop. mLocalCurrencyCode ends as the last non-empty,
        // non-USD lcc, or stays USD.
        mExpectAchieve = false;
        mLocalCurrencyCode = "USD";
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (!TextUtils.isEmpty(node.lcc) && !"USD".equals(node.lcc)) {
                mLocalCurrencyCode = node.lcc;
            }
            if (!mExpectAchieve && node.status == 0 && expectTotalAmount > node.usdAmt) {
                mExpectAchieve = true;
            }
            FrameLayout container = new FrameLayout(getContext());
            container.setClipChildren(false);
            container.setClipToPadding(false);

            // root is passed only so the inflated layout gets layout params; attachToRoot is false
            // and the view goes into container.
            View firstBonusView = inflater.inflate(R.layout.fn_overseas_fay_v3_item_act_node, root, false);
            ImageView ivIcon = firstBonusView.findViewById(R.id.fay_v3_item_first_bonus_iv_icon);
            Glide.with(ivIcon).load(node.img).into(ivIcon);
            TextView tvName = firstBonusView.findViewById(R.id.fay_v3_item_first_bonus_tv_name);
            if (!TextUtils.isEmpty(node.num)) {
                tvName.setText(node.num);
                tvName.setVisibility(View.VISIBLE);
            } else {
                tvName.setVisibility(View.GONE);
            }
            FrameLayout.LayoutParams itemLayoutParams = new FrameLayout.LayoutParams(itemSize, itemSize);
            itemLayoutParams.gravity = Gravity.START | Gravity.TOP;
            itemLayoutParams.topMargin = itemPadTop;
            container.addView(firstBonusView, itemLayoutParams);

            View achieveMaskView = inflater.inflate(R.layout.fn_overseas_fay_v3_item_first_bonus_achieve, root, false);
            // The achieve overlay covers the top padding plus the icon and is shown only for
            // reached nodes.
            achieveMaskView.setVisibility(node.status == 1 ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams maskLayoutParams = new FrameLayout.LayoutParams(size, itemPadTop + itemSize);
            maskLayoutParams.gravity = Gravity.START | Gravity.TOP;
            container.addView(achieveMaskView, maskLayoutParams);

            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(size, childHeight);
            // The left margin i * itemSpacing plus llEventIcon's itemPadStart padding matches
            // ProgressLayerView's x of LEFT_DP + i * itemSpacing, which keeps icons and markers
            // aligned.
            containerParams.leftMargin = i * itemSpacing;
            llEventIcon.addView(container, containerParams);
        }
        // Must run after the loop, because startProgressAnimIfNeeded reads mExpectAchieve computed
        // above.
        updateProgressState();
        progressLayerView.requestLayout();
        progressLayerView.invalidate();
        // 自动滚动到首个未完成的节点
        post(() -> scrollToIndex(getFirstUnfinishedIndex()));
    }

    /**
     * 返回首个未完成（status==0）的 node 下标
     */
    public int getFirstUnfinishedIndex() {
        // If every node is reached this returns the last index; an empty list returns 0, which
        // scrollToIndex then ignores.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).status == 0) {
                return i;
            }
        }
        return Math.max(nodes.size() - 1, 0);
    }

    /**
     * 滚动到指定节点，左侧保留前一个节点
     */
    public void scrollToIndex(int index) {
        if (index < 0 || nodes.isEmpty()) {
            return;
        }
        int targetX;
        // The index is clamped to the last node, and the scroll keeps one node to the left; with
        // spacing 140px, index 3 scrolls to 280px, and indexes 0 and 1 scroll to 0.
        targetX = Math.max((Math.min(index, nodes.size() - 1) - 1) * itemSpacing, 0);
        int finalTargetX = targetX;
        // Posted so the scroll runs after the pending layout has given the content its new width.
        post(() -> smoothScrollTo(finalTargetX, 0));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startProgressAnimIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgressAnim();
        super.onDetachedFromWindow();
    }

    /**
     * 传入的 pType 与当前 iabPType 相同时关闭进度动画，否则开启；状态未变化时不处理。
     */
    public void notifyPTypeChanged(int prevPType) {
        // The animation is removed when the passed type equals the current iabPType from
        // FayDeckManager.
        boolean removeProgressAnim = prevPType == FayDeckManager.getInstance().getIabPType();
        if (mRemoveProgressAnim == removeProgressAnim) {
            return;
        }
        mRemoveProgressAnim = removeProgressAnim;
        // Rerunning the progress update either restarts the animator or just invalidates the
        // layer. The onDraw branch on mRemoveProgressAnim then repaints expected nodes.
        updateProgressState();
    }

    /**
     * 计算从头开始连续已达成的节点数，并按需启动进度动画
     */
    private void updateProgressState() {
        // Counts only the unbroken run from index 0; a reached node after the first unreached one
        // does not extend it.
        lastDoneIndex = 0;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).status == 1) {
                lastDoneIndex = i + 1;
            } else {
                break;
            }
        }
        startProgressAnimIfNeeded();
    }

    /**
     * 存在未达成节点且预期金额可达成时启动虚线流动动画；关闭动画时只刷新进度层。
     */
    private void startProgressAnimIfNeeded() {
        // Stopping first guarantees a single animator and resets animFraction before any early
        // return.
        stopProgressAnim();
        if (mRemoveProgressAnim == true) {
            progressLayerView.invalidate();
            return;
        }
        // lastDoneIndex equal to nodes.size() means all nodes are reached, so there is nothing to
        // animate toward.
        if (lastDoneIndex < 0 || lastDoneIndex >= nodes.size()) {
            return;
        }
        if (mExpectAchieve == false) {
            return;
        }
        // Runs 0 to 1 every 2000ms, restarting endlessly. Each frame stores the fraction and
        // redraws only the progress layer.
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(2000);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(anim -> {
            animFraction = (float) anim.getAnimatedValue();
            progressLayerView.invalidate();
        });
        progressAnimator.start();
    }

    private void stopProgressAnim() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        // Resetting the fraction makes a restarted animation begin from the same dash phase.
        animFraction = 0f;
    }

    // 进度条层：绘制进度线、节点标记与价格文字
    private class ProgressLayerView extends View {
        // 上边距
        private final int TOP_DP;
        // 左边距
        private final int LEFT_DP;
        // 右边距
        private final int RIGHT_DP;
        private final int BOTTOM_DP;
        private final RectF markerRect = new RectF();
        private final float dashLength;// 虚线每段实线长度（px）
        private final float dashGap;// 虚线每段间隔长度（px）
        private final float dashCycle;

        /**
         * LEFT_DP equals itemPadStart so marker centres line up with icon centres. Dashes are 6dp
         * on and 6dp off, a 12dp cycle.
         */
        public ProgressLayerView(Context context) {
            super(context);
            TOP_DP = 0;
            LEFT_DP = itemPadStart;
            RIGHT_DP = dp4;
            BOTTOM_DP = dp4;
            dashLength = DensityUtil.dp2px(context, 6);
            dashGap = DensityUtil.dp2px(context, 6);
            dashCycle = dashLength + dashGap;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            FNLog.v(TAG, "onMeasure >> widthMeasureSpec:" + MeasureSpec.getSize(widthMeasureSpec) + " heightMeasureSpec:" + MeasureSpec.getSize(heightMeasureSpec));
            // Height stacks the taller marker, the price margin, the local price text height and
            // BOTTOM_DP; the USD text height is added below when the local currency is not USD.
            float itemHeight = Math.max(markerHeight, markerCircleSize);
            float titleBounds = localPricePaint.descent() - localPricePaint.ascent();
            float usdSize = usdPricePaint.descent() - usdPricePaint.ascent();
            int totalHeight = (int) (TOP_DP + itemHeight + localPriceMarginTop + titleBounds + BOTTOM_DP);
            // 无数据时宽度取测量规格
            int w;
            if (nodes.isEmpty()) {
                // With no nodes the width simply takes the size offered by the parent's measure
                // spec.
                w = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                w = LEFT_DP + Math.max(nodes.size() - 1, 0) * itemSpacing + itemSize + lineTail + RIGHT_DP;
                if (!"USD".equals(mLocalCurrencyCode)) {
                    totalHeight = totalHeight + (int) usdSize;
                }
            }
            setMeasuredDimension(w, totalHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (nodes.isEmpty()) {
                return;
            }
            float itemHeight = Math.max(markerHeight, markerCircleSize);
            // lineY is the vertical centre of the tallest marker. The local price baseline sits
            // below the marker by the margin plus half a text height, and the USD baseline a
            // further half height of each text lower.
            float lineY = TOP_DP + itemHeight / 2f;
            float textHeight = localPricePaint.descent() - localPricePaint.ascent();
            float localPriceBaseline = lineY + itemHeight / 2f + localPriceMarginTop + textHeight / 2f;
            float usdBaseline = localPriceBaseline + textHeight / 2f + (usdPricePaint.descent() - usdPricePaint.ascent()) / 2f;
            float firstCenterX = LEFT_DP + itemSize / 2f;

            // 底色线（灰色背景线）永久绘制，不调用 pathEffect，保持实线
            canvas.drawLine(LEFT_DP, lineY, firstCenterX + Math.max(nodes.size() - 1, 0) * itemSpacing, lineY, baseLinePaint);

            // 已达成部分实线
            if (lastDoneIndex > 0) {
                // Ends at the centre of the last consecutive reached node; lastDoneIndex 2 ends at
                // firstCenterX + itemSpacing, the centre of node 1.
                canvas.drawLine(LEFT_DP, lineY, firstCenterX + (Math.min(lastDoneIndex, nodes.size()) - 1) * itemSpacing, lineY, reachLinePaint);
            }

            int moveTimes = 0;
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                float cx = firstCenterX + i * itemSpacing;

                // Reached nodes, and unreached nodes below the expected total while animation is
                // allowed, get the blue marker. The latter are counted in moveTimes; all others
                // get a grey rounded square.
                if (node.status == 1) {//已完成
                    drawReachedMarker(canvas, cx, lineY);
                } else if (node.status == 0 && !mRemoveProgressAnim && expectTotalAmount > node.usdAmt) {
                    moveTimes++;
                    drawReachedMarker(canvas, cx, lineY);
                } else {
                    markerRect.set(cx - markerWidth / 2f, lineY - markerHeight / 2f,
                            cx + markerWidth / 2f, lineY + markerHeight / 2f);
                    canvas.drawRoundRect(markerRect, markerRadius, markerRadius, circlePaint);
                }

                // 节点下方：本地货币价格（粗体）
                if (!TextUtils.isEmpty(node.localPrice)) {
                    canvas.drawText(node.localPrice, cx, localPriceBaseline, localPricePaint);
                }

                // 美元参考价（本地货币非 USD 才显示）
                if (!"USD".equals(mLocalCurrencyCode) && !"USD".equals(node.lcc) && !TextUtils.isEmpty(node.usdPrice)) {
                    canvas.drawText("(" + node.usdPrice + ")", cx, usdBaseline, usdPricePaint);
                }
            }
            // Dashed segments are drawn only while an animator exists, so a stopped animation
            // leaves only solid lines and markers.
            if (progressAnimator != null && !mRemoveProgressAnim) {
                if (mExpectAchieve == true && lastDoneIndex < nodes.size()) {
                    // The phase falls from one full cycle to 0 as the fraction rises. The dashes
                    // appear to travel rightward, toward the expected nodes.
                    float dashPhase = (1f - animFraction) * dashCycle;
                    expectReachLinePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, dashPhase));
                    for (int i = 0; i < moveTimes; i++) {
                        // Segment i starts at the white ring's right edge of node
                        // lastDoneIndex+i-1, or at LEFT_DP for node 0. It ends at the blue
                        // circle's left edge of node lastDoneIndex+i.
                        float lineLeft = lastDoneIndex + i == 0 ? LEFT_DP : firstCenterX + markerCircleSize / 2f + (lastDoneIndex + i - 1) * itemSpacing;
                        float lineRight = firstCenterX + (lastDoneIndex + i) * itemSpacing - markerCircleDisplaySize / 2f;
                        if (lineRight > lineLeft) {
                            canvas.drawLine(lineLeft, lineY, lineRight, lineY, expectReachLinePaint);
                        }
                    }
                    // Cleared after the loop so the paint carries no dash effect outside this
                    // block.
                    expectReachLinePaint.setPathEffect(null);
                }
            }
        }

        private void drawReachedMarker(Canvas canvas, float cx, float lineY) {
            // The white circle is drawn first and the smaller blue circle over it; reversing the
            // order would hide the blue centre.
            canvas.drawCircle(cx, lineY, markerCircleSize / 2f, cursorPaint);
            canvas.drawCircle(cx, lineY, markerCircleDisplaySize / 2f, reachCirclePaint);
        }
    }
}
