/*
 * Hands purchase-view requests to a view implementation registered from outside. Without one,
 * PayView sends the order to FNPurchaseManager.payNotView with this manager as the callback. This
 * manager then forwards the channel's result to the callback saved by the latest PayView.
 * fetchStatus and refreshData do nothing until a view is registered.
 */
package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;

public class FNPurchaseViewManager implements IFNCallback<FNOrderResult>, IFNPurchaseView {

    private static final String TAG = FNPurchaseViewManager.class.getSimpleName();
    /**
     * Static, so the registered view is shared; registering again replaces it.
     */
    private static IFNPurchaseView purchaseView;
    private IFNCallback<FNOrderResult> mCallback = null;

    private FNPurchaseViewManager() {
    }

    private static class SingletonHolder {
        /**
         * Built when getInstance first loads the holder class.
         */
        private static final FNPurchaseViewManager INSTANCE = new FNPurchaseViewManager();
    }

    public static FNPurchaseViewManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void registerPurchaseView(IFNPurchaseView purchaseView) {
        FNLog.d(TAG, "registerPurchaseView");
        FNPurchaseViewManager.purchaseView = purchaseView;
    }


    @Override
    public void onSuccess(FNOrderResult data) {
        FNLog.d(TAG, "onSuccess");
        if (null != mCallback) {
            // Forwards the shared FNOrderResult instance rather than data.
            mCallback.onSuccess(FNOrderResult.getInstance());
        }

    }

    @Override
    public void onCancel() {
        FNLog.d(TAG, "onCancel");
        if (null != mCallback) {
            mCallback.onCancel();
        }

    }

    @Override
    public void onError(int resultCode, String msg) {
        FNLog.d(TAG, "onError");
        if (null != mCallback) {
            mCallback.onError(resultCode, msg);
        }

    }

    @Override
    public void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        // Saved even when a view exists, though in that case the view reports to callback directly
        // and the methods above are not used.
        mCallback = callback;
        if (null == purchaseView) {
            FNLog.w(TAG, "PayView not register");
            FNPurchaseManager.getInstance().payNotView(orderInfo, this);
            return;
        }
        FNDataMissions.addPurchaseStepMission(1, "call_pay_view", 1);
        FNLog.d(TAG, "PayView >> ");
        purchaseView.PayView(orderInfo, callback);
    }

    @Override
    public void fetchStatus() {
        if (null == purchaseView) {
            return;
        }
        purchaseView.fetchStatus();
    }

    @Override
    public void refreshData() {
        if (null == purchaseView) {
            return;
        }
        purchaseView.refreshData();
    }
}
