package com.fensatec.liboversea.login.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.FNEntrance;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.protocol.IFNView;
import com.fensatec.user.FNUserinfo;

import java.util.TreeSet;

/**
 * Entry page of the login view: one button per registered login channel.
 */
public class ThirdLoginFragment extends Fragment {
    private static final String TAG = ThirdLoginFragment.class.getSimpleName();

    private boolean loginStarted;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fn_overseas_fragment_third_login, container, false);
        LinearLayout channels = view.findViewById(R.id.third_login_ll_channels);
        for (final int type : new TreeSet<>(FNLoginManager.getLoginChannelMap().keySet())) {
            channels.addView(channelButton(inflater.getContext(), type, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginStarted = true;
                    login(requireActivity(), type);
                }
            }));
        }
        // Accounts logged in on this device before: the switch page lists them.
        if (!FNUserinfo.getInstance().getAccountInfoList().isEmpty()) {
            Button saved = new Button(inflater.getContext());
            saved.setText(R.string.fn_overseas_login_switch);
            saved.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FNLoginManager.loginView.startSwitchFragment();
                    requireActivity().finish();
                }
            });
            channels.addView(saved);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A login that needs binding answers nobody here: FNLoginManager opens the bind page on
        // top instead, and this page must not show again once that page closes.
        if (loginStarted && FNUserinfo.getInstance().needBind && FNUserinfo.getInstance().isLogin()) {
            requireActivity().finish();
        }
    }

    /**
     * Logs in with the channel of the given type. The login view keeps the game's callback
     * (FNEntrance), while this page's notifier takes the channel's answer, finishes the login
     * activity (kept until then: One Tap runs on it) and hands the answer on to the game.
     */
    static void login(final Activity activity, int type) {
        FNLog.d(TAG, "login >> loginType:" + type);
        FNLoginNotifier notifier = new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                finish(activity);
                FNEntrance.loginSucceed(userinfo);
            }

            @Override
            public void onCancel() {
                finish(activity);
                FNEntrance.loginCancel();
            }

            @Override
            public void onFailed(String message, String code) {
                finish(activity);
                FNEntrance.loginFailed(message, code);
            }
        };
        // Login hands its notifier to the login view too; hide the view meanwhile so that the
        // game's callback stays there.
        IFNView<FNLoginNotifier> loginView = FNLoginManager.loginView;
        FNLoginManager.loginView = null;
        FNLoginManager.getInstance().Login(type, notifier);
        FNLoginManager.loginView = loginView;
    }

    private static void finish(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    static Button channelButton(Context context, int type, View.OnClickListener listener) {
        Button button = new Button(context);
        int icon;
        int label;
        switch (type) {
            case 1:
                icon = R.drawable.fn_overseas_user_icon;
                label = R.string.fn_overseas_login_guest;
                break;
            case 6:
                icon = R.drawable.fn_overseas_facebook_icon;
                label = R.string.fn_overseas_login_facebook;
                break;
            default: // 9, Google: the only other channel this build registers
                icon = R.drawable.fn_overseas_google_icon;
                label = R.string.fn_overseas_login_google;
                break;
        }
        button.setText(label);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(listener);
        return button;
    }
}
