/*
 * Builds the bind page from the registered login channels and starts a bind with whichever channel
 * is clicked. Each button captures the isNeedCallback flag read when the view was created. On
 * success, the login is reported to the game through FNEntrance using FNUserinfo's current user
 * info, and the host activity closes. A cancel or a failure is only logged.
 */
package com.fensatec.liboversea.login.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.FNEntrance;
import com.fensatec.login.FNGuestLogin;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.user.FNUserinfo;

import java.util.TreeSet;

/**
 * Bind page: one button per registered channel that can be bound. With "isNeedCallback" (a login
 * that needs binding) a successful bind ends that login for the game.
 */
public class BindAccountFragment extends Fragment {
    private static final String TAG = BindAccountFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments count as false, so a plain bind never reports a login to the game.
        final boolean isNeedCallback = getArguments() != null && getArguments().getBoolean("isNeedCallback");
        View view = inflater.inflate(R.layout.fn_overseas_fragment_bind_account, container, false);
        LinearLayout channels = view.findViewById(R.id.bind_account_ll_channels);
        // A TreeSet copy sorts the types, so buttons appear in ascending type order whatever the
        // map's own iteration order.
        for (final int type : new TreeSet<>(FNLoginManager.getLoginChannelMap().keySet())) {
            // Guest is left out because FNGuestLogin.Bind always answers onFailed.
            if (type == FNGuestLogin.LOGIN_TYPE) {
                continue;
            }
            channels.addView(ThirdLoginFragment.channelButton(inflater.getContext(), type, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bind(type, isNeedCallback);
                }
            }));
        }
        return view;
    }

    private void bind(int type, final boolean isNeedCallback) {
        FNLog.d(TAG, "bind >> loginType:" + type + " isNeedCallback:" + isNeedCallback);
        FNLoginManager.getInstance().Bind(type, new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                if (isNeedCallback) {
                    // Passes FNUserinfo's stored login info, not the userinfo argument given to
                    // this notifier.
                    FNEntrance.loginSucceed(FNUserinfo.getInstance().getLoginUserInfo());
                }
                // getActivity() returns null once the fragment is detached, for example when the
                // activity closed before the bind answered.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            // The page stays: the player may pick another channel, or go back (a login cancel).
            @Override
            public void onCancel() {
                FNLog.d(TAG, "bind onCancel");
            }

            @Override
            public void onFailed(String message, String code) {
                FNLog.e(TAG, "bind onFailed >> " + message + " " + code);
            }
        });
    }
}
