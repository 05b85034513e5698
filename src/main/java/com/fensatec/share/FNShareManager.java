/*
 * Starts share flows from an Activity and reports back through callbacks keyed by request code.
 * share() passes the parameters to a controller set through registerShareController. shareText and
 * shareTextWeiXin build an ACTION_SEND text intent and launch it through a chooser, using a
 * request code from registerCallback. When onActivityResult is called with that code, it fires the
 * matching callback and drops it.
 */
package com.fensatec.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.util.FNUtils;

import java.util.HashMap;

public class FNShareManager {
    private static final String TAG = FNShareManager.class.getSimpleName();

    /**
     * volatile lets the double-checked lazy creation in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile FNShareManager instance;
    /**
     * Static, so one controller is held for the whole class, and registering again replaces it.
     */
    private static IFNShareController mShareController;
    private HashMap<Integer, IFNCallback<String>> mCallbackMap;
    /**
     * Next request code to hand out; each registration takes the current value and adds one,
     * giving 192730000, then 192730001.
     */
    private int NATIVE_SHARE_REQUEST_CODE_PREFIX = 192730000;

    private FNShareManager() {
    }

    public interface ContentType {
        String File = "*/*";
        String TEXT = "text/plain";
        String IMAGE = "image/*";
        String AUDIO = "audio/*";
        String VIDEO = "video/*";
    }

    public static FNShareManager getInstance() {
        if (instance == null) {
            synchronized (FNShareManager.class) {
                if (instance == null) {
                    instance = new FNShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * 交给已注册的分享控制器处理
     */
    public void share(Activity activity, ShareParams shareParams) {
        // With no controller registered, the call does nothing and no callback is invoked.
        if (mShareController != null) {
            mShareController.share(activity, shareParams);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FNLog.d(TAG, "onActivityResult >> requestCode:" + requestCode + " resultCode:" + resultCode);
        if (mCallbackMap != null && !mCallbackMap.isEmpty()) {
            // Any result for a registered code is reported as success. onSuccess gets an empty
            // string whatever resultCode is, and the entry is then removed so it fires only once.
            if (mCallbackMap.containsKey(requestCode)) {
                IFNCallback<String> callback = mCallbackMap.get(requestCode);
                if (callback != null) {
                    callback.onSuccess("");
                }
                mCallbackMap.remove(requestCode);
            }
        }
    }

    private int registerCallback(IFNCallback<String> callback) {
        if (mCallbackMap == null) {
            mCallbackMap = new HashMap<>();
        }
        // A code is used up even when callback is null, so the launch still gets a distinct
        // request code that simply has no map entry.
        int requestCode = NATIVE_SHARE_REQUEST_CODE_PREFIX;
        NATIVE_SHARE_REQUEST_CODE_PREFIX += 1;
        if (callback != null) {
            mCallbackMap.put(requestCode, callback);
            FNLog.d(TAG, "registerCallback >> requestCode:" + requestCode);
        }
        return requestCode;
    }

    /**
     * 通过系统选择器分享文本
     */
    public void shareText(Activity activity, final String title, final String text, IFNCallback<String> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType(ContentType.TEXT);
        activity.startActivityForResult(Intent.createChooser(intent, title), registerCallback(callback));
    }

    public void shareTextWeiXin(Activity activity, String title, String text, IFNCallback<String> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(FNShareManager.ContentType.TEXT);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The intent is pinned to that package's component only when the package is installed;
        // otherwise the chooser offers any text receiver.
        if (FNUtils.isAppInstalled(activity, "com.tencent.mm")) {
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivityForResult(Intent.createChooser(intent, title), registerCallback(callback));
    }

    public void registerShareController(IFNShareController controller) {
        mShareController = controller;
    }
}
