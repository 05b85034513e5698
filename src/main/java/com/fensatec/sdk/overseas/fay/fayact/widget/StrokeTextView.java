/*
 * Draws outlined text by painting the text once with a separate stroke paint and then letting
 * normal TextView drawing fill it on top. init copies the text alignment, size and typeface from
 * the view's own paint when the view is constructed. The two setters change only the stroke width
 * and colour and then request a redraw.
 */
package com.fensatec.sdk.overseas.fay.fayact.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fensatec.common.res.DensityUtil;

/**
 * 描边文字
 */
public class StrokeTextView extends AppCompatTextView {
    private Paint strokePaint;
    /**
     * Stored in dp and converted to pixels each time it is applied to the paint, so the default of
     * 2 becomes 2 dp in pixels.
     */
    private float strokeWidth = 2;
    private int strokeColor = Color.BLACK;

    public StrokeTextView(Context context) {
        super(context);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextAlign(getPaint().getTextAlign());
        strokePaint.setTextSize(getTextSize());
        strokePaint.setTypeface(getTypeface());
        strokePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), strokeWidth));
        strokePaint.setColor(strokeColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 填充的颜色
        getPaint().setStyle(Paint.Style.FILL);
        // Copies the fake-bold flag on every draw so the outline stays as thick as bold fill text.
        strokePaint.setFakeBoldText(getPaint().isFakeBoldText());
        // 描边
        canvas.drawText(getText().toString(), getCompoundPaddingLeft(), getBaseline(), strokePaint);
        // 绘制文字
        super.onDraw(canvas);
    }

    /**
     * If the paint exists, the new width is converted from dp and invalidate() schedules onDraw to
     * show it.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (strokePaint != null) {
            strokePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), this.strokeWidth));
            invalidate();
        }
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        if (strokePaint != null) {
            strokePaint.setColor(strokeColor);
            invalidate();
        }
    }
}
