/*
 * Hosts the overseas login pages as fragments in one full-screen activity. FNEntrance starts it
 * with a ROUTER_PAGE extra that picks the fragment placed in the login frame. An empty or unknown
 * page closes it at once. While alive it registers itself with FNActivityManager as the activity
 * handler and clears that in onDestroy. It forwards activity results to FNActivityResultManager.
 * Pressing back with no fragment back stack reports a login cancel through FNEntrance.
 */
package com.fensatec.liboversea.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.view.BindAccountFragment;
import com.fensatec.liboversea.login.view.LoginFragment;
import com.fensatec.liboversea.login.view.RegisterFragment;
import com.fensatec.liboversea.login.view.SwitchAccountFragment;
import com.fensatec.liboversea.login.view.ThirdLoginFragment;
import com.fensatec.protocol.IFNActivity;
import com.fensatec.ui.FNActivityManager;
import com.fensatec.ui.FNActivityResultManager;

public class LoginActivity extends FragmentActivity implements IFNActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    public static final String ROUTER_PAGE = "router";
    public static final String ROUTER_STATE = "state";
    public static final String AFTER_LOGIN_STATE = "afterLogin";
    public static final String BEFORE_LOGIN_STATE = "beforeLogin";
    public static final String THIRD_PAGE = "third";
    public static final String SWITCH_PAGE = "switch";
    public static final String BIND_PAGE = "bind";
    public static final String LOGIN_PAGE = "login";
    public static final String REGISTER_PAGE = "register";
    private RegisterFragment mRegisterFragment;
    private LoginFragment mLoginFragment;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display cutout mode exists only from API 28, so older devices skip it and keep the
        // default cutout handling.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.
                            LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_HIDE);
        // Whenever the system bars reappear and the fullscreen flag is cleared, the hide flags are
        // applied again so the screen stays immersive.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                if ((vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_HIDE);
                }
            }
        });
        setContentView(R.layout.fn_overseas_activity_login);
        ScreenAdapter.enableEdgeToEdge(this);


        // Done before the router check, so even an activity that finishes at once registers;
        // onDestroy clears the handler again.
        FNActivityManager.getInstance().setActivityHandler(this);
        String router = getIntent().getStringExtra(ROUTER_PAGE);
        String routerState = getIntent().getStringExtra(ROUTER_STATE);


        // A missing or empty router leaves nothing to show, so the activity closes without any
        // login callback.
        if (TextUtils.isEmpty(router)) {
            finish();
            return;
        }
        switch (router) {

            case THIRD_PAGE:
                replaceFragment(new ThirdLoginFragment(), false);
                break;
            case BIND_PAGE:
                BindAccountFragment bindAccountFragment = new BindAccountFragment();
                // Only the before-login state adds the isNeedCallback flag; an absent or other
                // state gives the bind fragment no arguments.
                if (BEFORE_LOGIN_STATE.equals(routerState)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isNeedCallback", true);
                    bindAccountFragment.setArguments(bundle);
                }
                replaceFragment(bindAccountFragment, false);
                break;
            case SWITCH_PAGE:
                replaceFragment(new SwitchAccountFragment(), false);
                break;
            // The login and register fragments are also kept in fields, unlike the other pages,
            // which are only held by the fragment manager.
            case LOGIN_PAGE:
                mLoginFragment=new LoginFragment();
                replaceFragment(mLoginFragment, false);
                break;
            case REGISTER_PAGE:
                mRegisterFragment= new RegisterFragment();
                replaceFragment(mRegisterFragment, false);
                break;
            default:
                finish();
                break;
        }
    }


    /**
     * Replaces whatever is in the login frame and tags the fragment with its simple class name.
     * commitAllowingStateLoss lets a commit made after the state is saved go through instead of
     * throwing, at the cost of that change not being restored.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.login_frame_layout, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    /**
     * Pops a stacked fragment first. Only when the back stack is empty does it report a cancel and
     * close. The routes in onCreate never stack, so their first page always ends here.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return;
        }
        FNEntrance.loginCancel();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + "," + resultCode);
        FNActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FNActivityManager.getInstance().emptyActivityHandler();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Hides the status and navigation bars and lays content out behind them. Sticky immersive mode
     * lets a swipe show the bars briefly without clearing these flags.
     */
    public static final int SYSTEM_UI_HIDE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
}
