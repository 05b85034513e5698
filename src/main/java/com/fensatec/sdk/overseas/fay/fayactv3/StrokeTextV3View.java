/*
 * A TextView that draws an outline under its text. Each onDraw first draws the text layout with
 * the view's own TextPaint switched to stroke style, using the width and color held in
 * strokePaint. super.onDraw then paints the normal fill on top. The stroke width is given in dp
 * and converted with DensityUtil.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fensatec.common.res.DensityUtil;

/**
 * 可配置描边宽度/颜色的 TextView
 */
public class StrokeTextV3View extends AppCompatTextView {
    /**
     * Holds the configured outline width and color; the text itself is drawn through getPaint().
     */
    private Paint strokePaint;
    /**
     * In dp, converted to pixels whenever it is applied.
     */
    private float strokeWidth = 2f;
    private int strokeColor = Color.BLACK;

    public StrokeTextV3View(Context context) {
        super(context);
        init();
    }

    public StrokeTextV3View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StrokeTextV3View(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Resets the style, because a stroke pass left unfinished would otherwise carry over to
        // the fill.
        getPaint().setStyle(Paint.Style.FILL);
        strokePaint.setTextSize(getTextSize());
        strokePaint.setTypeface(getTypeface());
        // 同步文本加粗样式，保证描边与填充视觉一致
        strokePaint.setFakeBoldText(getPaint().isFakeBoldText());
        // The stroke is drawn through the text layout, so line wrapping and gravity match the fill.
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            float oldWidth = paint.getStrokeWidth();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokePaint.getStrokeWidth());
            // The color is not restored here; the fill pass relies on super.onDraw applying the
            // text color again.
            paint.setColor(strokePaint.getColor());
            canvas.save();
            // getBaseline() minus the first line's layout baseline gives the vertical offset at
            // which TextView places its layout.
            canvas.translate(getCompoundPaddingLeft(), getBaseline() - layout.getLineBaseline(0));
            layout.draw(canvas);
            canvas.restore();
            paint.setStrokeWidth(oldWidth);
            paint.setStyle(Paint.Style.FILL);
        }
        // Drawing the fill after the stroke covers the inner half of the outline, so the glyphs
        // keep their shape.
        super.onDraw(canvas);
    }

    /**
     * The width is in dp; the null check means only an initialized paint is touched, and the view
     * redraws.
     */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        if (strokePaint != null) {
            strokePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), strokeWidth));
            invalidate();
        }
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        if (strokePaint != null) {
            strokePaint.setColor(color);
            invalidate();
        }
    }
}
