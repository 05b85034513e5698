/*
 * Shares a link through the Messenger dialog from a Unity game and reports the outcome back to
 * Unity. A lazily created singleton owns one MessageDialog tied to the current Unity activity, and
 * on first creation registers its inner callback with the shared static CallbackManager under
 * request code 1001. ShareToMessengerNormal builds link content and shows the dialog, returning
 * "true" or "false" at once based on canShow. The user's actual share outcome arrives later
 * through the callback, which sends "true" or "false" to the Unity receiver object.
 */
package com.obdaren.libmessage;

import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.unity3d.player.UnityPlayer;

public class FacebookMessengerHelper {
    /**
     * UnitySendMessage delivers results to the GameObject and method with these exact names, so
     * they have to match the names used on the Unity side.
     */
    public static final String RECEIVER_OBJECT_NAME = "_FacebookMessengerMessageReceiver";
    public static final String RECEIVER_METHOD_NAME = "OnShareResult";
    public static final String RESULT_TRUE = "true";
    public static final String RESULT_FALSE = "false";

    /**
     * Static, so one value is shared across the process; it is only read and written through the
     * getter and setter below.
     */
    public static String _fbMessengerPageId = "YOUR_FACEBOOK_MESSENGER_PAGE_ID";

    private static FacebookMessengerHelper _instance;
    /**
     * Created at class initialisation and shared by every helper; instance() registers the share
     * callback against this manager.
     */
    public static CallbackManager callbackManager = CallbackManager.Factory.create();

    public ShareToMessengerNormalCallback shareToMessengerCallback = new ShareToMessengerNormalCallback();

    /**
     * The null check means the callback is registered only once, when the helper is first created,
     * so repeated shares do not add duplicate registrations.
     */
    public static FacebookMessengerHelper instance() {

        if (_instance == null) {
            _instance = new FacebookMessengerHelper();
            // 回调初始化
            _instance.dialog.registerCallback(callbackManager, _instance.shareToMessengerCallback, 1001);
        }
        return _instance;
    }

    /**
     * This initialiser runs during construction, so UnityPlayer.currentActivity must already be
     * set before the first instance() call, and the dialog stays bound to that activity
     * afterwards.
     */
    public MessageDialog dialog = new MessageDialog(UnityPlayer.currentActivity);

    /**
     * The returned string only reflects whether the dialog said it could show; it is returned
     * before the user finishes, and the real result goes to Unity through the callback.
     */
    public static String ShareToMessengerNormal(String title, String subTitle, String caption, String imageUrl, String linkSharedTo) {
        Log.d("MessengerUnity", "ShareToMessengerNormal: Start");
        // 封装链接
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkSharedTo))
                .build();

        if(MessageDialog.canShow(ShareLinkContent.class)) {
            Log.d("MessengerUnity", "ShareToMessengerNormal: MessageDialog.canShow = true");
            Log.d("MessengerUnity", "instance().callbackManager = " + callbackManager);
            Log.d("MessengerUnity", "instance().shareToMessengerCallback = " + instance().shareToMessengerCallback);
            // 执行分享

            instance().dialog.show(linkContent);

            return RESULT_TRUE;
        } else {
            Log.e("MessengerUnity", "ShareToMessengerNormal: MessageDialog.canShow = false");
            // Even when canShow is false it still tries to show the dialog; any exception is
            // logged instead of reaching the caller, and "false" is returned either way.
            try {
                instance().dialog.show(linkContent);
            }
            catch(Exception e)
            {
                Log.e("MessengerUnity", e.getMessage() + e.getStackTrace().toString());
            }

            return RESULT_FALSE;
        }
    }

    public static String getFacebookMessengerPageId() {
        return _fbMessengerPageId;
    }

    public static void setFacebookMessengerPageId(String pageId) {
        _fbMessengerPageId = pageId;
    }

    /**
     * Inner (non-static) class, so each callback belongs to the helper built in instance(); every
     * outcome reaches Unity as one string argument.
     */
    public class ShareToMessengerNormalCallback implements FacebookCallback<Sharer.Result> {
        @Override
        public void onSuccess(Sharer.Result result) {
            UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_TRUE);
            Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onSuccess : postId=" + result.getPostId());
        }

        @Override
        public void onCancel() {
            Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onCancel");
            // Unity receives the same "false" for a cancel as for an error, so it cannot tell them
            // apart.
            UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_FALSE);
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onError:" + error.toString());
            UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_FALSE);
        }
    }
}
