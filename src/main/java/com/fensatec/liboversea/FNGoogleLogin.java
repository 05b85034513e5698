/*
 * Runs the Google sign-in channel of the login system: it gets a Google credential, either from
 * values kept in shared preferences or through the One Tap flow of the Identity API, and hands it
 * to FNMissions as a login or bind mission for channel 9. Login and Bind store the notifier and
 * call StartLogin, which builds tokenCallback. getGoogleLoginToken then answers it at once from
 * cache or starts beginSignIn, whose pending intent comes back through onActivityResult. The
 * server answer arrives in onLoginResult, which caches the credential on first success and clears
 * the cache when a cached credential is rejected. init must run before initClient, which must run
 * before any sign-in.
 */
package com.fensatec.liboversea;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.protocol.IFNActivityResult;
import com.fensatec.report.ReportHelper;
import com.fensatec.ui.FNActivityManager;
import com.fensatec.ui.FNActivityResultManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays three roles: the channel interface the login manager calls, the handler FNMissions reports
 * the server result to, and the activity-result target for the One Tap intent.
 */
public class FNGoogleLogin implements IFNChannelLogin, FNLoginHandler, IFNActivityResult {
	private static final String TAG = "FNGoogleLogin";

	/**
	 * Created lazily without synchronization; getNewInstance returns separate objects that still
	 * share every static field below.
	 */
	private static FNGoogleLogin instance = null;
	/**
	 * Static, so shared by all instances; init sets it from whether a client id is configured, and
	 * the sign-in paths set it back to true.
	 */
	private static boolean isEnabled = false;
	private static final int REQ_ONE_TAP = 2000;
	/**
	 * Static although Login and Bind assign it through this, so the last caller's notifier is the
	 * one every instance reports to.
	 */
	private static FNLoginNotifier callback;
	/**
	 * Rebuilt by each StartLogin; onActivityResult calls it directly, so a One Tap result needs a
	 * prior Login or Bind.
	 */
	private IFNCallback<FNGoogleAccessToken> tokenCallback;
	private FNGoogleAccessToken googleAccessToken;
	/**
	 * These three codes count as transient in isServerRejectedCredential, so a cached credential
	 * survives a login that ends with one of them.
	 */
	private static final int LOGIN_RESULT_PARSE_FAIL = -1001;
	private static final int LOGIN_RESULT_TIMEOUT = -1002;
	private static final int LOGIN_RESULT_OVER_COUNT = -1203;
	/**
	 * Set by getGoogleLoginToken: true when the credential came from shared preferences rather
	 * than a fresh One Tap sign-in.
	 */
	private boolean usedCachedToken;
	private boolean bindFlow;

	/**
	 * Built by initClient and reused by every beginSignIn; it stays null until initClient runs.
	 */
	private static BeginSignInRequest signInRequest;

	private static SignInClient mSignInClient;
	
	
	FNGoogleLogin() {
	}

	public static FNGoogleLogin getInstance() {
		if (instance == null)
			instance = new FNGoogleLogin();
		return instance;
	}
	
	/**
	 * Enables the channel and registers it under id 9 only when FNUtils yields a non-empty client
	 * id; otherwise the channel stays off and is never registered.
	 */
	public void init() {
		FNLog.d(TAG, "init");
		String FN_GOOGLE_CLIENTID = FNUtils.getGoogleLoginClientId();
		if (TextUtils.isEmpty(FN_GOOGLE_CLIENTID)) {
			FNLog.w(TAG, "FN_GOOGLE_CLIENTID is empty");
			isEnabled = false;
			return;
		}
		isEnabled = true;
		FNLoginManager.registerLoginChannel(9, this);
	}

	public void initClient() {
		if(!isEnabled){
			FNLog.w(TAG, "initClient not enabled");
			return;
		}
		FNLog.d(TAG, "initClient");

		String googleLoginClientId = FNUtils.getGoogleLoginClientId();
		FNLog.i(TAG,"api key googleLoginClientId:"+googleLoginClientId);
		// The client is bound to the game activity, so this must run once that activity exists.
		mSignInClient = Identity.getSignInClient(FNContext.getInstance().getGameActivity());
		// Offers both saved passwords and Google ID tokens, does not limit accounts to ones
		// already authorized, and lets a single eligible account be picked automatically.
		signInRequest = BeginSignInRequest.builder()
				.setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
						.setSupported(true)
						.build())
				.setGoogleIdTokenRequestOptions(
						BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
								.setSupported(true)
								.setServerClientId(googleLoginClientId)
								.setFilterByAuthorizedAccounts(false)
								.build())
				.setAutoSelectEnabled(true)
				.build();
	}

	/**
	 * Missing keys read as empty strings, so a token is built even if only some of the four values
	 * were saved.
	 */
	private FNGoogleAccessToken getFNGoogleTokenFromCache(){
		Context context = FNContext.getInstance().getApplicationContext();
		String googleAccessToken = SharedPreUtil.getString(context,"google_access_token","");
		String googleId = SharedPreUtil.getString(context,"google_id","");
		String googleUserName = SharedPreUtil.getString(context,"google_username","");
		String googlePassword = SharedPreUtil.getString(context,"google_password","");
		return new FNGoogleAccessToken(googleAccessToken,googleId,googleUserName,googlePassword);
	}

	private void getGoogleTokenByAuth(final IFNCallback<FNGoogleAccessToken> callback){
		setEnabled(true);
		FNLog.d(TAG,"Google Login");
		// Registering this object before starting routes the One Tap result to onActivityResult;
		// failures before the UI opens are reported with -1 when the intent cannot be sent and -2
		// when beginSignIn fails.
		FNActivityResultManager.getInstance().setActivityResultHandler(this);
		if(mSignInClient == null){
			mSignInClient = Identity.getSignInClient(FNContext.getInstance().getGameActivity());
		}
		// The listeners are scoped to the current activity, so they are dropped if that activity
		// stops before the task completes.
		mSignInClient.beginSignIn(signInRequest)
				.addOnSuccessListener(FNActivityManager.getInstance().getActivity(), new OnSuccessListener<BeginSignInResult>() {
					@Override
					public void onSuccess(BeginSignInResult result) {
						FNLog.d(TAG,"Login success: "+result.getPendingIntent().getIntentSender()+ " 9");
						try {
							FNActivityManager.getInstance().getActivity().startIntentSenderForResult(
									result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
									null, 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							FNLog.e(TAG,"getGoogleTokenByAuth SendIntentException >> e:"+e.getLocalizedMessage());
							setEnabled(true);
							if(callback != null){
								callback.onError(-1, "Login failed:"+e.getLocalizedMessage());
							}
						}
					}
				})
				.addOnFailureListener(FNActivityManager.getInstance().getActivity(), new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						FNLog.e(TAG,"getGoogleTokenByAuth addOnFailureListener >> e:"+e.getLocalizedMessage());
						setEnabled(true);
						if(callback != null){
							callback.onError(-2, "Login failed:"+e.getLocalizedMessage());
						}
					}
				});
	}

	/**
	 * Only the presence of the access-token key decides; a stored empty token still counts as
	 * cached and skips the sign-in UI.
	 */
	private void getGoogleLoginToken(IFNCallback<FNGoogleAccessToken> callback){
		Context context = FNContext.getInstance().getApplicationContext();
		if(SharedPreUtil.containsKey(context,"google_access_token")){
			usedCachedToken = true;
			callback.onSuccess(getFNGoogleTokenFromCache());
		}else{
			usedCachedToken = false;
			getGoogleTokenByAuth(callback);
		}
	}

	private void StartLogin(final boolean isBind) {
		// Kept so onLoginResult can skip cache clearing for bind flows.
		bindFlow = isBind;
		tokenCallback = new IFNCallback<FNGoogleAccessToken>() {
			@Override
			public void onSuccess(FNGoogleAccessToken data) {
				Context context = FNContext.getInstance().getApplicationContext();
				// The token is sent under the key code, with user name, password and the stored
				// pubKey, which is an empty string if none was saved.
				Map<String, String> mParameter = new HashMap();
				mParameter.put("code", data.getAccessToken());
				mParameter.put("userName", data.getUserName());
				mParameter.put("password", data.getPassword());
				mParameter.put("pubKey", SharedPreUtil.getString(context,"google_pubKey",""));
				// Kept for onLoginResult, which writes it to the cache only after the server
				// accepts it.
				googleAccessToken = data;
				if (isBind) {
					FNMissions.addBindMission(9, mParameter, FNGoogleLogin.this);
					FNLog.d(TAG, "bind success: 9");
				} else {
					FNMissions.addLoginMission(9, mParameter, FNGoogleLogin.this);
					FNLog.i(TAG, "Login success: 9");
					ReportHelper.getInstance().addStepEvent(21, 9);
				}
			}

			@Override
			public void onCancel() {
				ReportHelper.getInstance().addStepEvent(23, 9);
				// Reads the static notifier when the event fires, not the one present when
				// StartLogin ran.
				if (callback != null) {
					callback.onCancel();
				}
			}

			@Override
			public void onError(int errorCode, String errInfo) {
				// The detail is formatted as [code]message; for example -2 with "Login failed:x"
				// becomes "[-2]Login failed:x".
				ReportHelper.getInstance().addStepEvent(22, 9, String.format("[%d]%s",errorCode,errInfo));
				if (callback != null) {
					callback.onFailed(""+errorCode, errInfo);
				}
			}
		};
		getGoogleLoginToken(tokenCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		FNLog.d(TAG, "onActivityResult >> requestCode: " + requestCode + " resultCode:" + resultCode);
		switch (requestCode){
			case REQ_ONE_TAP:
				// When the channel is disabled, this case falls through to the default branch and
				// only logs.
				if (isEnabled){
					// Clears the handler so results for other request codes are no longer sent
					// here.
					FNActivityResultManager.getInstance().emptyActivityResultHandler();
					setEnabled(true);
					try {
						// Throws ApiException when the intent holds no usable credential, for
						// example after the user dismissed the dialog.
						SignInCredential credential = mSignInClient.getSignInCredentialFromIntent(data);
						String idToken = credential.getGoogleIdToken();
						String email = credential.getId();
						String password = credential.getPassword();
						// The credential id serves as both id and user name; the token or the
						// password may be null, depending on which kind of credential was picked.
						FNGoogleAccessToken googleAccessToken =
								new FNGoogleAccessToken(idToken,credential.getId(),email,password);
						tokenCallback.onSuccess(googleAccessToken);
					} catch (ApiException e) {
						FNLog.e(TAG,"onActivityResult ApiException >> e:"+e.getLocalizedMessage());
						// A cancel status goes to onCancel and breaks out early, so it is not also
						// reported as an error.
						if(e.getStatusCode() == CommonStatusCodes.CANCELED){
							tokenCallback.onCancel();
							break;
						}
						tokenCallback.onError(e.getStatusCode(), e.getLocalizedMessage());
					}
					break;
				}
			default:
				FNLog.w(TAG, "onActivityResult >> requestCode != REQ_ONE_TAP");
				break;
		}
	}

	@Override
	public IFNChannelLogin getNewInstance() {
		return new FNGoogleLogin();
	}

	@Override
	public void Login(FNLoginNotifier callback) {
		FNLog.d(TAG, "Login");
		// Assigns the static field, so the newest Login or Bind replaces any pending notifier.
		this.callback = callback;
		StartLogin(false);
	}

	@Override
	public void Bind(FNLoginNotifier callback) {
		FNLog.d(TAG, "Bind");
		this.callback = callback;
		StartLogin(true);
	}

	@Override
	public void clearCache() {
		// 清除本地缓存
		FNLog.d(TAG, "clearCache >> 正在清理google缓存");
		clearLocalCache();
		logoutGoogleAccount();
	}

	/**
	 * Removes all five keys written by onLoginResult, so the next login goes through One Tap.
	 */
	private void clearLocalCache(){
		Context context = FNContext.getInstance().getApplicationContext();
		SharedPreUtil.removeKey(context,"google_access_token");
		SharedPreUtil.removeKey(context,"google_id");
		SharedPreUtil.removeKey(context,"google_username");
		SharedPreUtil.removeKey(context,"google_password");
		SharedPreUtil.removeKey(context,"google_pubKey");
	}

	private void logoutGoogleAccount() {
		// Brackets signOut with the login manager's async logout; the id from beginAsyncLogout
		// must be finished exactly once, whether signOut completes or throws.
		int logoutId = 0;
		boolean asyncLogoutEntered = false;
		final AtomicBoolean asyncLogoutFinished = new AtomicBoolean(false);

		try {
			Context context = FNContext.getInstance().getGameActivity();
			// Falls back to the application context; with neither, it returns before
			// beginAsyncLogout, so no logout is left open.
			if (context == null) {
				context = FNContext.getInstance().getApplicationContext();
			}
			if (context == null) {
				FNLog.w(TAG, "logoutGoogleAccount >> context is null");
				return;
			}

			SignInClient signInClient = mSignInClient;
			if (signInClient == null) {
				signInClient = Identity.getSignInClient(context);
			}

			logoutId = FNLoginManager.beginAsyncLogout();
			// Set only after beginAsyncLogout returns, so the catch block finishes only a logout
			// that was actually begun.
			asyncLogoutEntered = true;
			final int currentLogoutId = logoutId;

			// The complete listener runs on both success and failure, so the logout is finished
			// either way.
			signInClient.signOut().addOnCompleteListener(task -> {
				FNLog.d(TAG, "logoutGoogleAccount >> success:" + task.isSuccessful());
				finishAsyncLogoutOnce(currentLogoutId, asyncLogoutFinished);
			});
		} catch (Throwable e) {
			FNLog.e(TAG, "logoutGoogleAccount >> fail:" + e.getMessage());
			if (asyncLogoutEntered) {
				finishAsyncLogoutOnce(logoutId, asyncLogoutFinished);
			}
		}
	}

	private void finishAsyncLogoutOnce(int logoutId, AtomicBoolean asyncLogoutFinished) {
		// compareAndSet makes the second caller a no-op, so finishAsyncLogout runs at most once
		// per id.
		if (asyncLogoutFinished.compareAndSet(false, true)) {
			FNLoginManager.finishAsyncLogout(logoutId);
		}
	}

	@Override
	public void onLoginResult(int retCode, String msg) {
		FNLog.d(TAG, "onLoginResult >> ret:" + retCode + " msg:" + msg);
		// A cached login that fails with any nonzero code other than the three transient ones
		// wipes the cache, so the next Login runs One Tap; bind flows and fresh credentials leave
		// it alone.
		if (!bindFlow && usedCachedToken && isServerRejectedCredential(retCode)) {
			FNLog.w(TAG, "onLoginResult >> 服务端拒绝缓存凭证，清理本地缓存 ret:" + retCode);
			clearLocalCache();
		}
		// With no notifier, the result is dropped after the cache check.
		FNLoginNotifier callback = this.callback;
		if (callback == null) {
			return;
		}
		if (retCode == 0) {
			callback.onSuccess(null);
			Context context = FNContext.getInstance().getApplicationContext();
			// Writes only when no token is stored yet, so a login from cache does not rewrite it;
			// pubKey is saved only when the user info reports login type 9.
			if(!SharedPreUtil.containsKey(context,"google_access_token")){
				SharedPreUtil.putString(context,"google_access_token",googleAccessToken.getAccessToken());
				SharedPreUtil.putString(context,"google_id",googleAccessToken.getId());
				SharedPreUtil.putString(context,"google_username",googleAccessToken.getUserName());
				SharedPreUtil.putString(context,"google_password",googleAccessToken.getPassword());
				if(FNUserinfo.getInstance().LoginType == 9){
					SharedPreUtil.putString(context,"google_pubKey",FNUserinfo.getInstance().pubKey);
				}
			}
		} else {
			callback.onFailed(""+retCode, msg);
		}
	}

	private boolean isServerRejectedCredential(int retCode) {
		// For example -1002 returns false and keeps the cache, while -1 returns true; 0 never
		// counts as a rejection.
		return retCode != 0
				&& retCode != LOGIN_RESULT_PARSE_FAIL
				&& retCode != LOGIN_RESULT_TIMEOUT
				&& retCode != LOGIN_RESULT_OVER_COUNT;
	}

	/**
	 * 当前sdk是否激活
	 * 
	 * @param val
	 */
	public void setEnabled(boolean val) {
		// Writes the static flag, so it affects every instance and the REQ_ONE_TAP check in
		// onActivityResult.
		isEnabled = val;
	}

}
