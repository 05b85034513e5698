/*
 * Shows a horizontally scrollable row of reward items. setData places each one at a computed left
 * margin in a FrameLayout strip. It clears the strip and inflates one item per JSON object. It
 * loads "img" with Glide when FNUtils.checkLink accepts it and shows "num" or hides the label. It
 * then sets the strip's width to span the last item plus end padding, which gives the scroll view
 * its scroll range.
 */
package com.fensatec.sdk.overseas.fay.fayactv3;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.liboversea.R;
import com.fensatec.util.FNUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstRewardV3View extends HorizontalScrollView {

    private static final String TAG = "FirstRewardV3View";

    /**
     * Each item is a 42dp square; itemSpacing is the 70dp distance between left edges, leaving a
     * 28dp gap, and itemPadStart pads both ends by 6dp.
     */
    private final int itemSize;
    private final int itemSpacing;
    private final int itemPadStart;
    private final FrameLayout strip;

    public FirstRewardV3View(Context context) {
        this(context, null);
    }

    public FirstRewardV3View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private static final int ITEM_PAD_HORIZONTAL_DP = 6;

    public FirstRewardV3View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Not filling the viewport lets the strip keep the width computed in setData.
        setFillViewport(false);
        // Clipping is off on both the scroll view and the strip, so item content drawn beyond its
        // own bounds stays visible.
        setClipToPadding(false);
        setClipChildren(false);

        itemSize = DensityUtil.dp2px(context, 42);
        itemSpacing = DensityUtil.dp2px(context, 70);
        itemPadStart = DensityUtil.dp2px(context, ITEM_PAD_HORIZONTAL_DP);

        strip = new FrameLayout(context);
        strip.setClipChildren(false);
        strip.setClipToPadding(false);
        addView(strip, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * 第 i 个 View 占 itemSize×itemSize，左缘向右每项增加 itemSpacing px。
     */
    public void setData(JSONArray data) {
        int count = data == null ? 0 : data.length();
        FNLog.d(TAG, "setData >> count:" + count);
        // Old items are removed before the early return, so null or empty data leaves the strip
        // empty.
        strip.removeAllViews();
        if (data == null || data.length() == 0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // index counts only added items, so entries that are not JSON objects leave no gap in the
        // row.
        int index = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject itemData = data.optJSONObject(i);
            if (itemData == null) {
                continue;
            }
            // Inflated against the strip without attaching; the params set below replace the XML
            // ones.
            View item = inflater.inflate(R.layout.fn_overseas_fay_v3_item_act_node, strip, false);
            ImageView iconIv = item.findViewById(R.id.fay_v3_item_first_bonus_iv_icon);
            TextView nameTv = item.findViewById(R.id.fay_v3_item_first_bonus_tv_name);

            String iconUrl = itemData.optString("img");
            // The icon is only loaded when the link check passes; otherwise it keeps what the
            // layout gives it.
            if (FNUtils.checkLink(iconUrl)) {
                Glide.with(iconIv).load(iconUrl).into(iconIv);
            }

            String numStr = itemData.optString("num");
            if (!TextUtils.isEmpty(numStr)) {
                nameTv.setText(numStr);
                nameTv.setVisibility(View.VISIBLE);
            } else {
                nameTv.setVisibility(View.GONE);
            }

            LayoutParams lp = new LayoutParams(itemSize, itemSize);
            lp.gravity = Gravity.START | Gravity.TOP;
            // Example: the third added item has index 2, so its left margin is 6 + 2*70 = 146dp.
            lp.leftMargin = itemPadStart + index * itemSpacing;
            strip.addView(item, lp);
            index++;
        }

        int n = Math.max(index - 1, 0);
        // Example: three items give n = 2, so the width is 6 + 140 + 42 + 6 = 194dp; one item
        // gives 54dp.
        int stripWidth = itemPadStart + n * itemSpacing + itemSize + itemPadStart;
        ViewGroup.LayoutParams hp = strip.getLayoutParams();
        hp.width = stripWidth;
        // Height is fixed to the item size, replacing the MATCH_PARENT set in the constructor.
        hp.height = itemSize;
        strip.setLayoutParams(hp);
    }

}
