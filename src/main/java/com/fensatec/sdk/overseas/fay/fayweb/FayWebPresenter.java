/*
 * Connects the web fragment to the order model. It checks the URL when the view is created, hides
 * the spinner when a page finishes, and turns hybrid results into an order-status query or a
 * failure callback. View calls are guarded by isViewAttached, since model callbacks may arrive
 * after the view is gone. Query results update FNOrderResult and the view only while
 * FayDeckManager still holds a callback.
 */
package com.fensatec.sdk.overseas.fay.fayweb;

import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.base.BasePresenter;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.sdk.overseas.fay.FayDeckModel;

public class FayWebPresenter extends BasePresenter<FayDeckContract.FayWebView>
        implements FayDeckContract.WebPayPresenter {

    private static final String TAG = "FayWebPresenter";

    /**
     * Each presenter owns its own model instance.
     */
    private final FayDeckContract.Model mModel = new FayDeckModel();

    public FayWebPresenter(FayDeckContract.FayWebView view) {
        super(view);
    }

    @Override
    public void onViewCreated(String webUrl) {
        if (!isViewAttached()) {
            return;
        }
        // A null or empty URL fails at once with code -1, so initView never runs and no WebView or
        // spinner appears.
        if (webUrl == null || webUrl.isEmpty()) {
            FNLog.e(TAG, "URL is null or empty");
            getView().onFayFailed(-1, "Invalid URL");
        } else {
            getView().initView();
        }
    }

    @Override
    public void onWebPageFinished() {
        if (!isViewAttached()) {
            return;
        }
        getView().hideLoading();
    }

    @Override
    public void onHybridSuccess() {
        FNLog.i(TAG, "onHybridSuccess");
        // Pokes the manager's checkout poll before issuing the model's own status query.
        FayDeckManager.getInstance().pokeCheckoutOrderPoll();
        mModel.queryOrderStatus(new IFNSysCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // With no callback in the manager, the result is dropped and FNOrderResult is left
                // unchanged.
                if (FayDeckManager.getInstance().getFayCallback() == null) {
                    return;
                }
                // FNOrderResult is updated even when the view has already detached; only the view
                // notification is skipped.
                FNOrderResult.getInstance().onOrderSuccess();
                if (isViewAttached()) {
                    getView().onFaySuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (FayDeckManager.getInstance().getFayCallback() == null) {
                    return;
                }
                FNOrderResult.getInstance().onOrderFailed();
                if (isViewAttached()) {
                    getView().onFayFailed(code, message);
                }
            }
        });
    }

    @Override
    public void onHybridFailed(int retCode, String retMsg) {
        // A failure reported by the page goes straight to the view without any order-status query.
        FNLog.e(TAG, "onHybridFailed >> code:" + retCode + " message:" + retMsg);
        if (isViewAttached()) {
            getView().onFayFailed(retCode, retMsg);
        }
    }

    @Override
    public void onDestroy() {
        // Adds no teardown of its own beyond BasePresenter's.
        super.onDestroy();
    }
}
