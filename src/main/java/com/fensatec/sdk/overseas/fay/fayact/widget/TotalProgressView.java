/*
 * Shows a horizontally scrolling row of reward tiers above a progress track. setData parses a JSON
 * array into Node records, places one inflated icon container per node in llEventIcon at fixed
 * itemSpacing steps, and then sizes the inner ProgressLayerView under the icons. ProgressLayerView
 * draws a grey track, a solid line through the leading done nodes, a marker and price text per
 * node, and an animated dashed line toward unfinished nodes whose usdAmt is below
 * expectTotalAmount. The outer view writes nodes, lastDoneIndex, mExpectAchieve,
 * mLocalCurrencyCode and animFraction, and onDraw reads them. The animator is restarted by
 * updateProgressState and onAttachedToWindow, and it is cancelled on detach and before each
 * restart.
 */
package com.fensatec.sdk.overseas.fay.fayact.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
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
 * HorizontalScrollView takes a single child, so root holds both the icon row and the progress
 * layer, and the two scroll together.
 */
public class TotalProgressView extends HorizontalScrollView {

    private static final String TAG = "TotalProgressView";

    private final RelativeLayout root;
    private final FrameLayout llEventIcon;
    private final ProgressLayerView progressLayerView;

    private final int dp4;
    private final int itemSpacing;
    private final int itemSize;
    // 圆点宽度
    private final int markerWidth;
    // 圆点高度
    private final int markerHeight;
    // 圆点半径
    private final float markerRadius;
    // 达成圆点尺寸
    private final int markerCircleSize;
    // 达成圆点展示尺寸
    private final int markerCircleDisplaySize;
    // 价格顶部间距
    private final int localPriceMarginTop;

    // 总进度，u
    private long expectTotalAmount = 0;
    /**
     * Nodes are kept in JSON array order, and each setData call rebuilds the list.
     */
    private final List<Node> nodes = new ArrayList<>();
    // 当前动画进度，从0f->1f 线性变化
    private float animFraction = 0f;
    // 最后一个已完成节点索引
    private int lastDoneIndex = 0;
    // 本地currencyCode
    private String mLocalCurrencyCode = "USD";
    // 期望是否达成首充奖励
    private boolean mExpectAchieve = false;
    /**
     * When true, the dashed animation is not started and expected-but-unfinished nodes are drawn
     * with the plain marker; only notifyPTypeChanged changes it.
     */
    private boolean mRemoveProgressAnim = false;

    /**
     * This is non-null only while an animation is running; onDraw draws the dashed segments only
     * when it is set.
     */
    private ValueAnimator progressAnimator;

    // 轨道线画笔
    private final Paint baseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 进度线画笔
    private final Paint reachLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 期望达成进度线画笔
    private final Paint expectReachLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 圆点画笔
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 达成圆点画笔
    private final Paint reachCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 原点游标画笔
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 文本画笔
    private final Paint localPricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Draws the smaller parenthesised dollar price under the local price.
     */
    private final Paint usdPricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 达成状态图片
    private final Bitmap reachCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fn_overseas_fay_reach_circle);

    public TotalProgressView(Context context) {
        this(context, null);
    }

    public TotalProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the whole view tree in code; field initializers, including the bitmap decode, have
     * already run by the time this body executes after super().
     */
    public TotalProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With fillViewport off, root keeps its own measured width, so rows wider than the view
        // can scroll.
        setFillViewport(false);

        // 4
        dp4 = DensityUtil.dp2px(context, 4);
        // 74
        itemSpacing = DensityUtil.dp2px(context, 74);
        // 82
        itemSize = DensityUtil.dp2px(context, 82);
        // 5 圆点尺寸
        markerWidth = markerHeight = DensityUtil.dp2px(context, 5);
        // Width equals height, so this corner radius makes the unreached marker a filled circle.
        markerRadius = markerHeight / 2f;
        // If the bitmap fails to decode, decodeResource returns null and a smaller circle is drawn
        // with the paint instead (12dp rather than 18dp).
        markerCircleSize = DensityUtil.dp2px(context, reachCircleBitmap == null ? 12 : 18);
        // Used only to inset the end of each dashed segment before a node's marker.
        markerCircleDisplaySize = DensityUtil.dp2px(context, reachCircleBitmap == null ? 14 : 16);
        // 4
        localPriceMarginTop = DensityUtil.dp2px(context, 4);

        baseLinePaint.setColor(Color.parseColor("#C7CFDD"));
        baseLinePaint.setStrokeWidth(markerHeight);
        baseLinePaint.setStrokeCap(Paint.Cap.ROUND);
        reachLinePaint.setColor(Color.parseColor("#F26A2D"));
        reachLinePaint.setStrokeWidth(DensityUtil.dp2px(context, 3));
        reachLinePaint.setStrokeCap(Paint.Cap.ROUND);
        expectReachLinePaint.setColor(Color.parseColor("#DD9C85"));
        expectReachLinePaint.setStrokeWidth(DensityUtil.dp2px(context, 3));
        expectReachLinePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setColor(Color.parseColor("#B1BAC8"));
        reachCirclePaint.setColor(Color.parseColor("#F05923"));
        cursorPaint.setColor(Color.WHITE);
        localPricePaint.setColor(Color.parseColor("#344669"));
        localPricePaint.setTextSize(DensityUtil.dp2px(context, 10));
        localPricePaint.setTextAlign(Paint.Align.CENTER);
        localPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
        usdPricePaint.setColor(Color.parseColor("#344669"));
        usdPricePaint.setTextSize(DensityUtil.dp2px(context, 8));
        usdPricePaint.setTextAlign(Paint.Align.CENTER);

        root = new RelativeLayout(context);
        RelativeLayout.LayoutParams parentLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        parentLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.setLayoutParams(parentLp);

        // FrameLayout
        llEventIcon = new FrameLayout(context);
        llEventIcon.setPadding(dp4, 0, dp4, 0);
        root.addView(llEventIcon, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // progressLayerView
        progressLayerView = new ProgressLayerView(context);
        // 将 progressLayerView 放到 llEventIcon 下方
        RelativeLayout.LayoutParams progressLayerViewLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Places the progress layer itemSize down, less the price margin, so the track starts just
        // under the bottom edge of the icons.
        progressLayerViewLp.topMargin = itemSize - localPriceMarginTop;
        root.addView(progressLayerView, progressLayerViewLp);

        addView(root);
    }

    /**
     * Replaces all content; it must run on the UI thread because it adds views. A null array
     * leaves the view empty, and items that are not objects are skipped, so node indexes count
     * only the kept items.
     */
    public void setData(long expectTotalAmount, JSONArray jsonArray) {
        FNLog.d("setData >> expectTotalAmount:" + expectTotalAmount);
        this.expectTotalAmount = expectTotalAmount;
        nodes.clear();
        llEventIcon.removeAllViews();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                if (null != item) {
                    Node node = new Node();
                    // A missing status defaults to 0 (unfinished). Only 1 counts as done; any
                    // other value draws the plain marker.
                    node.status = item.optInt("status", 0);
                    node.img = item.optString("img");
                    node.num = item.optString("num");
                    node.localPrice = item.optString("lc");
                    node.usdPrice = item.optString("usd");
                    // A missing usdAmt becomes 0, so that node counts as expected-reached whenever
                    // expectTotalAmount is positive.
                    node.usdAmt = item.optLong("usdAmt");
                    node.lcc = item.optString("lcc");
                    nodes.add(node);
                }
            }
        }

        // llEventIcon校准
        RelativeLayout.LayoutParams llEventIconLp = (RelativeLayout.LayoutParams) llEventIcon.getLayoutParams();
        llEventIcon.setPadding(dp4, 0, dp4, 0);
        // Matches the layer width LEFT_DP + n * itemSpacing + RIGHT_DP; for example, 5 nodes give
        // 5*74 + 8 = 378dp.
        llEventIconLp.width = nodes.size() * itemSpacing + dp4 * 2;
        llEventIcon.setLayoutParams(llEventIconLp);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // icon起始偏移量，使icon中心与对应节点中心对齐
        int iconOffset = (itemSpacing - itemSize) / 2;
        // Reset before the loop so values from a previous setData call do not carry over.
        mExpectAchieve = false;
        mLocalCurrencyCode = "USD";
        // 构造icon
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            // The last non-USD code in the list wins; data with none leaves "USD".
            if (!TextUtils.isEmpty(node.lcc) && !"USD".equals(node.lcc)) {
                mLocalCurrencyCode = node.lcc;
            }

            // Set when any unfinished node's usdAmt is strictly below the expected total; an equal
            // amount does not count. For example, expect 1000 against usdAmt 500 with status 0
            // sets it.
            if (!mExpectAchieve && node.status == 0 && expectTotalAmount > node.usdAmt) {
                mExpectAchieve = true;
            }

            FrameLayout container = new FrameLayout(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemSize, itemSize);
            // The same params are reused for both stacked children, so the achieved overlay covers
            // the base icon exactly.
            lp.gravity = Gravity.CENTER;

            // 未达成icon
            View firstBonusItem = inflater.inflate(R.layout.fn_overseas_fay_item_first_bonus, root, false);
            ImageView ivIcon = firstBonusItem.findViewById(R.id.fay_item_first_bonus_iv_icon);
            // When "img" is missing, optString gives an empty string, and Glide is asked to load
            // that.
            Glide.with(ivIcon).load(node.img).into(ivIcon);
            TextView tvName = firstBonusItem.findViewById(R.id.fay_item_first_bonus_tv_name);
            if (!TextUtils.isEmpty(node.num)) {
                tvName.setText(node.num);
                tvName.setVisibility(View.VISIBLE);
            } else {
                tvName.setVisibility(View.GONE);
            }
            container.addView(firstBonusItem, lp);
            // 已达成icon
            View achieveItem = inflater.inflate(R.layout.fn_overseas_fay_item_first_bonus_achieve, root, false);
            // The achieved overlay is added after the base icon, so it draws on top; it is shown
            // only when status is 1.
            achieveItem.setVisibility(node.status == 1 ? View.VISIBLE : View.GONE);
            container.addView(achieveItem, lp);
            // 加入到 llEventIcon
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconLp.leftMargin = i * itemSpacing + iconOffset;
            llEventIcon.addView(container, iconLp);
        }

        // Must run after nodes and mExpectAchieve are rebuilt, because the animation decision
        // reads both.
        updateProgressState();
        progressLayerView.requestLayout();
        progressLayerView.invalidate();

        // Posted so the scroll happens after the new children have been laid out; scrollToIndex
        // posts once more before scrolling.
        post(() -> scrollToIndex(getFirstUnfinishedIndex()));
    }

    /**
     * Returns the first index with status 0. If there is none, it returns the last index, and an
     * empty list gives 0.
     */
    public int getFirstUnfinishedIndex() {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).status == 0) {
                return i;
            }
        }
        return Math.max(nodes.size() - 1, 0);
    }

    /**
     * Scrolls so the target node is second from the left. For index 3, targetX = 2 * 74dp = 148dp;
     * index 0 or 1 clamps to 0, and an index past the end is treated as the last node.
     */
    public void scrollToIndex(int index) {
        if (index < 0 || nodes.isEmpty()) {
            return;
        }

        int safeIndex = Math.min(index, nodes.size() - 1);
        int targetX = Math.max((safeIndex - 1) * itemSpacing, 0);
        post(() -> smoothScrollTo(targetX, 0));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animator, so reattaching has to decide again and may restart it.
        startProgressAnimIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled on detach so the infinite animator does not keep invalidating a view that is
        // off screen.
        stopProgressAnim();
        super.onDetachedFromWindow();
    }

    /**
     * The animation is removed exactly when pType equals FayDeckManager's getIabPType. If that
     * result has not changed, nothing is recomputed.
     */
    public void notifyPTypeChanged(int pType) {
        boolean removeProgressAnim = FayDeckManager.getInstance().getIabPType() == pType;
        // 类型没变，提前return
        if (mRemoveProgressAnim == removeProgressAnim) {
            return;
        }

        // 类型有变化
        mRemoveProgressAnim = FayDeckManager.getInstance().getIabPType() == pType;
        updateProgressState();
    }

    private void updateProgressState() {
        // 更新 lastDoneIndex
        lastDoneIndex = 0;
        // lastDoneIndex ends up as a count of the leading status-1 nodes, not an index. For
        // statuses [1, 1, 0, 1] it is 2, because the done node after the gap is not counted.
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n.status == 1) {
                lastDoneIndex = i + 1;
            } else {
                break;
            }
        }
        // 请求绘制
        startProgressAnimIfNeeded();
    }

    private void startProgressAnimIfNeeded() {
        // Stops first so at most one animator exists, and so animFraction starts again from 0.
        stopProgressAnim();

        // Only redraws, so the expected markers and dashes disappear without an animator.
        if (mRemoveProgressAnim) {
            progressLayerView.invalidate();
            return;
        }

        // Returns when every node is done (lastDoneIndex equals the size) or when the list is
        // empty, leaving no animation.
        if (lastDoneIndex < 0 || lastDoneIndex >= nodes.size()) {
            return;
        }

        if (!mExpectAchieve) {
            return;
        }

        // 创建动画
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Each 2-second cycle moves the dash phase by one full dashCycle, so restarting the
        // animation produces no visible jump.
        progressAnimator.setDuration(2000);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);

        progressAnimator.addUpdateListener(animation -> {
            // 更新动画值
            animFraction = (float) animation.getAnimatedValue();
            // 请求绘制Layer
            progressLayerView.invalidate();
        });

        // 启动动画
        progressAnimator.start();
    }

    private void stopProgressAnim() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        // Reset so a redraw without an animator shows the dashes at their starting phase.
        animFraction = 0f;
    }

    /**
     * 独立的进度图层
     */
    private class ProgressLayerView extends View {
        /**
         * The left and right insets equal llEventIcon's dp4 padding, which keeps node centres
         * aligned with the icon centres.
         */
        private final int TOP_DP;
        private final int LEFT_DP;
        private final int RIGHT_DP;
        private final int BOTTOM_DP;
        private final RectF markerRect = new RectF();

        // 虚线参数
        private final float dashLength;
        private final float dashGap;
        /**
         * The period of the dash pattern: 6dp on plus 6dp off is 12dp.
         */
        private final float dashCycle;

        public ProgressLayerView(Context context) {
            super(context);

            TOP_DP = 0;
            LEFT_DP = dp4;
            RIGHT_DP = dp4;
            BOTTOM_DP = dp4;

            dashLength = DensityUtil.dp2px(context, 6);
            dashGap = DensityUtil.dp2px(context, 6);
            dashCycle = dashLength + dashGap;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            FNLog.v(TAG, "onMeasure >> widthMeasureSpec:" + MeasureSpec.getSize(widthMeasureSpec) + " heightMeasureSpec:" + MeasureSpec.getSize(heightMeasureSpec));

            // 圆点高度：取 markerHeight 与 markerCircleSize 的较大值，确保圆点不被溢出
            float markerSize = Math.max(markerHeight, markerCircleSize);
            // localPrice 文本高度
            float localPriceHeight = localPricePaint.descent() - localPricePaint.ascent();
            // usdPrice 文本高度
            float usdPriceHeight = usdPricePaint.descent() - usdPricePaint.ascent();

            // 基础高度：progressTop + 圆点高度 + 文本间距 + 文本高度 + progressBottom
            // localPriceMarginTop：圆点底部到文本顶部的间距（4dp）
            int noDataHeight = (int) (TOP_DP + markerSize + localPriceMarginTop + localPriceHeight + BOTTOM_DP);

            // 有数据且非USD时：在基础高度上增加 usdPrice 高度
            int dataHeight = noDataHeight;
            // With no nodes, the width simply follows the size in the measure spec.
            int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (!nodes.isEmpty()) {
                // 宽度：节点总数 * 节点间距 + 左右内边距
                desiredWidth = LEFT_DP + nodes.size() * itemSpacing + RIGHT_DP;
                // The dollar line is reserved, and drawn, only when a non-USD code has been seen.
                if (!"USD".equals(mLocalCurrencyCode)) dataHeight += (int) usdPriceHeight;
            }

            // 设置最终计算好的尺寸
            setMeasuredDimension(desiredWidth, dataHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (nodes.isEmpty()) {
                return;
            }

            // Centres the track within the taller of the plain and reached markers; with the
            // bitmap present that is 18dp / 2 = 9dp.
            float lineY = TOP_DP + (Math.max(markerHeight, markerCircleSize) / 2f);

            // --- 动态计算 localPrice ---
            float localPriceHeight = localPricePaint.descent() - localPricePaint.ascent();
            // This is the y passed to drawText for the local price: the marker bottom, plus
            // localPriceMarginTop, plus half the text height.
            float localPriceX = lineY + (Math.max(markerHeight, markerCircleSize) / 2f) + localPriceMarginTop + localPriceHeight / 2f;

            // --- 动态计算 usdPrice ---
            float usdPriceHeight = usdPricePaint.descent() - usdPricePaint.ascent();

            float leftX = LEFT_DP;
            // 第一个node的中心点
            float startX = leftX + itemSpacing / 2f;

            // 总轨道线(从左边距到最后一个节点的中心点)
            float baseLineEnd = startX + (nodes.size() - 1) * itemSpacing;
            // The track runs from the left inset to the centre of the last node.
            canvas.drawLine(leftX, lineY, baseLineEnd, lineY, baseLinePaint);

            // 已达成进度线，比如lastDoneIndex为2，那么就是从左边距画到第1个节点中心点(2-1=1)
            if (lastDoneIndex > 0) {
                // For lastDoneIndex 2, endX = startX + 74dp, which is the centre of node 1, the
                // second done node.
                int endIndex = Math.min(lastDoneIndex, nodes.size());
                float endX = startX + (endIndex - 1) * itemSpacing;
                canvas.drawLine(leftX, lineY, endX, lineY, reachLinePaint);
            }

            // 绘制各个节点的圆点
            int expectReachedCount = 0;
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                // 当前圆所在中心点X坐标
                float centerX = startX + i * itemSpacing;
                if (node.status == 1) {
                    // 绘制已达成节点的圆点
                    drawReachedMarker(canvas, centerX, lineY);
                } else if (node.status == 0 && !mRemoveProgressAnim && expectTotalAmount > node.usdAmt) {
                    expectReachedCount++;
                    // 期望达成
                    drawReachedMarker(canvas, centerX, lineY);
                } else {
                    // 绘制未达成节点的圆点，以中心点位为基准
                    markerRect.set(centerX - markerWidth/2f, lineY - markerHeight/2f, centerX + markerWidth/2f, lineY + markerHeight/2f);
                    canvas.drawRoundRect(markerRect, markerRadius, markerRadius, circlePaint);
                }

                // 绘制本地币价格
                if (!TextUtils.isEmpty(node.localPrice)) {
                    canvas.drawText(node.localPrice, centerX, localPriceX, localPricePaint);
                }
                // 绘制美元价格
                if (!"USD".equals(mLocalCurrencyCode) && !"USD".equals(node.lcc) && !TextUtils.isEmpty(node.usdPrice)) {
                    // 在 localPrice 之后预留好足够空间
                    float usdPriceX = localPriceX + localPriceHeight / 2f + usdPriceHeight / 2f;
                    canvas.drawText("(" + node.usdPrice + ")", centerX, usdPriceX, usdPricePaint);
                }
            }

            // 绘制期望达成虚线
            if (progressAnimator != null && !mRemoveProgressAnim && mExpectAchieve && lastDoneIndex < nodes.size()) {
                //  计算动画偏移量 dashOffset，控制虚线流动
                // animateFraction 值域 0f→1f，对应偏移量 dashCycle→0（实现连续流动）
                float dashOffset = dashCycle * (1 - animFraction);
                expectReachLinePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, dashOffset));

                // Segments are placed by position: segment i ends at node lastDoneIndex + i, for
                // expectReachedCount consecutive nodes.
                for (int i = 0; i < expectReachedCount; i++) {
                    float curNodeX = startX + (lastDoneIndex + i) * itemSpacing;
                    // 线条起止点缩进达成圆点尺寸的 1/2，跳过标记区域
                    float lineStartX = (lastDoneIndex + i) == 0 ? leftX : curNodeX - itemSpacing + markerCircleSize / 2f;
                    float lineEndX = curNodeX - markerCircleDisplaySize / 2f;
                    // 仅当起止点有效（起点 < 终点）时绘制虚线
                    if (lineEndX > lineStartX) {
                        // 绘制虚线（水平线，Y轴固定为 lineY）
                        canvas.drawLine(lineStartX, lineY, lineEndX, lineY, expectReachLinePaint);
                    }
                }

                // 绘制完成后，移除PathEffect
                expectReachLinePaint.setPathEffect(null);
            }
        }

        private void drawReachedMarker(Canvas canvas, float cx, float cy) {
            // Fallback drawing without the bitmap: a filled circle with a white inner dot at 60%
            // of the radius.
            if (reachCircleBitmap == null) {
                // 纯色绘制
                float radius = markerCircleSize / 2f;
                canvas.drawCircle(cx, cy, radius, reachCirclePaint);
                canvas.drawCircle(cx, cy, radius * 0.6f, cursorPaint);
            } else {
                canvas.drawBitmap(reachCircleBitmap, getReachCircleMatrix(cx, cy), reachCirclePaint);
            }
        }

        /**
         * Scales the bitmap to a markerCircleSize square, then translates it so its centre lands
         * on (cx, cy). For example, a 108px bitmap and a 54px size give a scale of 0.5 and an x of
         * cx - 27. A new Matrix is built on each call.
         */
        private Matrix getReachCircleMatrix(float cx, float cy) {
            float scaleX = (float) markerCircleSize / reachCircleBitmap.getWidth();
            float scaleY = (float) markerCircleSize / reachCircleBitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);

            float matrixX = cx - (reachCircleBitmap.getWidth() * scaleX / 2);
            float matrixY = cy - (reachCircleBitmap.getHeight() * scaleY / 2);
            matrix.postTranslate(matrixX, matrixY);
            return matrix;
        }
    }

    /**
     * Holds one tier parsed from the JSON keys status, img, num, lc, usd, usdAmt and lcc; a
     * missing string key becomes an empty string.
     */
    private static class Node {
        int status;
        String img;
        String localPrice;
        String usdPrice;
        long usdAmt;
        String lcc;
        String num;
    }
}
