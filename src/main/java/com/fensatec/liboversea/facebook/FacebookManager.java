/*
 * Wraps Facebook SDK calls in a lazily created singleton. It copies the anonymous app-device id
 * into FNContext, loads the signed-in user's name and avatar into FNUserinfo, and fetches friends.
 * Fetching friends is an async chain: a Graph my-friends request collects Facebook ids, then
 * getFbFriendUid asks FNMissions to map them to uids and rebuilds the shared mFbFriendList, which
 * getFbFriendList returns. Both Graph requests use whatever AccessToken is current when they are
 * built.
 */
package com.fensatec.liboversea.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.facebook.bean.FbFriend;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {

    private static final String TAG = FacebookManager.class.getSimpleName();

    /**
     * The field is volatile so that a thread passing the unlocked null check in getInstance sees a
     * fully constructed instance.
     */
    private volatile static FacebookManager mInstance;

    private FacebookManager() {
    }

    public static FacebookManager getInstance() {
        // Double-checked locking. The outer check skips the lock once the instance exists. The
        // inner check stops two threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (FacebookManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取Facebook匿名id并保存到FNContext.anonId
     */
    public void getFacebookAnonymousId(Context context) {
        try {
            if (context == null) {
                FNLog.e(TAG, "getFacebookAnonymousId >> context is null");
                return;
            }

            // The application context is used, so an Activity passed in is not held by the SDK
            // call.
            String anonId = AppEventsLogger.getAnonymousAppDeviceGUID(context.getApplicationContext());
            FNLog.i(TAG, "getFacebookAnonymousId >> anonId:" + anonId);
            FNContext.getInstance().setAnonId(anonId);

        } catch (Exception e) {
            // Any failure leaves the anon id previously stored in FNContext as it was.
            FNLog.e(TAG, "getFacebookAnonymousId >> fail:" + e.getMessage());
        }
    }

    /**
     * 获取用户信息
     *
     * @param callback 回调
     */
    public void updateFacebookUserInfo(final IFNSysCallback<String> callback) {
        FNLog.e(TAG, "updateFacebookUserInfo >>");

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The error is checked first. A null response counts as no error, so a
                        // null response with a non-null object still reaches the success branch.
                        if (response != null && response.getError() != null) {
                            FNLog.e(TAG, "updateFacebookUserInfo >> profile error: " + response.getError().getErrorMessage());
                            callback.onError(-1, "error");
                        } else if (object == null) {
                            FNLog.e(TAG, "updateFacebookUserInfo >> profile failed: object is null");
                            callback.onError(-1, "profile failed: object is null");
                        } else {
                            // 用户昵称
                            String nick = object.optString("name");
                            // 用户头像
                            String avatar = "";
                            // The avatar is read from picture.data.url, the shape produced by the
                            // fields requested below. If any level is missing, avatar stays "".
                            JSONObject pictureJson = object.optJSONObject("picture");
                            if (pictureJson != null) {
                                JSONObject dataJson = pictureJson.optJSONObject("data");
                                if (dataJson != null) {
                                    avatar = dataJson.optString("url");
                                }
                            }
                            FNLog.d(TAG, "updateFacebookUserInfo >> name:" + nick + " avatar:" + avatar);

                            // Empty values do not overwrite the nick or avatar already in
                            // FNUserinfo.
                            if (!TextUtils.isEmpty(nick)) {
                                FNUserinfo.getInstance().Nick = nick;
                            }
                            if (!TextUtils.isEmpty(avatar)) {
                                FNUserinfo.getInstance().Avatar = avatar;
                            }

                            // No data is passed on success; callers read the updated nick and
                            // avatar from FNUserinfo.
                            callback.onSuccess(null);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // picture.type(large) asks for the large picture, which arrives nested as
        // picture.data.url.
        parameters.putString("fields", "id,name,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The result callback of getFacebookFriends. On success it receives the shared mFbFriendList
     * itself.
     */
    public interface FbFriendCallback {
        void onSuccess(List<FbFriend> fbFriends);

        void onError(int errId, String erroMsg);
    }

    /**
     * 获取好友列表，回调的好友集合
     */
    public void getFacebookFriends(Activity activity, FbFriendCallback callback) {
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                FNLog.i(TAG, "getFacebookFriends onCompleted >> response:" + response);

                // With a null callback errors are only logged; the uid lookup and
                // mFbFriendList update still run.
                if (callback == null) {
                    FNLog.i(TAG, "getFacebookFriends onCompleted >> callback is null");
                }

                // A null array is reported before the response error is checked, so the null-array
                // message takes priority.
                if (jsonArray == null) {
                    if (callback != null) {
                        callback.onError(-1, "getFacebookFriends onCompleted >> jsonArray is null");
                    }
                    return;
                }

                if (response != null && response.getError() != null) {
                    if (callback != null) {
                        callback.onError(-1, response.getError().getErrorMessage());
                    }
                    return;
                }

                List<String> allFriendOpenId = new ArrayList<>();
                // Ids are collected in array order. An entry without "id" adds "" because of
                // optString.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String id = jsonArray.optJSONObject(i).optString("id");
                    allFriendOpenId.add(id);
                }
                // An empty friend array still goes on to the uid lookup, which then leaves
                // mFbFriendList empty.
                getFbFriendUid(activity, allFriendOpenId, callback);
            }
        }).executeAsync();
    }


    /**
     * 通过openid获取好友的uid
     *
     * @param listOpenId 好友的facebookid列表
     */
    private void getFbFriendUid(Activity activity, final List<String> listOpenId, final FbFriendCallback callback) {
        // The lookup result is read as a JSON object keyed by openid, with the uid as each value.
        FNMissions.addFbFriendSearchByOpenid(activity, listOpenId, null, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // One list instance is reused: it is created once, then cleared and refilled on
                // each success, so any list handed out earlier changes with it.
                if (mFbFriendList == null) {
                    mFbFriendList = new ArrayList<>();
                }

                mFbFriendList.clear();

                //获得好友（uid和openid）
                for (String openid : listOpenId) {
                    FbFriend facebookFriend = new FbFriend();
                    facebookFriend.setOpenId(openid);

                    String uid = data.optString(openid);
                    // A missing or empty mapping becomes "", so every openid gets exactly one
                    // entry, matched or not.
                    if (TextUtils.isEmpty(uid)) {
                        uid = "";
                    }
                    facebookFriend.setUid(uid);
                    mFbFriendList.add(facebookFriend);
                }

                if (callback != null) {
                    callback.onSuccess(mFbFriendList);
                }
            }

            @Override
            public void onError(int errID, String errStr) {
                // On error the previous mFbFriendList is left unchanged.
                FNLog.e(TAG, "getFbFriendUid error: " + errStr);
                if (callback != null) {
                    callback.onError(errID, errStr);
                }
            }
        });
    }

    /**
     * This stays null until the first successful uid lookup.
     */
    private List<FbFriend> mFbFriendList;

    /**
     * This returns null before any lookup has succeeded, and it returns the live shared list, not
     * a copy.
     */
    public List<FbFriend> getFbFriendList() {
        return mFbFriendList;
    }

}
