/*
 * Builds a full-screen, non-cancellable consent dialog entirely in code: a translucent backdrop
 * centring a rounded white card that holds the privacy text and a "继续" button. The text is
 * assembled from three string resources, with the app name in bold and the protocol phrase made a
 * link that opens the FN_PRIVACY_URL metadata value in LinkActivity. Tapping the button is the
 * only way to close the dialog. It stores the consent flag, mirrors it into FNContext, notifies
 * FNSdk's pending privacy handler if there is one, and finally calls the caller's callback.
 */
package com.fensatec.game.sdk.slots;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.libadmob.R;
import com.fensatec.link.LinkActivity;
import com.fensatec.util.FNUtils;

public class PrivacyDialog extends Dialog {
    private static final String TAG = "PrivacyDialog";

    public PrivacyDialog(Activity activity, final IFNCallback<String> callback) {
        super(activity);
        // Together these two calls make back presses and outside taps do nothing, so the dialog
        // closes only through the continue button.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        //去除dialog边框黑角 去除标题
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature has to run before content is added; setContentView comes later in
            // this constructor, and reversing that order makes the platform throw.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // A match-parent window with a transparent background lets the relative layout's
            // backdrop cover the whole screen instead of sitting inside the default dialog frame.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
        }
        //协议地址url
        String protocolUrl = FNUtils.getApplicationMetaData("FN_PRIVACY_URL");
        //弹窗宽度
        int dialogWidth = DensityUtil.dp2px(activity, 300);
        // Usage differs from the names: leftMargin is both side margins of the text and the top
        // and bottom margin of the button, while rightMargin is the button's horizontal inner
        // padding.
        int topMargin = DensityUtil.dp2px(activity, 32);
        int rightMargin = DensityUtil.dp2px(activity, 24);
        int leftMargin = DensityUtil.dp2px(activity, 20);
        int buttonPadding = DensityUtil.dp2px(activity, 10);
        int radius = DensityUtil.dp2px(activity, 8); //弹窗圆角
        int paddingVertical = DensityUtil.dp2px(activity, 4);

        RelativeLayout relativeLayout = new RelativeLayout(activity);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // ARGB colour with alpha 0x80, so the game shows through a half-transparent black layer.
        relativeLayout.setBackgroundColor(Color.parseColor("#80000000"));
        //从状态栏下开始
        relativeLayout.setFitsSystemWindows(true);

        LinearLayout alertLinearLayout = new LinearLayout(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        alertLinearLayout.setLayoutParams(layoutParams);

        alertLinearLayout.setOrientation(LinearLayout.VERTICAL);
        alertLinearLayout.setBackgroundColor(Color.WHITE);
        GradientDrawable drawable = new GradientDrawable();
        //设置背景颜色
        drawable.setColor(Color.parseColor("#FFFFFF"));
        //圆角加白色背景
        drawable.setCornerRadius(radius);
        // Replaces the plain white background set above with the rounded drawable; without this
        // call the card would have square corners.
        alertLinearLayout.setBackground(drawable);

        TextView contentTv = new TextView(activity);
        LinearLayout.LayoutParams contentTvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentTvParams.topMargin = topMargin;
        contentTvParams.leftMargin = leftMargin;
        contentTvParams.rightMargin = leftMargin;
        contentTv.setLayoutParams(contentTvParams);
        contentTv.setTextColor(Color.parseColor("#000000"));
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setContentTextView(contentTv, protocolUrl);

        TextView continueTv = new TextView(activity);
        LinearLayout.LayoutParams continueTvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        continueTvParams.topMargin = leftMargin;
        continueTvParams.bottomMargin = leftMargin;
        continueTvParams.leftMargin = buttonPadding;
        continueTvParams.rightMargin = buttonPadding;
        // Within the vertical card, this places the button at the trailing edge, below the text.
        continueTvParams.gravity = Gravity.END;
        continueTv.setLayoutParams(continueTvParams);
        continueTv.setPadding(rightMargin, paddingVertical, rightMargin, paddingVertical);
        continueTv.setGravity(Gravity.CENTER);
        continueTv.setText("继续");
        continueTv.setTextColor(Color.parseColor("#61BD9E"));
        continueTv.getPaint().setFakeBoldText(true);
        continueTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        continueTv.setVisibility(View.VISIBLE);

        alertLinearLayout.addView(contentTv);
        alertLinearLayout.addView(continueTv);
        relativeLayout.addView(alertLinearLayout);

        setContentView(relativeLayout);

        continueTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 协议同意 进入游戏
                FNLog.i(TAG, "点击协议同意 进入游戏");
                dismiss();
                // This is the same preference key FNSlotsSdk checks, so later calls skip the
                // dialog and report success at once.
                SharedPreUtil.putBoolean(getContext(), "isReadPrivacy", true);
                FNContext.isReadPrivacy = true;
                // A null handler means no pending privacy request, so nothing is forwarded to
                // FNSdk.
                if (FNSdk.privacyCallBackHandler != null) {
                    FNSdk.onPrivacyResult(FNSdk.privacyCallBackHandler);
                }
                if (callback == null) {
                    return;
                }
                callback.onSuccess("");
            }
        });
    }

    /**
     * Only msg1 and msg3 are joined, separated by a blank line; msg2 is used solely to locate the
     * link. Both the app name and msg2's exact text must therefore appear in that joined string.
     * Otherwise indexOf returns -1, and setSpan rejects the negative start. Only the first
     * occurrence of each is styled. For example, if the text begins "Thanks for playing Slots",
     * the bold span runs from 19 to 24.
     */
    private void setContentTextView(TextView textView, String protocolUrl) {
        Resources res = textView.getResources();
        String app_name = FNUtils.getAppName(textView.getContext());
        String msg1 = res.getString(R.string.fn_admob_private_before, app_name);
        String msg2 = res.getString(R.string.fn_admob_private_protocol);
        String msg3 = res.getString(R.string.fn_admob_private_after);
        String como = msg1 + "\n\n" + msg3;
        //富文本点击
        SpannableString ss = new SpannableString(como);
        //应用名加粗
        int menuStart = como.indexOf(app_name);
        int menuEnd = menuStart + app_name.length();
        ss.setSpan(new StyleSpan(Typeface.BOLD), menuStart, menuEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int member_protocol_s = como.indexOf(msg2);
        int member_protocol_e = member_protocol_s + msg2.length();
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FNLog.i(TAG, "点击协议 protocolUrl:" + protocolUrl);
                LinkActivity.launch(widget.getContext(), protocolUrl, null);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the default link colour and underline; the lines after it override
                // the colour to black and force bold and underline, so the link matches the body
                // text apart from its emphasis.
                super.updateDrawState(ds);
                //设置文字颜色
                ds.setColor(Color.parseColor("#000000"));
                //设置粗体
                ds.setFakeBoldText(true);
                //设置下划线
                ds.setUnderlineText(true);

            }
        }, member_protocol_s, member_protocol_e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        // Without LinkMovementMethod, ClickableSpan receives no taps and the protocol link would
        // do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
