/*
 * Answers Facebook friend queries for the query manager. initController registers the singleton as
 * its controller, and getFbFriends either returns the list FacebookManager already holds or
 * fetches it first, then passes the result to the callback in the query params.
 */
package com.fensatec.liboversea;

import android.app.Activity;

import com.fensatec.common.log.FNLog;
import com.fensatec.info.FNQueryInfoManager;
import com.fensatec.info.IFNQueryInfoCallback;
import com.fensatec.info.IFNQueryInfoController;
import com.fensatec.info.QueryParams;
import com.fensatec.liboversea.facebook.FacebookManager;
import com.fensatec.liboversea.facebook.bean.FbFriend;

import java.util.List;

public class FNQueryInfo extends IFNQueryInfoController {

    private final static String TAG = "FNQueryInfo";
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully built object.
     */
    private volatile static FNQueryInfo mInstance = null;

    private FNQueryInfo(){
        super();
    }

    public static FNQueryInfo getInstance(){
        if (mInstance == null) {
            synchronized (FNQueryInfo.class) {
                if (mInstance == null) {
                    mInstance = new FNQueryInfo();
                }
            }
        }
        return mInstance;
    }

    public void initController() {
        FNQueryInfoManager.getInstance().registerController(this.getInstance());
    }

    @Override
    public void getFbFriends(final Activity activity, final QueryParams params) {
        FNLog.i(TAG,"getFbFriends");
        List<FbFriend> fbFriendList = FacebookManager.getInstance().getFbFriendList();
        // Only a null list triggers a fetch; an empty list is returned as is.
        if(fbFriendList == null){
            FacebookManager.getInstance().getFacebookFriends(activity, new FacebookManager.FbFriendCallback() {
                @Override
                public void onSuccess(List<FbFriend> fbFriends) {
                    // The callback is read from params when the result arrives, and a null
                    // callback drops the result without notice.
                    IFNQueryInfoCallback callback = params.getCallback();
                    if (callback != null) {
                        callback.onSuccess(fbFriends);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    IFNQueryInfoCallback callback = params.getCallback();
                    if (callback != null) {
                        callback.onError(code, message);
                    }
                }
            });
        }else {
            IFNQueryInfoCallback callback = params.getCallback();
            if (callback != null) {
                callback.onSuccess(fbFriendList);
            }
        }
    }
}
