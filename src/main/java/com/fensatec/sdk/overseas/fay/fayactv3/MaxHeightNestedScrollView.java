/*
 * A NestedScrollView whose height can be capped with setMaxHeightPx, so tall content stays within
 * a finite height and scrolls.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * 内容高度超过 maxHeightPx 时以 AT_MOST 封顶，保证内部 ScrollView 能拿到有限高度从而滚动。
 */
public class MaxHeightNestedScrollView extends NestedScrollView {

    /**
     * Integer.MAX_VALUE means no cap, and onMeasure then passes the parent's spec through
     * unchanged.
     */
    private int maxHeightPx = Integer.MAX_VALUE;

    public MaxHeightNestedScrollView(Context context) {
        super(context);
    }

    public MaxHeightNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeightPx(int px) {
        // Negative values clamp to 0, and an unchanged value skips requestLayout.
        int v = Math.max(0, px);
        if (maxHeightPx == v) {
            return;
        }
        maxHeightPx = v;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = heightMeasureSpec;
        if (maxHeightPx < Integer.MAX_VALUE) {
            // When capped, the cap is combined with the parent's height limit (the smaller one wins).
            int parentSize = MeasureSpec.getSize(heightMeasureSpec);
            // Example: parent EXACTLY 800px with a cap of 500 gives AT_MOST 500. Under UNSPECIFIED
            // the parent size carries no limit, so the cap alone is used.
            int cap = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? maxHeightPx : Math.min(parentSize, maxHeightPx);
            // Even an EXACTLY parent spec becomes AT_MOST, so the view may measure shorter than
            // its parent.
            h = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, h);
    }
}
