/*
 * Builds a confirm dialog entirely in code: a full-screen transparent RelativeLayout holds a 300dp
 * white rounded card with a bold title and two 100x36dp buttons side by side below it. Both
 * buttons dismiss the dialog and store the constructor's amount under "fayFoldConfirmAmountTire"
 * through SharedPreUtil. The start-side button first asks the optional OnNoClickListener, which
 * can keep the dialog open. show, dismiss and isShowing check the dialog's current state, so
 * repeated calls do nothing.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.liboversea.R;

/*
 * 确认弹窗 V3
 */
public final class FayConfirmV3Dialog {

    /**
     * Assigned at the end of the constructor; the button handlers only reach it through dismiss()
     * once a click happens.
     */
    private final Dialog dialog;
    /**
     * Application context used by both click handlers for the preference write, taken once from
     * the context passed in.
     */
    private final Context appContext;

    @FunctionalInterface
    public interface OnNoClickListener {
        /**
         * Return true to let the dialog close and store the amount, or false to keep it open and
         * skip the write; a null listener acts as true.
         */
        boolean onNoClick();
    }

    /**
     * An empty or null posStr or negStr falls back to the platform yes or no string, and amount is
     * written on either button's click.
     */
    public FayConfirmV3Dialog(Context context, String title, String posStr, String negStr, long amount, OnNoClickListener onNoClick) {
        appContext = context.getApplicationContext();
        // Every dp size is converted to px once here, and cornerRadius is shared by the card and
        // both buttons.
        int cornerRadius = DensityUtil.dp2px(context, 8);
        int gap0 = DensityUtil.dp2px(context, 20);
        int gap1 = DensityUtil.dp2px(context, 26);
        int gap2 = DensityUtil.dp2px(context, 30);
        int btn0W = DensityUtil.dp2px(context, 100);
        int btn0H = DensityUtil.dp2px(context, 36);
        int alertW = DensityUtil.dp2px(context, 300);

        // The outer layout fills the window so the fixed-width card can be centered in it with
        // CENTER_IN_PARENT.
        RelativeLayout parentRelativeLayout = new RelativeLayout(context);
        parentRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(
                alertW, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.setLayoutParams(rlLP);

        // RoundRectShape takes eight radii, an x/y pair for each of the four corners; null inset
        // arrays give a solid shape.
        float[] outerR = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setColor(0xFFFFFFFF);
        relativeLayout.setBackground(sd);

        TextView textView = new TextView(context);
        // The generated id lets both buttons be placed BELOW the title inside the RelativeLayout.
        final int textId = View.generateViewId();
        textView.setId(textId);
        RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Buttons have no top margin, so the title's 26dp bottom margin is the whole gap between
        // title and buttons.
        textLP.setMargins(gap1, gap1, gap1, gap1);
        textView.setLayoutParams(textLP);
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        textView.setTextColor(0xFF5F5F5F);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // A text alignment other than GRAVITY takes precedence over setGravity for horizontal
        // placement, so the title lines start at the start edge.
        textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        TextView cancelBtn = new TextView(context);
        RelativeLayout.LayoutParams leftBtnLP = new RelativeLayout.LayoutParams(btn0W, btn0H);
        leftBtnLP.addRule(RelativeLayout.BELOW, textId);
        leftBtnLP.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftBtnLP.setMargins(0, 0, 0, gap0);
        // With a 300dp card, 30dp start and end margins and two 100dp buttons leave
        // 300-30-100-100-30 = 40dp between the buttons.
        leftBtnLP.setMarginStart(gap2);
        cancelBtn.setLayoutParams(leftBtnLP);

        // These radii are reused below for the OK button's shape.
        float[] oR = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        RoundRectShape cancelR = new RoundRectShape(oR, null, null);
        ShapeDrawable cancelSD = new ShapeDrawable(cancelR);
        cancelSD.getPaint().setColor(0xFFECECEC);
        cancelBtn.setBackground(cancelSD);
        cancelBtn.setText(TextUtils.isEmpty(negStr) ? context.getString(android.R.string.no) : negStr);
        cancelBtn.setTextColor(0xff000000);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setOnClickListener(v -> {
            // The listener is only called when non-null; a false result leaves the dialog open and
            // skips both dismiss and the write.
            if (onNoClick == null || onNoClick.onNoClick()) {
                dismiss();
                // Same key and value as the OK button, so either choice records the amount.
                SharedPreUtil.putLong(appContext, "fayFoldConfirmAmountTire", amount);
            }
        });

        TextView okBtn = new TextView(context);
        RelativeLayout.LayoutParams rightBtnLP = new RelativeLayout.LayoutParams(btn0W, btn0H);
        rightBtnLP.addRule(RelativeLayout.BELOW, textId);
        rightBtnLP.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightBtnLP.setMargins(0, 0, 0, gap0);
        rightBtnLP.setMarginEnd(gap2);
        okBtn.setLayoutParams(rightBtnLP);

        RoundRectShape okR = new RoundRectShape(oR, null, null);
        ShapeDrawable okSD = new ShapeDrawable(okR);
        okSD.getPaint().setColor(0xFFF00909);
        okBtn.setBackground(okSD);
        okBtn.setText(TextUtils.isEmpty(posStr) ? context.getString(android.R.string.yes) : posStr);
        okBtn.setTextColor(0xFFFFFFFF);
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        okBtn.setGravity(Gravity.CENTER);
        // No listener is consulted here: a click always dismisses and writes.
        okBtn.setOnClickListener(v -> {
            dismiss();
            SharedPreUtil.putLong(appContext, "fayFoldConfirmAmountTire", amount);
        });

        relativeLayout.addView(textView);
        relativeLayout.addView(cancelBtn);
        relativeLayout.addView(okBtn);
        parentRelativeLayout.addView(relativeLayout);

        dialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog);
        dialog.setContentView(parentRelativeLayout);
        // Back key and outside touches cancel the dialog without running either click handler, so
        // no amount is stored then.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded card visible, with no theme
            // frame behind its corners.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    /**
     * 显示 Dialog
     */
    public void show() {
        // Calling show while already showing is a no-op.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 隐藏 Dialog
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Gives callers the underlying Dialog for anything the wrapper methods do not cover.
     */
    public Dialog getDialog() {
        return dialog;
    }
}
