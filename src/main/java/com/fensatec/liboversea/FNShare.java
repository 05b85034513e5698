/*
 * Carries out share requests for the share manager by sending text through Android intents to
 * Line, Messenger or the system chooser, or by opening FbActivity to share a URL. share stores the
 * params in a static field and dispatches on the share type. Results come back through
 * shareActivityResult, which calls shareSuccess, while shareFailed is called when Messenger cannot
 * be started. Both report to the callback of the params stored last. Share text and URLs are
 * picked at random from a JSON table supplied by ShareHelp, keyed by scene id, with a default
 * entry.
 */
package com.fensatec.liboversea;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.facebook.FbActivity;
import com.fensatec.share.FNShareManager;
import com.fensatec.share.IFNShareController;
import com.fensatec.share.ShareParams;
import com.fensatec.util.ShareHelp;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FNShare implements IFNShareController {

    private static final String TAG = "FNShare";
    /**
     * volatile is needed for the double-checked locking in getInstance.
     */
    private volatile static FNShare mInstance = null;

    /**
     * shareActivityResult recognises only these three codes and ignores any other.
     */
    private static final int REQUEST_CODE_NATIVE_SHARE = 123;// requestCode for share activity
    private static final int REQUEST_CODE_MESSENGER_NATIVE_SHARE = 124;// requestCode for share activity
    private static final int REQUEST_CODE_LINE_NATIVE_SHARE = 125;// requestCode for share activity

    /**
     * Static and shared by every call; each share or facebookShareUrl overwrites it, so a late
     * result reports to the latest request's callback.
     */
    private static ShareParams mShareParams;

    private FNShare(){
        super();
    }

    public static FNShare getInstance(){
        if (mInstance == null) {
            synchronized (FNShare.class) {
                if (mInstance == null) {
                    mInstance = new FNShare();
                }
            }
        }
        return mInstance;
    }

    public void initShareController() {
        FNShareManager.getInstance().registerShareController(this.getInstance());
    }

    public static void shareTextToLineWithScheme(Activity activity, String text){
        Uri uri = Uri.parse("line://msg/text/"+text);
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), REQUEST_CODE_LINE_NATIVE_SHARE);
    }

    public static void shareTextToLineWithNative(Activity activity, ShareParams shareParams){
        int version = 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
            if (info != null) {
                String[] versionname = info.versionName.split("\\.");
                if (versionname.length > 0) {
                    version = Integer.parseInt(versionname[0]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The send intent is restricted to the Line package and wrapped in a chooser with an empty
        // title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(shareParams));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("jp.naver.line.android");
        activity.startActivityForResult(Intent.createChooser(intent,""), REQUEST_CODE_LINE_NATIVE_SHARE);

    }

    /**
     * Offers every app that accepts plain text through the system chooser, with an empty subject.
     */
    public static void shareText(Activity activity, ShareParams shareParams){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,"");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText(shareParams));
        activity.startActivityForResult(Intent.createChooser(sendIntent, "Share to:"), REQUEST_CODE_NATIVE_SHARE);
    }


    /**
     * Shares the given string as is, without the share-table lookup that getShareText does.
     */
    public void LaunchNativeShare(Activity activity,String media) throws PackageManager.NameNotFoundException
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, media);
        activity.startActivityForResult(Intent.createChooser(sendIntent, "Share to:"), REQUEST_CODE_NATIVE_SHARE);
    }

    public static void facebookShareUrl(Activity activity, ShareParams shareParams){
        Log.d(TAG, "Facebook分享");
        // Stores the params itself because this static method can be called outside share;
        // FbActivity gets the action "share" and the img field picked from the table.
        mShareParams = shareParams;
        //直接分享
        Intent intent = new Intent(activity, FbActivity.class);
        intent.putExtra("action", "share");
        intent.putExtra("share_url", getShareUrl(shareParams.getSceneId()));
        activity.startActivity(intent);
    }

    public static void shareToMessengerNative(Activity activity, ShareParams shareParams) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getShareText(shareParams));
        try {
            // getPackageInfo throws NameNotFoundException when Messenger is not installed, which
            // detects the missing app before any intent starts; that case and
            // ActivityNotFoundException both report failure to the stored callback.
            PackageInfo info = activity.getPackageManager().getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
            String[] versionname = info.versionName.split("\\.");
            share.setPackage("com.facebook.orca");
            activity.startActivityForResult(share, REQUEST_CODE_MESSENGER_NATIVE_SHARE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("ShareToMessengerNative", "Share failed! Messenger is not installed!");
            e.printStackTrace();
            getInstance().shareFailed();
        }catch (ActivityNotFoundException e) {
            Log.d("ShareToMessengerNative", "Share failed!");
            e.printStackTrace();
            getInstance().shareFailed();
        }
    }

    public static void shareActivityResult(int requestCode, int resultCode, Intent data){
        FNLog.e(TAG, "requestCode: "+ requestCode + " resultCode: "+ resultCode);
        // Any other request code returns early, so results meant for other features never trigger
        // the share callback.
        if (requestCode == REQUEST_CODE_NATIVE_SHARE){
            Log.d(TAG, "原生分享结果resultCode="+resultCode+"data="+data);
        }else if (requestCode == REQUEST_CODE_MESSENGER_NATIVE_SHARE){
            Log.d(TAG, "Messenger分享结果resultCode="+resultCode+"data="+data);
        }else if (requestCode == REQUEST_CODE_LINE_NATIVE_SHARE){
            Log.d(TAG, "Line分享结果resultCode="+resultCode+"data="+data);
        }else {
            return;
        }
        // Share targets set no result, so a return from them counts as shared (as in FNShareManager).
        getInstance().shareSuccess();
    }

    private static String getShareText(ShareParams shareParams) {
        // Without a scene id the caller's own text is used. With one, a random entry from the
        // scene's array, or from default when that key is absent, supplies its text field; three
        // entries give nextInt(3), an index from 0 to 2. A missing default array makes length
        // throw, which is caught and yields an empty string, as a null table does.
        String random = shareParams.getSceneId();
        if(TextUtils.isEmpty(random)){
            return  shareParams.getShareText();
        }
        JSONObject jobj = ShareHelp.getShareInfo();
        if (jobj == null) {
            return "";
        }
        try {
            JSONArray jarr;
            if (jobj.has(random)) {
                jarr = jobj.optJSONArray(random);
            } else {
                jarr = jobj.optJSONArray("default");
            }

            int flag = new Random().nextInt(jarr.length());
            return jarr.getJSONObject(flag).optString("text");
        } catch (Exception e) {
            FNLog.e(TAG, e);
        }
        return "";
    }

    /**
     * Same lookup as getShareText but returns the img field and has no shortcut for an empty scene
     * id.
     */
    private static String getShareUrl(String random) {
        JSONObject jobj = ShareHelp.getShareInfo();
        if (jobj == null) {
            return "";
        }
        try {
            JSONArray jarr;
            if (jobj.has(random)) {
                jarr = jobj.optJSONArray(random);
            } else {
                jarr = jobj.optJSONArray("default");
            }

            int flag = new Random().nextInt(jarr.length());
            return jarr.getJSONObject(flag).optString("img");
        } catch (Exception e) {
            FNLog.e(TAG, e);
        }
        return "";
    }

    public void shareSuccess(){
        // Does nothing when no params or no callback are stored; shareFailed below follows the
        // same rule.
        if(mShareParams != null && mShareParams.getCallback() != null){
            mShareParams.getCallback().onSuccess();
        }
    }

    public void shareFailed(){
        if(mShareParams != null && mShareParams.getCallback() != null){
            mShareParams.getCallback().onFailed();
        }
    }

    @Override
    public void share(Activity activity, ShareParams shareParams) {
        // Storing params first lets shareSuccess and shareFailed find the callback; an unlisted
        // share type does nothing and never calls back.
        mShareParams = shareParams;
        switch (shareParams.getShareType()){
            case LINE_SHARE:
                shareTextToLineWithNative(activity,shareParams);
                break;
            case NATIVE_SHARE:
                shareText(activity,shareParams);
                break;
            case MESSAGE_SHARE:
                shareToMessengerNative(activity,shareParams);
                break;
            case FACEBOOK_SHARE:
                facebookShareUrl(activity,shareParams);
                break;
            default:break;
        }
    }
}
