/*
 * Runs Facebook sign-in and account binding for login channel 6. Login or Bind stores the notifier
 * in a static field, then doFacebookAuth gets a token: an unexpired one from SharedPreferences, or
 * else by starting FbActivity, with the token callback kept in mTokenCallback and exposed by
 * getFbLoginCallback. A token becomes a login or bind mission through FNMissions, whose result
 * arrives at onLoginResult before the notifier is told. clearCache deletes the three cached keys
 * and logs out of the Facebook SDK on a worker thread, pairing the begin and finish logout calls
 * on FNLoginManager by generation.
 */
package com.fensatec.liboversea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginManager;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ThreadExecutor;
import com.fensatec.liboversea.facebook.FacebookManager;
import com.fensatec.liboversea.facebook.FbActivity;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.report.ReportHelper;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FNFacebookLogin implements IFNChannelLogin, FNLoginHandler {

    private static final String TAG = "FNFacebookLogin";
    /**
     * Lazily created by getInstance and returned to both init and getNewInstance, so every caller
     * shares one object and its callbacks.
     */
    private static FNFacebookLogin instance;

    /**
     * Replaced on every interactive auth request, so only the most recent requester can be reached
     * through getFbLoginCallback.
     */
    private IFNCallback<FNFbAccessToken> mTokenCallback;

    /*
     * 设置登录成功回调
     */
    private static FNLoginNotifier callback;
    
    /**
     * Private so that instances come only from getInstance.
     */
    private FNFacebookLogin() {
    	;
    }

    public void init() {
        // Must run before FNLoginManager can send channel 6 requests here, since it registers the
        // shared instance for that id.
        FNLog.d(TAG, "init");
        
        // 渠道登录管理器注册ChannelID
        FNLoginManager.registerLoginChannel(6, FNFacebookLogin.getInstance());
        
    }

    public static FNFacebookLogin getInstance() {
        if (instance == null) {
            instance = new FNFacebookLogin();
        }
        return instance;
    }

    /**
     * 跳转activity进行登录认证
     */
    private void getFacebookTokenByAuth(IFNCallback<FNFbAccessToken> callback) {

        // Stored before the activity starts, so the callback is already in place when FbActivity
        // runs.
        this.mTokenCallback = callback;

        Activity currentActivity = FNContext.getInstance().getGameActivity();
        Intent intent = new Intent(currentActivity, FbActivity.class);
        intent.putExtra("action", "login");
        currentActivity.startActivity(intent);
    }

    /**
     * 优先使用本地缓存中未过期的token，否则跳转activity进行登录认证
     */
    private void getFacebookToken(final IFNCallback<FNFbAccessToken> callback) {
    	
    	Context context = FNContext.getInstance().getApplicationContext();
        // Cache path: a token whose stored expiry is still in the future is handed straight to the
        // callback, and no activity is started.
        if (SharedPreUtil.containsKey(context, "facebook_token")) {
        	FNFbAccessToken cacheToken = getFacebookTokenFromCache();
        	if (cacheToken.isNotExpired()) {
        		callback.onSuccess(cacheToken);
        		return;
        	} 
        	else {
        		// All three keys are removed together so the expired token is not read again and
        		// the next request goes through interactive auth.
        		SharedPreUtil.removeKey(context, "facebook_token");
        		SharedPreUtil.removeKey(context, "facebook_id");
        		SharedPreUtil.removeKey(context, "facebook_expires");
			}
        }
        
        getFacebookTokenByAuth(callback);
    }
    
    /**
     * 从本地缓存获取token
     */
    private FNFbAccessToken getFacebookTokenFromCache() {
    	// Stays 0 when the expiry key is missing, empty or not a number; since the current time is
    	// always greater than 0, such a token counts as expired.
    	Long facebookExpires = 0L;
    	Context context = FNContext.getInstance().getApplicationContext();
    	String facebookToken = SharedPreUtil.getString(context, "facebook_token", "");
    	String facebookId = SharedPreUtil.getString(context, "facebook_id", "");
    	if (SharedPreUtil.containsKey(context, "facebook_expires")) {
    		String facebookExpiresStr = SharedPreUtil.getString(context, "facebook_expires", "");
    		if (!TextUtils.isEmpty(facebookExpiresStr)) {
    			FNLog.d(TAG, "getFacebookTokenFromCache expiresStr:" + facebookExpiresStr);
    			try {
    				// On a parse failure only the log records it; the expiry stays 0 and the token
    				// counts as expired.
    				facebookExpires = Long.parseLong(SharedPreUtil.getString(context, "facebook_expires", ""));
				} catch (Exception e) {
					FNLog.e(TAG, "getFacebookTokenTimeFromCache error:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
        return new FNFbAccessToken(facebookToken, facebookId, facebookExpires);
    }
    

    public void facebookLoginMission(FNFbAccessToken token) {
        FNLog.d(TAG, "facebookLoginMission >> fbAccessToken:" + token);
        TreeMap<String, String> args = new TreeMap<>();
        // Login sends the token under "auth_code" while bind sends it under "code"; the TreeMap
        // keeps the keys sorted.
        args.put("auth_code", token.getAccessToken());
        args.put("fbid", token.getUserID());
        args.put("tokenExpired", token.getExpires().toString());
        FNMissions.addLoginMission(6, args, this);
    }
    
    public void facebookBindMission(FNFbAccessToken token) {
        FNLog.d(TAG, "facebookBindMission >> fbAccessToken:" + token);
        TreeMap<String, String> args = new TreeMap<String, String>();
        args.put("code", token.getAccessToken());
        args.put("fbid", token.getUserID());
        args.put("tokenExpired", token.getExpires().toString());
        // The Facebook user id is written to the shared context before the bind mission is queued.
        FNContext.getInstance().currentThirdBindOpenid = token.getUserID();
        FNMissions.addBindMission(6, args, this);
    }

    @Override
    public IFNChannelLogin getNewInstance() {
        return FNFacebookLogin.getInstance();
    }
    
    private void doFacebookAuth(final boolean isBind) {
    	FNLog.d(TAG, "doFacebookAuth >> isBind:" + isBind);
    	
    	// Both paths share one token callback; isBind only chooses which mission it creates.
    	getFacebookToken(new IFNCallback<FNFbAccessToken>(){

            @Override
            public void onSuccess(FNFbAccessToken fbAccessToken) {
            	FNLog.d(TAG, "doFacebookAuth onSuccess >> fbAccessToken:" + fbAccessToken);
            	if (isBind) {
					facebookBindMission(fbAccessToken);
				} else {
					facebookLoginMission(fbAccessToken);
					// Step event 21 is reported only for login, not for bind.
					ReportHelper.getInstance().addStepEvent(21, 6);
				}
            }

            @Override
            public void onError(int code, String message) {
                FNLog.e(TAG, "Facebook Auth failed");
                // The failure detail is formatted as "[code]message", for example code 5 with
                // message "denied" gives "[5]denied".
                ReportHelper.getInstance().addStepEvent(22, 6, String.format("[%d]%s", code, message));
                // The notifier may be null if neither Login nor Bind has stored one; the report is
                // still sent.
                if (callback == null) {
					return;
				}
                callback.onFailed("facebook login fail", "facebook login fail");
            }

            @Override
            public void onCancel() {
            	FNLog.w(TAG, "Facebook Auth cancel");
                ReportHelper.getInstance().addStepEvent(23, 6);
                if (callback == null) {
					return;
				}
                callback.onCancel();
            }
        });
    }

    @Override
    public void Login(FNLoginNotifier loginNotifier) {
    	FNLog.d(TAG, "Login >> loginNotifier:" + loginNotifier);
    	// Overwrites any earlier notifier, so the latest caller receives the results of onError,
    	// onCancel and onLoginResult.
    	callback = loginNotifier;
    	
    	doFacebookAuth(false);
    }

    @Override
    public void Bind(FNLoginNotifier loginNotifier) {
    	FNLog.d(TAG, "Bind >> loginNotifier:" + loginNotifier);
    	callback = loginNotifier;
    	
    	doFacebookAuth(true);
    }

    @Override
    public void clearCache() {
    	FNLog.d(TAG, "clearCache >> 正在清理fb缓存");
    	Context context = FNContext.getInstance().getApplicationContext();
		SharedPreUtil.removeKey(context, "facebook_token");
		SharedPreUtil.removeKey(context, "facebook_id");
		SharedPreUtil.removeKey(context, "facebook_expires");
    	
    	/*
    	 * 退出facebook账号
    	 */
    	logoutFacebookAccount();
    }
    
    /**
     * 退出facebook账号
     */
	private void logoutFacebookAccount() {
		// The generation returned here must be passed back to finishAsyncLogout exactly once,
		// whether the logout runs or fails to be scheduled.
		final int generation = FNLoginManager.beginAsyncLogout();
		final AtomicBoolean logoutCompletedOnce = new AtomicBoolean(false);
        try {
        	ThreadExecutor.getInstance().runOnWorkThread(new Runnable() {
				@Override
				public void run() {
		        	try {
		    			LoginManager.getInstance().logOut();
		    			FNLog.d(TAG, "logoutFacebookAccount >> success");
		    		} 
		        	catch (Throwable e) {
		    			FNLog.e(TAG, "logoutFacebookAccount >> fail:" + e.getMessage());
		    		}
		        	finally {
		        		// Runs after both success and failure of the SDK logout.
		        		finishAsyncLogoutOnce(generation, logoutCompletedOnce);
					}
				}
			});
		} catch (Throwable e) {
			FNLog.e(TAG, "logoutFacebookAccount >> fail:" + e.getMessage());
			// Covers the case where scheduling itself throws; the shared flag stops a second
			// finish if the worker also ran.
			finishAsyncLogoutOnce(generation, logoutCompletedOnce);
		}
	}

	private void finishAsyncLogoutOnce(int generation, AtomicBoolean completed) {
		// compareAndSet lets only the first caller through, so finishAsyncLogout is called once
		// per generation.
		if (completed.compareAndSet(false, true)) {
			FNLoginManager.finishAsyncLogout(generation);
		}
	}

    @Override
    public void onLoginResult(int ret, String msg) {
        FNLog.d(TAG, "onLoginResult >> ret:" + ret + " msg:" + msg);
        
        if (callback == null) {
			return;
		}
        
        // On ret 0 the notifier receives onSuccess(null) after the user-info update completes,
        // whether that update succeeds or fails.
        if (ret == 0) {
        	FacebookManager.getInstance().updateFacebookUserInfo(new IFNSysCallback<String>() {
				
				@Override
				public void onSuccess(String data) {
					callback.onSuccess(null);
				}
				
				@Override
				public void onError(int errCode, String msg) {
					callback.onSuccess(null);
				}
			});
            
        } else {
            // Any other result is passed on as text, for example ret 3 becomes the code "3".
            callback.onFailed(ret + "", msg);
        }
    }

    public IFNCallback<FNFbAccessToken> getFbLoginCallback() {
        return mTokenCallback;
    }

}
