/*
 * Lists the accounts kept by FNUserinfo and handles two row actions. Tapping a row logs in through
 * ThirdLoginFragment.login with that account's login type; deleting removes the account. The
 * adapter and both listeners share one list, so a delete changes which account each later position
 * refers to.
 */
package com.fensatec.liboversea.login.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fensatec.bean.FNAccountInfo;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.adapter.AccountSelectAdapter;
import com.fensatec.liboversea.login.listener.OnAccountDeleteListener;
import com.fensatec.user.FNUserinfo;

import java.util.List;

/**
 * Accounts logged in on this device before: pick one to log in with its channel, or delete one
 * from the list.
 */
public class SwitchAccountFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fn_overseas_fragment_switch_account, container, false);
        ListView listView = view.findViewById(R.id.switch_account_lv);
        // This same list object backs the adapter and both handlers, and positions index into it
        // directly.
        final List<FNAccountInfo> accounts = FNUserinfo.getInstance().getAccountInfoList();
        final AccountSelectAdapter adapter = new AccountSelectAdapter(inflater.getContext(), accounts);
        adapter.setAccountItemClickListener(new OnAccountDeleteListener() {
            @Override
            public void onItemDelete(int position) {
                // Removes the entry from the shared list first, then deletes the stored account by
                // its account value; update() redraws the rows. Deleting position 1 of three
                // accounts moves the former third account to position 1.
                FNUserinfo.getInstance().deleteAccountInfo(accounts.remove(position).getAccount());
                adapter.update();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the saved login type is passed on, so the channel runs its normal login
                // flow.
                ThirdLoginFragment.login(requireActivity(), accounts.get(position).getLoginType());
            }
        });
        return view;
    }
}
