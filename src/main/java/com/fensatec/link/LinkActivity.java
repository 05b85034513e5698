/*
 * Shows a URL in a full-screen WebView that sits below a transparent spacer as tall as the display
 * notch. launch stores the caller's callback in a static field and starts the activity with the
 * URL as an intent extra, which onCreate reads back. Resume, pause and back presses are passed to
 * the web view while it exists. onDestroy releases the web view and then posts delivery of the
 * stored callback to the UI thread.
 */
package com.fensatec.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.survey.SurveyActivity;

/**
 * Shows an SDK web link in an in-app WebView. Closing the page answers onSuccess(true).
 */
public class LinkActivity extends Activity {

    static final String TAG = "LinkActivity";

    public static final String INTENT_DATA_KEY_URL = "url";

    SurveyActivity.SurveyWebView webView;
    /**
     * Static so launch can hand the callback to the activity it starts; a later launch replaces it.
     * Cleared after one delivery.
     */
    private static IFNCallback<Boolean> mCallback;

    public static void launch(Context context, String url, IFNCallback<Boolean> callback) {
        mCallback = callback;
        Intent intent = new Intent(context, LinkActivity.class);
        intent.putExtra(INTENT_DATA_KEY_URL, url);
        // Starting an activity from a non-Activity context, such as the application context,
        // requires a new task; without this flag startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(INTENT_DATA_KEY_URL);
        // A missing or empty URL finishes at once, but onDestroy still runs, so the caller still
        // receives onSuccess(true).
        if (TextUtils.isEmpty(url)) {
            FNLog.e(TAG, "onCreate >> url is empty");
            finish();
            return;
        }
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        View notchView = new View(this);
        notchView.setBackgroundColor(Color.TRANSPARENT);
        // The spacer takes the height ScreenAdapter.getNotchHeight returns, so the page begins
        // below the cutout instead of under it.
        contentLayout.addView(notchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenAdapter.getNotchHeight(this)));
        webView = new SurveyActivity.SurveyWebView(this);
        contentLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentLayout);
        ScreenAdapter.setFullScreen(this);
        webView.callLoadUrl(url);
        FNLog.i(TAG, "url:" + url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, then closes.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            // Nulling the field lets the null checks in onResume, onPause and onBackPressed skip a
            // destroyed view.
            webView = null;
        }
        // Posted like SurveyActivity, so the caller hears of the close after the page is gone.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) {
                    return;
                }
                // The field is cleared before onSuccess runs, so a callback that calls launch
                // again keeps the callback it just stored.
                IFNCallback<Boolean> callback = mCallback;
                mCallback = null;
                callback.onSuccess(true);
            }
        });
    }
}
