/*
 * Checks a call request step by step and serves its one supported type, ShowUrlDialog, stopping at
 * the first problem: a null request is only logged, a missing activity or empty url answers -1 and
 * any other type answers 400, each through the request's callback when it has one. A valid request
 * is posted to the UI thread, where the dialog and its WebView are built, sized and loaded. One
 * lazily created instance serves all callers.
 */
package com.fensatec.info;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.survey.SurveyActivity;

/**
 * Runs the SDK actions the game asks for through FNSdk.callMethod. ShowUrlDialog shows the
 * extra param "url" in a WebView dialog and answers onSuccess(true) once the dialog is closed.
 */
public class CallManager {
    private static final String TAG = "CallManager";
    public static final String PARAM_URL = "url";
    private static CallManager instance;

    /**
     * Creates the instance on first use; later calls return that same object.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    private CallManager() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void callMethod(final Activity activity, final CallParams callParams) {
        FNLog.d(TAG, "callMethod >> callParams:" + callParams);
        // A null request carries no callback to answer, so the problem can only be logged.
        if (callParams == null) {
            FNLog.e(TAG, "callMethod >> params is null");
            return;
        }
        final IFNCallback callback = callParams.getCallback();
        if (activity == null) {
            if (callback != null) {
                callback.onError(-1, "activity is null");
            }
            return;
        }
        if (callParams.getType() != CallParams.CallType.ShowUrlDialog) {
            if (callback != null) {
                callback.onError(400, "Unsupported operation type: " + callParams.getType());
            }
            return;
        }
        // getExtraParams() is used without a null check, so a ShowUrlDialog request must carry an
        // extra-params map.
        final String url = callParams.getExtraParams().get(PARAM_URL);
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onError(-1, "url is empty");
            }
            return;
        }
        // The dialog and WebView are created on the UI thread, whichever thread called callMethod.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUrlDialog(activity, url, callback);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void showUrlDialog(Activity activity, String url, final IFNCallback callback) {
        final SurveyActivity.SurveyWebView webView = new SurveyActivity.SurveyWebView(activity);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Back or a touch outside dismisses the dialog, and that runs the listener below just as
        // any other close does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                FNLog.i(TAG, "showUrlDialog >> closed");
                // The WebView belongs to this dialog alone, so it is released once the dialog is
                // gone.
                webView.destroy();
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
        // The size is set after show(), so the layout given here is the last one applied to the
        // dialog window.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // 90% of the screen in both directions.
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Integer arithmetic: on a 1080x2340 screen the window becomes 972x2106 pixels.
            window.setLayout(dm.widthPixels * 9 / 10, dm.heightPixels * 9 / 10);
        }
        // Loading starts only after the dialog has been shown and sized.
        webView.callLoadUrl(url);
        FNLog.i(TAG, "showUrlDialog >> url:" + url);
    }
}
