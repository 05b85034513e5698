/*
 * Lists saved login accounts for a list view. For each row it shows an icon and an account label
 * suffixed by the login type, plus how long ago that account last logged in. Rows are reused
 * through a ViewHolder stored as the view tag. Tapping a row's delete icon reports the position to
 * the listener given through setAccountItemClickListener. The list passed to the constructor is
 * used as is, so after changing it callers call update to redraw.
 */
package com.fensatec.liboversea.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatec.bean.FNAccountInfo;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.listener.OnAccountDeleteListener;

import java.util.List;

public class AccountSelectAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<FNAccountInfo> mAccountInfoList;

    private OnAccountDeleteListener mAccountItemClickListener;

    public AccountSelectAdapter(Context context, List<FNAccountInfo> accountInfoList) {
        this.mContext = context;
        this.mAccountInfoList = accountInfoList;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows as empty, but getItem and getView index into it without that check.
        return mAccountInfoList == null ? 0 : mAccountInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAccountInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and looked up; a reused row gets its holder back from the
        // tag, and every field is then rebound below.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.fn_overseas_account_item, parent, false);
            holder = new ViewHolder();
            holder.loginIcon = convertView.findViewById(R.id.item_account_icon);
            holder.userName = convertView.findViewById(R.id.item_account_name);
            holder.loginTime = convertView.findViewById(R.id.item_login_time);
            holder.deleteIcon = convertView.findViewById(R.id.item_account_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.loginIcon.setBackgroundResource(getLoginIcon(mAccountInfoList.get(position).getLoginType()));
        holder.userName.setText(getLoginAccount(mAccountInfoList.get(position).getLoginType(), mAccountInfoList.get(position).getAccount()));

        // The login time is stored as a string of epoch milliseconds. A non-numeric value makes
        // parseLong throw while the row is drawn.
        holder.loginTime.setText(getLoginStatus(Long.parseLong(mAccountInfoList.get(position).getLoginTime())));

        // The click handler reads the listener when tapped, so a tap before
        // setAccountItemClickListener has been called would hit a null listener.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountItemClickListener.onItemDelete(position);
            }
        });

        // The first row never offers delete. Visibility is set both ways because a reused row may
        // carry the other state.
        if (position == 0) {
            holder.deleteIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void update() {
        notifyDataSetChanged();
    }

    /**
     * Any type not matched below keeps the Google icon as its default.
     */
    public int getLoginIcon(int loginType) {
        int icon = R.drawable.fn_overseas_google_icon;
        switch (loginType) {
            case 7: // apple
                icon = R.drawable.fn_overseas_apple_icon;
                break;
            case 6: // facebook
                icon = R.drawable.fn_overseas_facebook_icon;
                break;
            case 9: // google
                icon = R.drawable.fn_overseas_google_icon;

                break;
            case 10: // kakao
                icon = R.drawable.fn_overseas_kakao_icon;
                break;
            case 1: // guest
                icon = R.drawable.fn_overseas_user_icon;
                break;
            case 15: // twitter
                icon = R.drawable.fn_overseas_twitter_icon;
                break;
        }
        return icon;
    }

    /**
     * Types not listed return the account unchanged. A null account is concatenated as the text
     * "null", for example "null@fb" for type 6.
     */
    public String getLoginAccount(int loginType, String account) {
        switch (loginType) {
            case 7:
                account += "@apple";
                break;
            case 6:
                account += "@fb";
                break;
            case 9:
                account += "@google";
                break;
            case 10:
                account += "@kakao";
                break;
            case 1:
                account += "@tmp";
                break;
            case 15:
                account += "@twitter";
                break;
        }
        return account;
    }

    /**
     * Picks a label by whole seconds since loginTime: under 86400 (one day), under 259200 (three
     * days), under 604800 (seven days), or older. For example, a login 2 days ago gives 172800 and
     * the three-day label. A time in the future gives a negative value, which falls into the
     * latest label.
     */
    public String getLoginStatus(long loginTime) {

        String accountInfoDesc;
        // seconds since the last login
        long diff = (System.currentTimeMillis() - loginTime) / 1000;
        if (diff < 86400L) {
            accountInfoDesc = mContext.getResources().getString(R.string.fn_overseas_switch_time_latest);
        } else if (diff >= 86400L && diff < 259200L) {
            accountInfoDesc = mContext.getResources().getString(R.string.fn_overseas_switch_time_three);
        } else if (diff >= 259200L && diff < 604800L) {
            accountInfoDesc = mContext.getResources().getString(R.string.fn_overseas_switch_time_seven);
        } else {
            accountInfoDesc = mContext.getResources().getString(R.string.fn_overseas_switch_time_over);
        }
        return accountInfoDesc;
    }

    public void setAccountItemClickListener(OnAccountDeleteListener listener) {
        mAccountItemClickListener = listener;
    }

    /**
     * Caches a row's four child views so rebinding avoids findViewById.
     */
    private static class ViewHolder {
        ImageView loginIcon;
        TextView userName;
        TextView loginTime;
        ImageView deleteIcon;
    }
}
