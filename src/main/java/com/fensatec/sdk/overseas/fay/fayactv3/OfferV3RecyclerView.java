/*
 * A RecyclerView that always measures its height to 60% of the display height, passing only the
 * width spec through.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/*
 * 商品列表（高度固定为屏幕高度的 60%）
 */
public class OfferV3RecyclerView extends RecyclerView {

    private static final float HEIGHT_RATIO = 0.6F;

    public OfferV3RecyclerView(Context context) {
        super(context);
    }

    public OfferV3RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfferV3RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height spec is discarded. Example: a 2000px display gives an EXACTLY 1200px
        // height, with the int cast truncating any fraction.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int) (getResources().getDisplayMetrics().heightPixels * HEIGHT_RATIO), MeasureSpec.EXACTLY));
    }
}
