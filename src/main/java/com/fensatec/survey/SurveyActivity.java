/*
 * Shows a survey page full screen in a web view and reports to one static callback whether the
 * user reached the survey's finished page. launch stores the callback and starts the activity with
 * the survey id. onCreate builds the info URL from that id plus user, role, device and time-zone
 * values, and loads it in SurveyWebView. The client watches each finished page load for the
 * finished endpoint, sets isComplete and closes the activity. onDestroy later destroys the web
 * view and passes isComplete to the callback, which is then cleared so it fires at most once.
 */
package com.fensatec.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fensatec.FNAdjustInfo;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.TimeZoneUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 问卷页面
 */
public class SurveyActivity extends Activity {

    static final String TAG = "SurveyActivity";

    /**
     * Intent extra key under which launch passes the survey id and onCreate reads it back.
     */
    public static final String INTENT_DATA_KEY_SURVEY_ID = "surveyId";

    SurveyWebView surveyWebView;
    /**
     * Static because it is set before the activity exists; a second launch before the first
     * finishes replaces the earlier callback, and onSuccess or onCancel nulls it after use.
     */
    private static IFNCallback<Boolean> mCallback;
    /**
     * Becomes true only when the web view finishes loading the exact finished URL; it is the value
     * handed to the callback on destroy.
     */
    boolean isComplete = false;

    public static void launch(Context context, String surveyId, IFNCallback<Boolean> callback) {
        mCallback = callback;
        Intent intent = new Intent();
        intent.setClass(context, SurveyActivity.class);
        intent.putExtra(INTENT_DATA_KEY_SURVEY_ID, surveyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Window window = getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        // 导航栏设为黑色
        window.setNavigationBarColor(getResources().getColor(android.R.color.black));
        // 软键盘默认隐藏，弹起时调整布局大小
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 创建布局的视图
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 创建刘海高度占位View
        View notchView = new View(this);
        notchView.setBackgroundColor(Color.TRANSPARENT);
        // Transparent spacer sized to the notch height, so the web view starts below the display
        // cutout while the window is full screen.
        contentLayout.addView(notchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenAdapter.getNotchHeight(this)));

        String surveyId = getIntent().getStringExtra(INTENT_DATA_KEY_SURVEY_ID);
        // Shared base for the info page loaded here and the finished page matched in
        // onPageFinished, so both must stay under the same path.
        String requestApiUrl = ConfigHelp.getSdkBaseUrl() + "/box/qn";
        String infoUrl = requestApiUrl + "/info";
        StringBuilder finalUrl = new StringBuilder(infoUrl + "?");
        // HashMap gives no fixed key order, so the query parameters may appear in any order in the
        // URL.
        Map<String, String> params = new HashMap<>();
        params.put("id", surveyId);
        params.put("fnUid", FNUserinfo.getInstance().FnUid);
        params.put("zoneId", FNUserinfo.getRoleinfo().ZoneId);
        params.put("roleId", FNUserinfo.getRoleinfo().RoleId);
        params.put("lang", FNUtils.getLanguage());
        params.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
        params.put("wv", "1");
        params.put("tz", TimeZoneUtil.getTimeZone());
        params.put("tzIana", TimeZoneUtil.getIanaId());
        params.put("adjustid", FNAdjustInfo.getAdjustId());
        params.put("model", Build.MODEL.trim());
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("deviceid", FNUserinfo.getInstance().getDeviceId());
        params.put("os", "android");
        params.put("osVersion", Build.VERSION.RELEASE);
        // Uses the role's region, which falls back to the user's region when the role has none
        // set.
        params.put("zoneRegion", String.valueOf(FNUserinfo.getRoleinfo().getZoneRegion()));

        // 拼接url
        for (String key : params.keySet()) {
            // Each value is percent-encoded and followed by '&', so the URL keeps a trailing
            // separator; a lone pair id=42 would give .../info?id=42&.
            finalUrl.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
        }
        String mainUrl = finalUrl.toString();

        // 创建URL视图
        surveyWebView = new SurveyWebView(this, new SurveyViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Exact string match: a finished URL with a query string or a trailing slash does
                // not count as completion.
                if ((requestApiUrl + "/finished").equals(url)) {
                    FNLog.i(TAG, "onPageFinished >> finished");
                    isComplete = true;
                    finish();
                }
            }
        });
        contentLayout.addView(surveyWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentLayout);
        // 设置全屏
        ScreenAdapter.setFullScreen(this);
        if (TextUtils.isEmpty(mainUrl)) {
            // 地址不正确
            finish();
            return;
        }
        surveyWebView.callLoadUrl(mainUrl);
        FNLog.i(TAG, "mainUrl:" + mainUrl);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delayed cleanup posted in onDestroy nulls the view, so lifecycle calls check for it
        // first.
        if (surveyWebView == null) {
            return;
        }
        surveyWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (surveyWebView == null) {
            return;
        }
        surveyWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // UI线程延迟销毁webView并回调结果
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surveyWebView == null) {
                    onCancel();
                    return;
                }
                surveyWebView.destroy();
                surveyWebView = null;
                onSuccess();
            }
        }, 280L);
    }

    /**
     * Delivers the result once; clearing mCallback turns any later onSuccess or onCancel into a
     * no-op.
     */
    private void onSuccess() {
        if (mCallback == null) {
            return;
        }
        mCallback.onSuccess(isComplete);
        mCallback = null;
    }

    private void onCancel() {
        if (mCallback == null) {
            return;
        }
        mCallback.onCancel();
        mCallback = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are re-applied only when focus is gained; losing focus does nothing.
        if (!hasFocus) {
            return;
        }
        hideSystemUi(getWindow());
    }

    @Override
    public void onBackPressed() {
        // Back first walks the history of a visible web view; only when there is no page to return
        // to does it close the activity.
        if (surveyWebView != null && surveyWebView.getVisibility() == View.VISIBLE && surveyWebView.canGoBack()) {
            surveyWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 触摸隐藏虚拟按键
        hideSystemUi(getWindow());
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 隐藏虚拟按键
     *
     * @param window Window
     */
    public void hideSystemUi(Window window) {
        if (window == null) {
            return;
        }
        // 沉浸式隐藏导航栏
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

    }

    /**
     * Keeps every navigation inside the same web view: the URL is loaded in place and true is
     * returned, so the system does not hand it elsewhere.
     */
    public static class SurveyViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FNLog.v("shouldOverrideUrlLoading >> url:" + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            FNLog.v("onPageFinished >> url:" + url);
        }
    }

    /**
     * WebView preset with a white background, a hardware layer, a SurveyViewClient, and JavaScript
     * and DOM storage enabled.
     */
    public static class SurveyWebView extends WebView {

        private final String HEAD_JAVASCRIPT = "javascript:";

        public SurveyWebView(Context context, SurveyViewClient fnViewClient) {
            super(context);
            // 设置背景色为白色
            setBackgroundColor(Color.WHITE);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // 设置webView client
            initWebViewClient(fnViewClient);
            // 设置webView支持js、缓存、文件访问
            initSetting();
            setClickable(true);
        }

        /**
         * Same setup as the other constructor but with a plain SurveyViewClient, so no completion
         * check runs.
         */
        public SurveyWebView(Context context) {
            super(context);
            // 设置背景色为白色
            setBackgroundColor(Color.WHITE);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // 设置webView client
            initWebViewClient(null);
            // 设置webView支持js、缓存、文件访问
            initSetting();
            setClickable(true);
        }

        private void initWebViewClient(SurveyViewClient fnViewClient) {
            // A null client falls back to the base SurveyViewClient, which only logs and keeps
            // navigation in place.
            setWebViewClient(fnViewClient != null ? fnViewClient : new SurveyViewClient());
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void initSetting() {
            // 隐藏缩放按钮
            getSettings().setDisplayZoomControls(false);
            // 设置编码方式
            getSettings().setDefaultTextEncodingName("UTF-8");
            // 设置布局使用 viewport
            getSettings().setUseWideViewPort(true);
            // 启用js
            getSettings().setJavaScriptEnabled(true);
            // 启用本地存储
            getSettings().setDomStorageEnabled(true);
            // 支持缩放
            getSettings().setSupportZoom(true);
            // 设置内置的缩放控件
            getSettings().setBuiltInZoomControls(true);

            // 设置缓存模式
            // LOAD_DEFAULT：根据cache-control决定是否从网络上取数据。
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // 允许文件访问
            getSettings().setAllowFileAccess(true);
            // File access is allowed, but scripts in file URLs may not reach other files or other
            // origins.
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(false);
        }

        /**
         * Posts the load onto the view's message queue so it runs on the UI thread, after the view
         * is attached if it is not yet.
         */
        public void callLoadUrl(String url) {
            // 内置WebView加载url
            post(new Runnable() {
                @Override
                public void run() {
                    FNLog.v("callLoadUrl >> loadUrl:" + url);
                    loadUrl(url);
                }
            });
        }


        /**
         * The script is prefixed with javascript: and run with no result callback, so its return
         * value is discarded.
         */
        public void callEvaluateJavascript(final String methodAndParameters) {
            // 内置WebView执行js脚本
            post(new Runnable() {
                @Override
                public void run() {
                    FNLog.v("callEvaluateJavascript >> evaluateJavascript:" + HEAD_JAVASCRIPT + methodAndParameters);
                    evaluateJavascript(HEAD_JAVASCRIPT + methodAndParameters, null);
                }
            });
        }

    }
}
