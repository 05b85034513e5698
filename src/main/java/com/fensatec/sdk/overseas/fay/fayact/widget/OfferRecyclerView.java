/*
 * A RecyclerView whose measured height is always exactly 55% of the display height, whatever the
 * parent offers or the content needs; width is measured by RecyclerView as usual.
 */
package com.fensatec.sdk.overseas.fay.fayact.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 高度固定为屏幕高度一定比例的RecyclerView
 */
public class OfferRecyclerView extends RecyclerView {
    private static final float MAX_HEIGHT_RATIO = 0.55F;

    public OfferRecyclerView(Context context) {
        super(context);
    }

    public OfferRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfferRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // On a display 2000 px tall this gives 1100 px, and the int cast drops any fraction.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * MAX_HEIGHT_RATIO);
        // EXACTLY replaces the parent's height spec, so the view never shrinks to shorter content.
        int exactSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, exactSpec);
    }
}
