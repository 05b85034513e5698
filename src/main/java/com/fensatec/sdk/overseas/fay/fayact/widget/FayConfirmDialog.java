/*
 * Builds a confirm dialog entirely in code: a transparent full-window root holds a centred 300 dp
 * white rounded card with a bold title and two buttons side by side beneath it. Whenever either
 * button closes the dialog, it writes the constructor's tire value under the preference key
 * fayFoldConfirmAmountTire. The no button does this only when no OnNoClickListener is given or the
 * listener returns true. Callers construct the object and then call show(); show() and dismiss()
 * check the current state first, so repeated calls do nothing extra.
 */
package com.fensatec.sdk.overseas.fay.fayact.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.liboversea.R;

/**
 * 自定义确认框
 */
public final class FayConfirmDialog {

    /**
     * The click handlers write preferences through this application context rather than the
     * constructor's context.
     */
    private final Context appContext;
    private final Dialog dialog;

    public FayConfirmDialog(Context context, String title, String yesStr, String noStr, long tire, OnNoClickListener OnNoClickListener) {
        appContext = context.getApplicationContext();

        int radius = DensityUtil.dp2px(context, 8);
        int margin = DensityUtil.dp2px(context, 20);
        int margin1 = DensityUtil.dp2px(context, 26);
        int margin2 = DensityUtil.dp2px(context, 30);
        int height = DensityUtil.dp2px(context, 36);
        int width = DensityUtil.dp2px(context, 100);
        int dialogWidth = DensityUtil.dp2px(context, 300);
        // The 16 dp size is converted from pixels to sp because TextView.setTextSize(float) reads
        // its argument as sp.
        int textSize = DensityUtil.px2sp(context, DensityUtil.dp2px(context, 16));
        // RoundRectShape takes eight outer radii, an x and y pair for each corner, so all four
        // corners get the same 8 dp rounding; the null inner arguments give a solid shape.
        float[] roundRadius = {radius, radius, radius, radius, radius, radius, radius, radius};

        // 主容器
        RelativeLayout rootLayout = new RelativeLayout(context);
        // The root fills the window so the card can be centred in it, and the transparent window
        // background set at the end leaves only the card visible.
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // 对话框内容容器
        RelativeLayout dialogLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialogParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialogLayout.setLayoutParams(dialogParams);
        RoundRectShape rectangle = new RoundRectShape(roundRadius, null, null);
        ShapeDrawable dialogDrawable = new ShapeDrawable(rectangle);
        dialogDrawable.getPaint().setColor(Color.WHITE);
        dialogLayout.setBackground(dialogDrawable);
        rootLayout.addView(dialogLayout);

        // 文本
        TextView titleTextView = new TextView(context);
        // A generated id is required because both buttons are placed with RelativeLayout.BELOW
        // against this view's id.
        titleTextView.setId(View.generateViewId());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.setMargins(margin1, margin1, margin1, margin1);
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText(title);
        titleTextView.setTextColor(0xFF5F5F5F);
        titleTextView.setTextSize(textSize);
        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        dialogLayout.addView(titleTextView);

        // 否按钮
        TextView noText = new TextView(context);
        // Each button is 100 by 36 dp and sits 30 dp in from one card edge, which leaves a 40 dp
        // gap between them on the 300 dp card (300 - 30 - 100 - 100 - 30).
        RelativeLayout.LayoutParams noTextViewParams = new RelativeLayout.LayoutParams(width, height);
        noTextViewParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
        noTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        noTextViewParams.setMargins(0, 0, 0, margin);
        noTextViewParams.setMarginStart(margin2);
        noText.setLayoutParams(noTextViewParams);
        RoundRectShape noShape = new RoundRectShape(roundRadius, null, null);
        ShapeDrawable noShapeDrawable = new ShapeDrawable(noShape);
        noShapeDrawable.getPaint().setColor(0xFFECECEC);
        noText.setBackground(noShapeDrawable);
        // A null or empty label falls back to the platform's localized no string.
        noText.setText(TextUtils.isEmpty(noStr) ? context.getString(android.R.string.no) : noStr);
        noText.setTextColor(Color.BLACK);
        noText.setTextSize(textSize);
        noText.setGravity(Gravity.CENTER);
        noText.setOnClickListener(view -> {
            // With a null listener the dialog closes at once; returning false from the listener
            // keeps it open and skips the preference write.
            if (OnNoClickListener == null || OnNoClickListener.onNoClick()) {
                dismiss();
                SharedPreUtil.putLong(appContext, "fayFoldConfirmAmountTire", tire);
            }
        });
        dialogLayout.addView(noText);

        // 是按钮
        TextView yesText = new TextView(context);
        RelativeLayout.LayoutParams yesTextViewParams = new RelativeLayout.LayoutParams(width, height);
        yesTextViewParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
        yesTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        yesTextViewParams.setMargins(0, 0, 0, margin);
        yesTextViewParams.setMarginEnd(margin2);
        yesText.setLayoutParams(yesTextViewParams);
        RoundRectShape yesShape = new RoundRectShape(roundRadius, null, null);
        ShapeDrawable yesShapeDrawable = new ShapeDrawable(yesShape);
        yesShapeDrawable.getPaint().setColor(0xFFF00909);
        yesText.setBackground(yesShapeDrawable);
        yesText.setText(TextUtils.isEmpty(yesStr) ? context.getString(android.R.string.yes) : yesStr);
        yesText.setTextColor(Color.WHITE);
        yesText.setTextSize(textSize);
        yesText.setGravity(Gravity.CENTER);
        // The yes button has no listener hook, so it always dismisses and stores the value.
        yesText.setOnClickListener(view -> {
            dismiss();
            SharedPreUtil.putLong(appContext, "fayFoldConfirmAmountTire", tire);
        });
        dialogLayout.addView(yesText);

        // 创建对话框
        dialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog);
        dialog.setContentView(rootLayout);
        // Back-press and outside-touch cancellation run neither click handler, so closing that way
        // stores nothing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * 显示
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 消失
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Returning true lets the no button dismiss and store the value; returning false leaves the
     * dialog open.
     */
    @FunctionalInterface
    public interface OnNoClickListener {

        /**
         * true 关闭
         */
        boolean onNoClick();
    }
}
