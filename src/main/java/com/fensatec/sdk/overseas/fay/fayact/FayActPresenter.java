/*
 * Builds the setup for a pay-type selection screen from the shared FNPFeature JSON and the current
 * order, then handles that screen's clicks to start a purchase. onViewCreated filters the
 * feature's "list" array by the order's amount and mode and assembles a FayActViewConfig in
 * mViewConfig. It then gives the view a copy with a further reduced list. The click handlers read
 * mViewConfig and the view's selected pay type. onConfirmClicked may show a confirm dialog, with
 * its timing kept in SharedPreUtil, before handing off to onFayClicked, which calls either fayIab
 * or fayWeb on the model. onDestroy nulls the shared fields, and every handler first checks that
 * the view is attached.
 */
package com.fensatec.sdk.overseas.fay.fayact;

import android.content.Context;
import android.text.TextUtils;

import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.AiHelpCnf;
import com.fensatec.event.EventManager;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.sdk.base.BasePresenter;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.sdk.overseas.fay.FayDeckModel;
import com.fensatec.sdk.overseas.utils.CurrencyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FayActPresenter extends BasePresenter<FayDeckContract.FayActView> implements FayDeckContract.FayActPresenter {

    private static final String TAG = FayActPresenter.class.getSimpleName();

    /**
     * Model that runs both purchase paths; it is nulled in onDestroy.
     */
    private FayDeckContract.Model mModel = new FayDeckModel();

    private FNActOrderInfo mOrderInfo;
    /**
     * Built once in onViewCreated and still null before that, so handlers that find it null do
     * nothing. It keeps the pay-type list before the fold or V3 filter; the view only gets copies
     * with a reduced list.
     */
    private FayDeckContract.FayActViewConfig mViewConfig;
    /**
     * Offer id passed to fayWeb; it stays 0 until onOfferSelected sets it.
     */
    private int selectedOfferId;

    public FayActPresenter(FayDeckContract.FayActView view, FNActOrderInfo orderInfo) {
        super(view);
        mOrderInfo = orderInfo;
    }

    @Override
    public void onViewCreated() {
        // Each failure below reports code -1 with a message and returns before mViewConfig is
        // assigned.
        if (!isViewAttached() || mOrderInfo == null) {
            getView().onFayFailed(-1, "Invalid Order Info");
            return;
        }
        if (!FNPFeature.getInstance().isEnabled()) {
            getView().onFayFailed(-1, "Act Feature Disabled");
            return;
        }
        JSONObject featureInfo = FNPFeature.getInstance().getInfo();
        if (featureInfo == null || featureInfo.length() == 0) {
            getView().onFayFailed(-1, "Invalid Act Info");
            return;
        }

        JSONArray payTypeList = featureInfo.optJSONArray("list");
        if (payTypeList == null) {
            getView().onFayFailed(-1, "Invalid List Info");
            return;
        }
        // Amount filtering runs before mode filtering, and each works on a copy of the array. The
        // feature's own "list" therefore stays unchanged unless a filter hits a JSONException and
        // hands back its input.
        payTypeList = filterPTypeListWithAmount(payTypeList);
        payTypeList = filterPTypeListWithMode(payTypeList, mOrderInfo.getMode());

        JSONArray firstRewards = featureInfo.optJSONArray("firstPayRewards");
        JSONArray actInfo = featureInfo.optJSONArray("act");
        JSONObject exchangeRateObj = featureInfo.optJSONObject("exchangeRate");
        // With no "exchangeRate" object, prices are shown in USD at rate 1.
        String exchangeLcc = "USD";
        double exchangeRate = 1;
        if (exchangeRateObj != null) {
            exchangeLcc = exchangeRateObj.optString("lcc");
            exchangeRate = exchangeRateObj.optDouble("rate");
        }
        String localCurrencyPriceLabel = featureInfo.optString("localPrice");
        // AmountUsd is divided by 100 here, so it is handled in hundredths of a dollar. For
        // example, AmountUsd 499 at rate 1 passes 4.99 to CurrencyUtil.format. A non-empty
        // "localPrice" from the server takes priority over this computed label.
        localCurrencyPriceLabel = TextUtils.isEmpty(localCurrencyPriceLabel)
                ? CurrencyUtil.format(exchangeLcc, (mOrderInfo.AmountUsd * exchangeRate) / 100d) : localCurrencyPriceLabel;
        // A USD reference label is built only when the local currency is not USD. For example,
        // AmountUsd 499 gives "USD $" followed by formatAmount(4.99). For USD itself it stays
        // empty.
        String prefixCurrencyLabel = !exchangeLcc.equals("USD") ? "USD " + '$' + CurrencyUtil.formatAmount(mOrderInfo.AmountUsd / 100d) : "";
        int firstPayExtra = featureInfo.optInt("firstPayExtra");
        JSONArray perPayExtra = featureInfo.optJSONArray("perPayExtra");
        int[] extra = null;
        if (perPayExtra != null) {
            // The first range holding the amount wins, with min inclusive and max exclusive. For
            // example, min 0 and max 500 match AmountUsd 499 but not 500. If no range matches,
            // extra stays null. A matching range with no "extra" array gives an empty array.
            for (int i = 0; i < perPayExtra.length(); i++) {
                JSONObject itemObj = perPayExtra.optJSONObject(i);
                int min = itemObj.optInt("min");
                int max = itemObj.optInt("max");
                JSONArray extraArray = itemObj.optJSONArray("extra");
                if (mOrderInfo.AmountUsd >= min && mOrderInfo.AmountUsd < max) {
                    extra = convertJsonArrayToIntArray(extraArray);
                    break;
                }
            }
        }
        JSONObject detail = featureInfo.optJSONObject("detail");
        boolean foldStatus = false;
        int[] foldPTypes = null;
        String foldConfirm = "", foldConfirmYes = "", foldConfirmNo = "";
        long foldConfirmCycle = 0;
        long foldConfirmAmountTire = 0;
        if (detail != null) {
            foldPTypes = convertJsonArrayToIntArray(detail.optJSONArray("list"));
            // Folding is switched on only when the server flag is 1 and at least one pay type left
            // after filtering has its pm in the fold list.
            foldStatus = detail.optInt("foldStatus") == 1 && isPayTypeListContainFoldList(payTypeList, foldPTypes);
            foldConfirm = detail.optString("confirm", "");
            foldConfirmYes = detail.optString("btnYes", "");
            foldConfirmNo = detail.optString("btnNo", "");
            foldConfirmCycle = detail.optLong("cd", 0);
            foldConfirmAmountTire = detail.optLong("amountTire", 0);
        }
        String totalContent = "";
        long totalUSD = 0;
        JSONObject total = featureInfo.optJSONObject("total");
        if (total != null) {
            totalContent = total.optString("text", "");
            totalUSD = total.optLong("usd", 0);
        }
        long firstPayCoupon = featureInfo.optLong("firstPayTtl", 0);
        long actCoupon = featureInfo.optLong("actTtl", 0);
        mViewConfig = new FayDeckContract.FayActViewConfig(mOrderInfo, firstRewards, actInfo, payTypeList, totalContent, totalUSD,
                firstPayExtra, extra, foldStatus, foldPTypes, foldConfirm, foldConfirmYes, foldConfirmNo,
                foldConfirmCycle, foldConfirmAmountTire, exchangeLcc, exchangeRate, localCurrencyPriceLabel, prefixCurrencyLabel, firstPayCoupon, actCoupon);
        JSONArray OffersArray = featureInfo.optJSONArray("offers");
        mViewConfig.setOffers(OffersArray);
        mViewConfig.setServerTime(featureInfo.optLong("ts"));
        JSONArray newPayTypeList;
        // Both filters read mViewConfig's full list, so they must run after mViewConfig is
        // assigned. Only the copy sent to the view is reduced, which lets onMoreClicked later pass
        // the unreduced list.
        if (FNPFeature.getInstance().isV3()) {
            newPayTypeList = filterV3PayTypeList(mViewConfig.getPayTypeList());
        } else {
            newPayTypeList = filterPayTypeList(mViewConfig.getPayTypeList());
        }
        getView().initView(mViewConfig.copy(newPayTypeList));
    }

    /**
     * Returns true at the first pay type whose pm is in foldPTypes. It returns false when either
     * input is null or empty.
     */
    private boolean isPayTypeListContainFoldList(JSONArray payTypeList, int[] foldPTypes) {
        if (payTypeList == null || payTypeList.length() == 0) {
            return false;
        }

        if (foldPTypes == null || foldPTypes.length == 0) {
            return false;
        }

        for (int i = 0; i < payTypeList.length(); i++) {
            JSONObject item = payTypeList.optJSONObject(i);
            if (item != null) {
                int pm = item.optInt("pm");
                for (int foldPType : foldPTypes) {
                    if (pm == foldPType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty array for null or empty input. It also returns an empty array if any
     * element is not an int, because getInt throws and the partly filled array is dropped.
     */
    private int[] convertJsonArrayToIntArray(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return new int[0];
        }
        try {
            int[] intArray = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                intArray[i] = jsonArray.getInt(i);
            }
            return intArray;
        } catch (JSONException e) {
            FNLog.e(TAG, "convertJsonArrayToIntArray >> e:"+e);
        }
        return new int[0];
    }

    /**
     * Keeps a pay type only if its "tires" array holds exactly AmountUsd. For example, with
     * AmountUsd 499, tires [99, 499] is kept and [99, 999] is removed. Pay types with no tires,
     * and entries that are not objects, are kept.
     */
    private JSONArray filterPTypeListWithAmount(JSONArray payTypeList) {
        try {

            JSONArray result = new JSONArray(payTypeList.toString());

            // Walks backwards so that removing index j does not shift the entries still to be
            // checked.
            for (int j = payTypeList.length() - 1; j >= 0; j--) {
                JSONObject item = result.optJSONObject(j);
                if (item == null) continue;

                JSONArray tires = item.optJSONArray("tires");
                if (tires == null || tires.length() == 0) {
                    FNLog.i(TAG, "tires is null or empty >> pm:" + item.optString("pm"));
                    continue;
                }

                boolean matched = false;
                for (int i = 0; i < tires.length(); i++) {
                    int tireValue = tires.optInt(i);
                    if (mOrderInfo.AmountUsd == tireValue) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    result.remove(j);
                }
            }

            return result;
        } catch (JSONException e) {
            FNLog.e(TAG, "filterPayTypeListWithAmount >> e:" + e);
        }
        return payTypeList;
    }

    /**
     * Only mode 1 removes anything: it drops every pay type whose pm equals the IAB pay type. For
     * other modes the result is an unchanged copy.
     */
    private JSONArray filterPTypeListWithMode(JSONArray payTypeList, int mode) {
        try {
            JSONArray result = new JSONArray(payTypeList.toString());
            for (int i = payTypeList.length() - 1; i >= 0; i--) {
                JSONObject payTypeObj = result.optJSONObject(i);
                if (payTypeObj != null) {
                    int pm = payTypeObj.optInt("pm");
                    if (mode == 1 && pm == FayDeckManager.getInstance().getIabPType()) {
                        result.remove(i);
                        FNLog.w(TAG, "filterPTypeListWithMode >> remove pm:" + pm);
                    }
                }
            }
            return result;

        } catch (JSONException e) {
            FNLog.e(TAG, "filterPTypeListWithMode >> e:"+e);
        }
        return payTypeList;
    }

    /**
     * Keeps every entry with pm 11 and only the first entry with any other pm, and drops
     * non-object entries. For example, pms [5, 11, 7, 11] become [5, 11, 11]. Null or empty input
     * is returned as is. Unlike the other filters, the result holds the same JSONObject instances,
     * not copies.
     */
    private JSONArray filterV3PayTypeList(JSONArray payTypeList) {
        if (payTypeList == null || payTypeList.length() == 0) return payTypeList;

        JSONArray newArray = new JSONArray();
        boolean foundSkippablePm = false;

        for (int i = 0; i < payTypeList.length(); i++) {
            JSONObject object = payTypeList.optJSONObject(i);
            if (object == null) {
                continue;
            }
            int pm = object.optInt("pm");
            if (pm == 11) {
                newArray.put(object);
            } else {
                if (foundSkippablePm) {
                    FNLog.d(TAG, "filterV3PayTypeList >> skip_pm:" + pm);
                } else {
                    newArray.put(object);
                    foundSkippablePm = true;
                }
            }
        }
        FNLog.d(TAG, "filterV3PayTypeList >> size:" + newArray.length());
        return newArray;
    }

    /**
     * Removes pay types whose pm is in the fold list, but only while folding is on and the fold
     * list is non-empty. Otherwise it returns an unchanged copy. It depends on mViewConfig already
     * being set.
     */
    private JSONArray filterPayTypeList(JSONArray payTypeList) {
        try {
            JSONArray result = new JSONArray(payTypeList.toString());
            if (!mViewConfig.isFold()) {
                return result;
            }

            if (mViewConfig.getFoldList() == null || mViewConfig.getFoldList().length == 0) {
                return result;
            }

            for (int i = payTypeList.length() - 1; i >= 0; i--) {
                JSONObject payTypeObj = result.optJSONObject(i);
                if (payTypeObj != null && containsInt(mViewConfig.getFoldList(), payTypeObj.optInt("pm"))) {
                    result.remove(i);
                }
            }

            return result;
        } catch (JSONException e) {
            FNLog.e(TAG, "filterPayTypeList >> e:" + e);
        }
        return payTypeList;
    }

    /**
     * True when any entry's pm is the IAB pay type or 11. The result is passed to
     * markThirdPartyCheckout after a web checkout starts.
     */
    private boolean containsStoreIap(JSONArray payList) {
        if (payList == null || payList.length() == 0) return false;
        int iabType = FayDeckManager.getInstance().getIabPType();
        for (int i = 0; i < payList.length(); i++) {
            JSONObject object = payList.optJSONObject(i);
            if (object != null) {
                int pm = object.optInt("pm");
                if (pm == iabType || pm == 11) return true;
            }
        }
        return false;
    }

    private boolean containsInt(int[] array, int num) {
        if (array == null) return false;
        for (int i : array) {
            if (i == num) return true;
        }
        return false;
    }

    /**
     * When no view is attached, the IAB pay type is used as the selection.
     */
    private int getSelectedPayTypeFromView() {
        if (!isViewAttached()) {
            return FayDeckManager.getInstance().getIabPType();
        }

        return getView().getSelectedPayType();
    }

    @Override
    public void onConfirmClicked() {
        if (!isViewAttached()) {
            return;
        }

        if (FayDeckManager.getInstance().isConfirmPayBlocked()) {
            FNLog.w(TAG, "onConfirmClicked >> confirm_blocked");
            return;
        }

        if (mViewConfig == null) return;

        // The confirm dialog is considered only when confirm text exists and the selected pay type
        // is one of the folded types. In every other case payment starts directly.
        if (!TextUtils.isEmpty(mViewConfig.getFoldConfirmText()) && containsInt(mViewConfig.getFoldList(), getSelectedPayTypeFromView())) {
            // An amount tire of 0 shows the dialog on every click and records the time in seconds.
            // The method then returns without starting payment.
            if (mViewConfig.getFoldConfirmAmountTire() == 0) {
                getView().showIabConfirmDialog();
                SharedPreUtil.putLong(getView().getContext(), "fayFoldConfirmClickLastTime", System.currentTimeMillis() / 1000);
                return;
            } else {
                long amountTire = SharedPreUtil.getLong(getView().getContext(), "fayFoldConfirmAmountTire", 0);
                long clickLastTime = SharedPreUtil.getLong(getView().getContext(), "fayFoldConfirmClickLastTime", 0);
                FNLog.d(TAG, "onConfirmClicked >> amountTire:" + amountTire + " clickLastTime:" + clickLastTime);
                // The dialog is shown only while the configured tire is above the stored one and
                // at least the cycle length in seconds has passed since it was last shown. For
                // example, with cd 86400 and a last showing 1000 seconds ago, no dialog appears:
                // the tire is saved and payment starts. Later clicks at that same tire then skip
                // the dialog.
                if (mViewConfig.getFoldConfirmAmountTire() > amountTire) {
                    FNLog.i(TAG, "onConfirmClicked >> foldConfirmAmountTire:" + mViewConfig.getFoldConfirmAmountTire());
                    if ((System.currentTimeMillis() / 1000 - mViewConfig.getFoldConfirmCycle()) >= clickLastTime) {
                        getView().showIabConfirmDialog();
                        SharedPreUtil.putLong(getView().getContext(), "fayFoldConfirmClickLastTime", System.currentTimeMillis() / 1000);
                        return;
                    } else {
                        SharedPreUtil.putLong(getView().getContext(), "fayFoldConfirmAmountTire", mViewConfig.getFoldConfirmAmountTire());
                        FNLog.d(TAG, "onConfirmClicked >> refresh amount tire:" + mViewConfig.getFoldConfirmAmountTire());
                    }
                }
            }
        }
        onFayClicked();
    }

    @Override
    public void onMoreClicked() {
        if (!isViewAttached()) {
            return;
        }

        if (mViewConfig == null) return;

        // Clearing the fold flag and passing mViewConfig's unreduced list shows the pay types that
        // were hidden.
        mViewConfig.updateFold(false);
        getView().expandFoldedPayTypes(mViewConfig.getPayTypeList());
    }

    /**
     * Only opens the offer dialog; the chosen offer comes back through onOfferSelected.
     */
    @Override
    public void onOfferClicked() {
        if (!isViewAttached()) {
            return;
        }

        if (mViewConfig == null) return;
        getView().showOfferDialog();
    }

    @Override
    public void onFayClicked() {
        if (!isViewAttached()) {
            return;
        }

        if (mViewConfig == null) return;

        // The same block check as onConfirmClicked, because this method can also be called on its
        // own.
        if (FayDeckManager.getInstance().isConfirmPayBlocked()) {
            FNLog.w(TAG, "onFayClicked >> confirm_blocked");
            return;
        }
        // Loading is shown before the model call. Every callback hides it again, but only if the
        // view is still attached.
        getView().showLoading();
        int pType = getSelectedPayTypeFromView();
        FNLog.i(TAG, "onFayClicked >> selectedPType:" + pType);
        // The confirm event is logged with the chosen pay type before the purchase path is chosen.
        EventManager.getInstance().onFayEvent("bonus_act_type_confirm", pType, mOrderInfo);
        // The IAB pay type goes through fayIab. Any other pay type goes through fayWeb, which also
        // receives the selected offer id and returns a URL to open in a web view.
        if (pType == FayDeckManager.getInstance().getIabPType()) {
            mModel.fayIab(mOrderInfo, new IFNCallback<FNOrderResult>() {
                @Override
                public void onSuccess(FNOrderResult result) {
                    if (isViewAttached()) {
                        getView().hideLoading();
                        getView().onFaySuccess();
                    }
                }

                @Override
                public void onCancel() {
                    if (isViewAttached()) {
                        getView().hideLoading();
                        // A cancel is reported as a failure with code -1 and a localized cancel
                        // message.
                        getView().onFayFailed(-1, getView().getActivity().getString(R.string.fn_overseas_pay_toast_cancel));
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    if (isViewAttached()) {
                        getView().hideLoading();
                        getView().onFayFailed(errorCode, msg);
                    }
                }
            });
        } else {
            mModel.fayWeb(getView().getActivity(), pType, selectedOfferId, mOrderInfo, new IFNSysCallback<String>() {
                @Override
                public void onSuccess(String url) {
                    FNLog.i(TAG, "fayWeb >> url:" + url);
                    if (isViewAttached()) {
                        // Records the web checkout for this order, along with whether the full
                        // pay-type list also offered an IAB or pm 11 entry.
                        FayDeckManager.getInstance().markThirdPartyCheckout(mOrderInfo, containsStoreIap(mViewConfig.getPayTypeList()));
                        getView().hideLoading();
                        getView().startWebView(pType, url);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    FNLog.e(TAG, "fayWeb >> code:" + errorCode + " message:" + msg);
                    if (isViewAttached()) {
                        getView().hideLoading();
                        // A web error is shown only as a toast; the view's onFayFailed is not
                        // called on this path.
                        FNLog.toast(getView().getActivity(), R.string.fn_overseas_pay_toast_failed);
                    }
                }
            });
        }
    }

    @Override
    public void onCustomerServiceClicked() {
        if (!isViewAttached()) {
            return;
        }

        Context context = getView().getContext();
        if (context != null) {
            // Opens customer service at the "pay" entrance. The localized FAQ text is sent under
            // "direct_send", built by getLocalizationParams.
            FNSdk.ShowCustomerService(AiHelpCnf.getInstance().getEntrance("pay"), getLocalizationParams(context, R.string.fn_overseas_fay_act_faq));
        }
    }

    @Override
    public void onDestroy() {
        // Nulling these fields makes later handlers return early at their mViewConfig check.
        mModel = null;
        mOrderInfo = null;
        mViewConfig = null;
        super.onDestroy();
    }

    /**
     * If put throws, the error is logged and an empty JSONObject is returned instead.
     */
    private JSONObject getLocalizationParams(Context context, int tipsRes) {
        JSONObject localizationParams = new JSONObject();
        try {
            localizationParams.put("direct_send", context.getString(tipsRes));
        } catch (JSONException e) {
            FNLog.e(TAG, "getLocalizationParams >> e:" + e);
        }
        return localizationParams;
    }

    @Override
    public int getSelectedOfferId() {
        return selectedOfferId;
    }

    @Override
    public void onOfferSelected(int selectedOfferId) {
        // Only stored here; it is read when fayWeb starts a web checkout.
        this.selectedOfferId = selectedOfferId;
    }
}
