/*
 * An activity that runs one Facebook flow, login or link share, chosen by the ACTION extra, and
 * finishes itself when that flow reports back. onCreate creates a CallbackManager, and
 * onActivityResult feeds the SDK's returned results into it, which reaches the callbacks
 * registered in facebookLogin or facebookShareUrl. Login outcomes go to the callback held by
 * FNFacebookLogin, with the token also saved to shared preferences. Share outcomes go to FNShare.
 */
package com.fensatec.liboversea.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.FNFacebookLogin;
import com.fensatec.liboversea.FNFbAccessToken;
import com.fensatec.liboversea.FNShare;
import com.fensatec.util.FNUtils;

import java.util.Arrays;
import java.util.List;

public class FbActivity extends Activity {
    private static final String TAG = FbActivity.class.getSimpleName();

    /**
     * These are intent extra keys. Callers set ACTION to ACTION_SHARE or ACTION_LOGIN, and supply
     * SHARE_URL for a share.
     */
    public static final String ACTION = "action";

    public static final String ACTION_SHARE = "share";
    public static final String SHARE_URL = "share_url";

    public static final String ACTION_LOGIN = "login";

    /**
     * This is static, so it is shared across instances, and each onCreate replaces it with a new
     * manager.
     */
    private static CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCallbackManager = CallbackManager.Factory.create();

        String action = getIntent().getStringExtra(ACTION);
        // Share is matched ignoring case but login only exactly. Any other or missing action
        // starts neither flow.
        if (ACTION_SHARE.equalsIgnoreCase(action)) {
            facebookShareUrl();
        } else if (ACTION_LOGIN.equals(action)) {
            facebookLogin();
        }
    }

    /**
     * Facebook登录
     */
    public void facebookLogin() {
        final IFNCallback fbLoginCallback = FNFacebookLogin.getInstance().getFbLoginCallback();
        // With no login callback there is nowhere to report an outcome, so the activity closes
        // before touching the Facebook SDK.
        if (fbLoginCallback == null) {
            FNLog.e(TAG, "fbLoginCallback is null");
            finish();
            return;
        }

        // Any current Facebook session is cleared so the login below asks for a new token.
        LoginManager.getInstance().logOut();

        //特定应用额外申请游戏资料权限
        List<String> readPermissions = Arrays.asList("email", "public_profile", "user_friends");
        String fnAppId = FNUtils.getApplicationMetaData("FN_APP_ID");
        // When the FN_APP_ID metadata equals this value, two gaming permissions are requested
        // ahead of the three base ones.
        if ("YOUR_FACEBOOK_APP_ID".equals(fnAppId)) {
            readPermissions = Arrays.asList("gaming_profile", "gaming_user_picture", "email", "public_profile", "user_friends");
        }

        LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);

        // The SDK reports the login result only once onActivityResult passes the returned data to
        // mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult result) {
                Context context = FNContext.getInstance().getApplicationContext();
                AccessToken accessToken = result.getAccessToken();
                // The user id, token and expiry (epoch milliseconds as a string) are saved under
                // these three preference keys.
                SharedPreUtil.putString(context, "facebook_id", accessToken.getUserId());
                SharedPreUtil.putString(context, "facebook_token", accessToken.getToken());
                SharedPreUtil.putString(context, "facebook_expires", accessToken.getExpires().getTime() + "");

                // The caller receives the same three values as the saved copy, with expiry kept as
                // a number.
                FNFbAccessToken fbAccessToken = new FNFbAccessToken(accessToken.getToken(), accessToken.getUserId(), accessToken.getExpires().getTime());
                FNLog.d(TAG, "Facebook onSuccess:" + fbAccessToken);
                fbLoginCallback.onSuccess(fbAccessToken);
                // Every login outcome (success, cancel or error) finishes the activity after
                // notifying the callback.
                finish();
            }

            @Override
            public void onCancel() {
                FNLog.d(TAG, "Facebook onCancel");
                fbLoginCallback.onCancel();
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                FNLog.e(TAG, "Facebook onError:" + error.getMessage());
                fbLoginCallback.onError(-1, error.getMessage());
                finish();
            }
        });
    }

    /**
     * facebook分享图片
     */
    public void facebookShareUrl() {
        FNLog.i(TAG, "Facebook分享");
        String shareUrl = getIntent().getStringExtra(SHARE_URL);
        // A missing or empty URL is reported as a failed share and no dialog is shown.
        if (TextUtils.isEmpty(shareUrl)) {
            FNLog.e(TAG, "分享图片链接为空");
            FNShare.getInstance().shareFailed();
            finish();
            return;
        }


        final ShareDialog shareDialog = new ShareDialog(this);
        // Only success maps to shareSuccess; cancel and error both report shareFailed, and each
        // one finishes the activity.
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                FNLog.i(TAG, "Facebook分享成功");
                FNShare.getInstance().shareSuccess();
                finish();
            }

            @Override
            public void onCancel() {
                FNLog.i(TAG, "Facebook分享取消");
                FNShare.getInstance().shareFailed();
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                FNLog.e(TAG, "Facebook分享失败: " + error);
                FNShare.getInstance().shareFailed();
                finish();
            }
        });


        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareUrl))
                .build();

        // The static show call uses this activity, so the dialog result comes back through
        // onActivityResult to the callback registered above.
        ShareDialog.show(this, content);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FNLog.i(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);
        // Results only reach the login or share callbacks if onCreate has already created the
        // manager.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
