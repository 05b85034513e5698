/*
 * Binds a JSON array of reward entries into a RecyclerView, one row per element. Each row shows an
 * icon loaded through Glide from "img" and a label from "num". getItemCount reads the array's
 * length, and onBindViewHolder reads the element at each position.
 */
package com.fensatec.sdk.overseas.fay.fayact.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fensatec.liboversea.R;
import com.fensatec.util.FNUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstRewardAdapter extends RecyclerView.Adapter<FirstRewardAdapter.ViewHolder> {

    private final JSONArray mPFirstActInfo;

    public FirstRewardAdapter(JSONArray pFirstActInfo) {
        mPFirstActInfo = pFirstActInfo;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fn_overseas_fay_item_first_bonus, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // optString returns an empty string for a missing key, which the checks below treat as
        // absent.
        JSONObject itemObj = mPFirstActInfo.optJSONObject(position);
        String iconUrl = itemObj.optString("img");
        if (FNUtils.checkLink(iconUrl)) {
            Glide.with(holder.ivIcon).load(iconUrl).into(holder.ivIcon);
        } else {
            // Holders are recycled, so clearing is needed; without it a row with no accepted link
            // would keep the previous row's icon.
            Glide.with(holder.ivIcon).clear(holder.ivIcon);
        }
        String nameTxt = itemObj.optString("num");
        if (!TextUtils.isEmpty(nameTxt)) {
            holder.tvName.setText(nameTxt);
            holder.tvName.setVisibility(View.VISIBLE);
        } else {
            // An empty or missing "num" hides the label, and GONE also collapses the space it
            // took.
            holder.tvName.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list rather than an exception.
        if (mPFirstActInfo == null || mPFirstActInfo.length() == 0) {
            return 0;
        }
        return mPFirstActInfo.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.fay_item_first_bonus_iv_icon);
            tvName = itemView.findViewById(R.id.fay_item_first_bonus_tv_name);
        }
    }
}
