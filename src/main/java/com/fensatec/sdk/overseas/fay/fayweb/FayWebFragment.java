/*
 * Hosts a payment web page and routes its navigation and JavaScript results to a presenter.
 * onViewCreated reads "p_type" and "web_url" from the arguments and hands the URL to
 * FayWebPresenter, which calls back initView or onFayFailed. initView either sets up the in-app
 * WebView or, for the two listed pType values, hides the layout and opens the URL in an external
 * activity. Every successful external launch sets FayDeckManager's isListeningResume flag, which
 * onResume consumes to start an order check one second later. Page scripts report results through
 * sendToNative, exposed as "HybridAPI".
 */
package com.fensatec.sdk.overseas.fay.fayweb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.IntentLaunch;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.common.widget.LoadingDialog;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.sdk.overseas.fay.FayDeckActivity;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fay 支付 WebView 页面。
 */
public class FayWebFragment extends Fragment implements FayDeckContract.FayWebView {

    private static final String TAG = "FayWebFragment";

    /**
     * pType values for which initView skips the WebView and opens webUrl externally after a 200 ms
     * delay.
     */
    private static final int P_TYPE_GOOGLE_PAY_PAYERMAX = 23004;
    private static final int P_TYPE_GOOGLE_PAY_UGAMEDEAL = 23201;

    /**
     * Assigned only in onViewCreated; it stays null when there is no activity or no arguments, so
     * later uses check it first.
     */
    private FayDeckContract.WebPayPresenter mPresenter;

    private View mLayout;
    /**
     * Assigned only by initWebView, so it stays null on the external-launch path; the toolbar
     * buttons check for that.
     */
    private WebView webView;
    private LoadingDialog loadingDialog;
    /**
     * Kept so that a show still waiting in the queue can be removed by the next showLoading or by
     * hideLoading.
     */
    private Runnable showLoadingRunnable;

    private int pType;
    private String webUrl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fn_overseas_fragment_fay_web, container, false);
        return mLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning here leaves mPresenter null, so the JavaScript and resume callbacks do
        // nothing.
        if (getActivity() == null) {
            return;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        // getInt yields 0 when "p_type" is absent, and 0 matches neither constant, so such a page
        // takes the WebView path.
        pType = bundle.getInt("p_type");
        webUrl = bundle.getString("web_url");
        FNLog.i(TAG, "pType:" + pType + " webUrl:" + webUrl);
        loadingDialog = new LoadingDialog(getContext());

        mPresenter = new FayWebPresenter(this);
        // If the presenter reports the view as attached, this calls back initView for a non-empty
        // URL, or onFayFailed(-1, "Invalid URL") for a null or empty one.
        mPresenter.onViewCreated(webUrl);
    }

    @Override
    public void initView() {
        // Closing hands control to FayDeckActivity.closeWebThenResumeQuery rather than only
        // popping this fragment.
        mLayout.findViewById(R.id.fay_web_iv_close)
                .setOnClickListener(v -> FayDeckActivity.closeWebThenResumeQuery(getActivity()));
        mLayout.findViewById(R.id.fay_web_iv_refresh).setOnClickListener(v -> {
            if (webView == null) {
                return;
            }
            webView.reload();
        });
        mLayout.findViewById(R.id.fay_web_iv_back).setOnClickListener(view -> {
            if (webView == null) {
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        mLayout.findViewById(R.id.fay_web_iv_forward).setOnClickListener(view -> {
            if (webView == null) {
                return;
            }
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });

        // The spinner stays up until onPageFinished reaches hideLoading through the presenter, or
        // until the delayed external launch below hides it.
        showLoading();
        // The poll starts on both paths; onHybridSuccess later pokes the same poll.
        FayDeckManager.getInstance().startCheckoutOrderPoll();
        if (pType == P_TYPE_GOOGLE_PAY_UGAMEDEAL || pType == P_TYPE_GOOGLE_PAY_PAYERMAX) {
            // After 200 ms the spinner is hidden, the layout becomes invisible and webUrl opens
            // externally with a new-task flag; the launch sets the resume flag, so returning to
            // the app runs onResume's query.
            mLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    if (mLayout == null) {
                        return;
                    }
                    mLayout.setVisibility(View.INVISIBLE);
                    FNLog.w(TAG, "initWebView >> mLayout.setVisibility(View.INVISIBLE)");
                    startViewWithUrl(mLayout.getContext(), webUrl, true);
                }
            }, 200);
        } else {
            initWebView();
        }
    }

    /**
     * Called by page script as HybridAPI.sendToNative, on a WebView background thread rather than
     * the UI thread. For example {"Ret":0} goes to onHybridSuccess, and {"Ret":5,"Msg":"x"} goes
     * to onHybridFailed(5, "x"); optInt returns 0 when "Ret" is missing, so such a message counts
     * as success.
     */
    @JavascriptInterface
    public void sendToNative(String message) {
        FNLog.i(TAG, "sendToNative >> message:" + message);
        if (mPresenter == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            int ret = json.optInt("Ret");
            if (ret == 0) {
                mPresenter.onHybridSuccess();
            } else {
                mPresenter.onHybridFailed(ret, json.optString("Msg"));
            }
        } catch (JSONException e) {
            FNLog.e(TAG, "sendToNative >> parse_failed:" + e.getMessage());
            // Text that is not JSON is reported as code -1 with the parser's message.
            mPresenter.onHybridFailed(-1, e.getMessage());
        }
    }

    private void initWebView() {
        webView = (WebView) mLayout.findViewById(R.id.fay_web_wv);
        // offset by notch height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        // The cast requires the WebView's parent to be a LinearLayout; the top margin keeps
        // content below the notch.
        params.topMargin = ScreenAdapter.getNotchHeight(getActivity());
        webView.setLayoutParams(params);

        WebSettings webSettings = webView.getSettings();
        // Only methods marked @JavascriptInterface are callable from the page; here that is
        // sendToNative.
        webView.addJavascriptInterface(this, "HybridAPI");
        // set js setting
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        // set cache
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // set zoom
        webSettings.setSupportZoom(false);
        // disable mixed content
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            // Only these schemes stay in the WebView; any other scheme is handed to an external
            // activity further down.
            private final List<String> HTTP_SCHEMES =
                    Arrays.asList("http", "https");

            // Returns true when the URL was handled outside the WebView. Checks run in order: the
            // Google Pay page prefix, then "intent:" URIs, then any scheme other than http or
            // https.
            private boolean shouldOverrideUrlLoadingInner(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // This opens the fragment's original webUrl externally, not the clicked URL,
                    // and returns false, so the WebView also goes on to load the clicked page.
                    if (url.startsWith("https://pay.google.com/gp/p/ui/pay")) {
                        startViewWithUrl(view.getContext(), webUrl, true);
                        return false;
                    }
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        // An "intent:" URI launches its target if one resolves, otherwise its
                        // browser_fallback_url. If parsing throws or there is no fallback, control
                        // falls through to the scheme check, which sends the URI to
                        // startViewWithUrl.
                        if ("intent".equals(uri.getScheme())) {
                            try {
                                Intent intent = IntentLaunch.parseBrowsableUri(uri.toString());
                                if (intent != null) {
                                    // MATCH_DEFAULT_ONLY counts only activities that accept
                                    // CATEGORY_DEFAULT, which is what an implicit startActivity
                                    // can reach.
                                    if (view.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                        // start external activity.
                                        if (IntentLaunch.startExternalActivity(view.getContext(), intent)) {
                                            FayDeckManager.getInstance().isListeningResume = true;
                                        } else {
                                            FNLog.e(TAG, "shouldOverrideUrlLoadingInner >> intent_launch_failed");
                                        }
                                        // True is returned even when the launch failed, so the
                                        // WebView never tries to load the "intent:" URI itself.
                                        return true;
                                    }
                                    // fallback
                                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                    if (!TextUtils.isEmpty(fallbackUrl)) {
                                        if (fallbackUrl.startsWith("market://")) {
                                            startAppMarketWithUrl(
                                                    view.getContext(), fallbackUrl, false);
                                        } else {
                                            view.loadUrl(fallbackUrl);
                                        }
                                        return true;
                                    }
                                }
                            } catch (Exception e) {
                                FNLog.e(TAG, "shouldOverrideUrlLoadingInner >> error:" + e);
                            }
                        }
                        if (!HTTP_SCHEMES.contains(uri.getScheme())) {
                            // start external activity.
                            startViewWithUrl(view.getContext(), url, true);
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FNLog.w(TAG, "shouldOverrideUrlLoading url:" + url);
                if (shouldOverrideUrlLoadingInner(view, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mPresenter != null) {
                    mPresenter.onWebPageFinished();
                }
            }
        });
        // The hardware back key walks the WebView history first; with no history, returning false
        // lets the activity handle back.
        webView.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                    && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        });
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(webUrl);
        FNLog.i(TAG, "initWebView >> loadUrl webUrl:" + webUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        FNLog.d(TAG, "onResume >> isListeningResume:" + FayDeckManager.getInstance().isListeningResume);
        // Proceeds only when an external launch set the flag; clearing it at once stops a later
        // resume from repeating the check.
        if (!FayDeckManager.getInstance().isListeningResume) {
            return;
        }
        FayDeckManager.getInstance().isListeningResume = false;
        // After one second, and only if the fragment is still added, V3 asks the manager to query
        // the order. Otherwise the presenter runs the same success path as a page report of Ret 0.
        FNContext.getInstance().getUiThreadHandler().postDelayed(() -> {
            if (!isAdded()) {
                return;
            }
            if (FNPFeature.getInstance().isV3()) {
                FayDeckManager.getInstance().queryAfterCheckoutResume(getActivity(), false);
            } else {
                if (mPresenter != null) {
                    mPresenter.onHybridSuccess();
                }
            }
        }, 1000);
    }

    /**
     * The dialog is shown through a posted runnable; removing the previous one first means
     * repeated calls leave at most one show pending.
     */
    @Override
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        if (loadingDialog.isShowing()) {
            return;
        }
        mLayout.removeCallbacks(showLoadingRunnable);
        showLoadingRunnable = () -> loadingDialog.show();
        mLayout.post(showLoadingRunnable);
    }

    /**
     * Cancelling the pending show first stops a show queued before this call from appearing
     * afterwards. The dismiss is posted while the layout is attached and runs directly once it is
     * detached.
     */
    @Override
    public void hideLoading() {
        if (loadingDialog == null) {
            return;
        }
        mLayout.removeCallbacks(showLoadingRunnable);
        if (!loadingDialog.isShowing()) {
            return;
        }
        if (mLayout.isAttachedToWindow()) {
            mLayout.post(() -> loadingDialog.dismiss());
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        FNLog.d(TAG, "onDestroy >> isListeningResume:" + FayDeckManager.getInstance().isListeningResume);
        // The spinner is hidden before the presenter is torn down, so a dialog shown during
        // teardown does not outlive the fragment.
        hideLoading();
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onFaySuccess() {
        // Hands the shared FNOrderResult instance to the activity along with the success.
        FayDeckActivity.onFaySuccess(getActivity(), FNOrderResult.getInstance());
    }

    @Override
    public void onFayFailed(int errorCode, String errorMsg) {
        FayDeckActivity.onFayFailed(getActivity(), errorCode, errorMsg);
    }

    @Override
    public void onBack() {
        if (getActivity() == null) {
            return;
        }
        getActivity().onBackPressed();
    }

    /**
     * Does nothing for a null context or an empty URL. FLAG_ACTIVITY_NEW_TASK is needed when the
     * context is not an Activity, and every caller here passes true. A successful launch arms the
     * resume check, and exceptions are only logged.
     */
    private void startViewWithUrl(Context context, String url, boolean startNewTask) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = IntentLaunch.createViewIntent(url);
            if (intent == null) {
                return;
            }
            if (startNewTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // start external activity.
            if (IntentLaunch.startExternalActivity(context, intent)) {
                FayDeckManager.getInstance().isListeningResume = true;
            } else {
                FNLog.e(TAG, "startViewWithUrl >> launch_failed url:" + url);
            }
        } catch (Exception e) {
            FNLog.e(TAG, "startUrl >> error:" + e);
        }
    }

    /**
     * True when any activity that resolves the intent belongs to packageName.
     */
    private boolean hasActivity(Context context, Intent intent, String packageName) {
        List<ResolveInfo> apps = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : apps) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开应用市场，失败时回退为普通浏览
     *
     * @param GooglePayurl : 地址
     */
    private void startAppMarketWithUrl(Context context, String GooglePayurl,
                                       boolean forceUseGooglePlay) {
        try {
            Intent intent = IntentLaunch.createViewIntent(GooglePayurl);
            if (intent == null) {
                return;
            }
            // The intent is tied to "com.android.vending" when forced or when that package can
            // handle it; otherwise any matching app may open it.
            if (forceUseGooglePlay || hasActivity(context, intent, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // start external activity.
            if (IntentLaunch.startExternalActivity(context, intent)) {
                FayDeckManager.getInstance().isListeningResume = true;
            } else {
                FNLog.w(TAG, "startAppMarketWithUrl >> launch_failed, fallback url:" + GooglePayurl);
                // The fallback builds a fresh view intent for the same URL without the package
                // restriction.
                startViewWithUrl(context, GooglePayurl, true);
            }
        } catch (Exception ex) {
            // A thrown exception takes the same unrestricted fallback.
            try {
                startViewWithUrl(context, GooglePayurl, true);
            } catch (Exception e) {
                FNLog.e(TAG, "startUrl >> error:" + e);
            }
        }
    }
}
