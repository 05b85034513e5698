/*
 * Declares the pieces of the "fay" flow in one place: a Model that starts an in-app store payment,
 * creates a web order or queries an order's status; a presenter and view pair for the activity
 * page; and a presenter and view pair for the web page. Presenters receive view events through
 * their on...Clicked and lifecycle methods, and FayActViewConfig carries all the data the activity
 * view needs into initView. The two string constants name stored keys for the fold-confirm timing
 * and amount. Besides the Model's callback-style methods, the interfaces only describe the shape;
 * the behaviour lives in their implementations.
 */
package com.fensatec.sdk.overseas.fay;

import android.app.Activity;
import android.content.Context;

import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.purchase.FNActOrderInfo;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;

import org.json.JSONArray;

/**
 * Fields in an interface are implicitly public static final, and nested classes and interfaces are
 * implicitly public static, so every implementer and caller shares these keys and types.
 */
public interface FayDeckContract {

    /** 折叠支付方式时记录用户上次点击确认的时间 */
    String SP_KEY_FOLD_CONFIRM_CLICK_LAST_TIME = "fayFoldConfirmClickLastTime";
    /** 折叠支付方式时记录需要确认的金额档位 */
    String SP_KEY_FOLD_CONFIRM_AMOUNT_TIRE    = "fayFoldConfirmAmountTire";

    /**
     * 活动支付页面的视图配置
     */
    class FayActViewConfig {
        /**
         * All constructor-supplied fields are final except isFold, and offers and serverTime stay
         * writable through setters, so the object is only partly immutable.
         */
        private final FNActOrderInfo actOrderInfo;
        /** 首充列表 */
        private final JSONArray firstList;
        /** 活动金额档列表 */
        private final JSONArray actList;
        /** 支付方式列表 */
        private final JSONArray payTypeList;
        /** 总金额文案 */
        private final String totalText;
        /** 总金额 */
        private final long totalAmount;
        /** 首档额外值 */
        private final int firstPayExtra;
        /** 后续各档额外值 */
        private final int[] perPayExtras;
        /** 是否折叠支付方式 */
        private boolean isFold;
        /** 折叠的支付方式列表 */
        private final int[] foldList;
        /** 折叠确认弹窗文案 */
        private final String foldConfirmText;
        /** 确认弹窗确定按钮文本 */
        private final String foldBtnYes;
        /** 确认弹窗取消按钮文本 */
        private final String foldBtnNo;
        /** 折叠确认的周期 */
        private final long foldConfirmCycle;
        /** 折叠确认的金额档位 */
        private final long foldConfirmAmountTire;
        /** 本地货币代码 */
        private final String localCurrencyCode;
        /** 本地货币对 USD 汇率 */
        private final double localCurrencyRate;
        /** 本地货币价格文本 */
        private final String localPrice;
        /** USD 价格文本 */
        private final String usdPrice;
        /** 首充档总额 */
        private final long firstPayTtl;
        /** 金额档总额 */
        private final long actTtl;
        /**
         * Neither is a constructor argument: they stay null and 0 until setOffers and
         * setServerTime are called.
         */
        private JSONArray offers;
        private long serverTime;

        /**
         * Only references are stored: the arrays and JSONArrays are not copied, so later changes
         * made through the caller's references show up here and in every copy.
         */
        public FayActViewConfig(FNActOrderInfo actOrderInfo,
                                JSONArray firstList,
                                JSONArray actList,
                                JSONArray payTypeList,
                                String totalText,
                                long totalAmount,
                                int firstPayExtra,
                                int[] perPayExtras,
                                boolean isFold,
                                int[] foldList,
                                String foldConfirmText,
                                String foldBtnYes,
                                String foldBtnNo,
                                long foldConfirmCycle,
                                long foldConfirmAmountTire,
                                String localCurrencyCode,
                                double localCurrencyRate,
                                String localPrice,
                                String usdPrice,
                                long firstPayTtl,
                                long actTtl) {
            this.actOrderInfo = actOrderInfo;
            this.firstList = firstList;
            this.actList = actList;
            this.payTypeList = payTypeList;
            this.totalText = totalText;
            this.totalAmount = totalAmount;
            this.firstPayExtra = firstPayExtra;
            this.perPayExtras = perPayExtras;
            // The only constructor value that can change later, through updateFold.
            this.isFold = isFold;
            this.foldList = foldList;
            this.foldConfirmText = foldConfirmText;
            this.foldBtnYes = foldBtnYes;
            this.foldBtnNo = foldBtnNo;
            this.foldConfirmCycle = foldConfirmCycle;
            this.foldConfirmAmountTire = foldConfirmAmountTire;
            this.localCurrencyCode = localCurrencyCode;
            this.localCurrencyRate = localCurrencyRate;
            this.localPrice = localPrice;
            this.usdPrice = usdPrice;
            this.firstPayTtl = firstPayTtl;
            this.actTtl = actTtl;
        }

        /**
         * Plain setter; nothing here checks the value, so 0 still means "never set" only by
         * convention.
         */
        public void setServerTime(long serverTime) {
            this.serverTime = serverTime;
        }

        public long getServerTime() {
            return this.serverTime;
        }

        public void setOffers(JSONArray offers) {
            this.offers = offers;
        }

        public JSONArray getOffers() {
            return this.offers;
        }

        public FNActOrderInfo getActOrderInfo() {
            return actOrderInfo;
        }

        public JSONArray getFirstList() {
            return firstList;
        }

        public JSONArray getActList() {
            return actList;
        }

        public JSONArray getPayTypeList() {
            return payTypeList;
        }

        public String getTotalText() {
            return totalText;
        }

        public long getTotalAmount() {
            return totalAmount;
        }

        public int getFirstPayExtra() {
            return firstPayExtra;
        }

        /**
         * Returns the stored array itself; writing into it changes this config and any copy made
         * from it.
         */
        public int[] getPerPayExtras() {
            return perPayExtras;
        }

        public boolean isFold() {
            return isFold;
        }

        /**
         * Changes only this instance: a copy made earlier keeps the value it had when copy ran,
         * and a later copy takes the new one.
         */
        public void updateFold(boolean fold) {
            isFold = fold;
        }

        public int[] getFoldList() {
            return foldList;
        }

        public String getFoldConfirmText() {
            return foldConfirmText;
        }

        public String getFoldBtnYes() {
            return foldBtnYes;
        }

        public String getFoldBtnNo() {
            return foldBtnNo;
        }

        public long getFoldConfirmCycle() {
            return foldConfirmCycle;
        }

        public long getFoldConfirmAmountTire() {
            return foldConfirmAmountTire;
        }

        public String getLocalCurrencyCode() {
            return localCurrencyCode;
        }

        public double getLocalCurrencyRate() {
            return localCurrencyRate;
        }

        public String getLocalPrice() {
            return localPrice;
        }

        public String getUsdPrice() {
            return usdPrice;
        }

        public long getFirstPayTtl() {
            return firstPayTtl;
        }

        public long getActTtl() {
            return actTtl;
        }

        /**
         * Builds a new config with every value taken from this one except the supplied pay type
         * list. The fold flag is read at call time, so if isFold is true the copy is still folded
         * unless updateFold(false) is called on it afterwards.
         */
        public FayActViewConfig copy(JSONArray payTypeList) {
            FayActViewConfig copiedConfig = new FayActViewConfig(
                    this.getActOrderInfo(),
                    this.getFirstList(),
                    this.getActList(),
                    payTypeList,
                    this.getTotalText(),
                    this.getTotalAmount(),
                    this.getFirstPayExtra(),
                    this.getPerPayExtras(),
                    this.isFold(),
                    this.getFoldList(),
                    this.getFoldConfirmText(),
                    this.getFoldBtnYes(),
                    this.getFoldBtnNo(),
                    this.getFoldConfirmCycle(),
                    this.getFoldConfirmAmountTire(),
                    this.getLocalCurrencyCode(),
                    this.getLocalCurrencyRate(),
                    this.getLocalPrice(),
                    this.getUsdPrice(),
                    this.getFirstPayTtl(),
                    this.getActTtl()
            );
            // 继承已有的 serverTime 和 offers
            copiedConfig.setOffers(this.getOffers());
            // The constructor cannot take these two values, so without these setters the copy
            // would have null offers and a serverTime of 0.
            copiedConfig.setServerTime(this.getServerTime());
            return copiedConfig;
        }
    }

    /**
     * Both payment starts answer asynchronously through their callbacks: fayIab reports an
     * FNOrderResult and fayWeb reports a String.
     */
    interface Model {
        void fayIab(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback);
        void fayWeb(Activity activity, int payType, int offerId, FNOrderInfo orderInfo, IFNSysCallback<String> callback);

        /**
         * 查询当前 SDK 中缓存的 orderId 对应订单的后端支付状态
         *
         * @param callback onSuccess 回调返回值为 null（表示已支付）；
         *                 onError 表示未支付 / 请求失败 / orderId 为空 / 数据为空
         */
        void queryOrderStatus(IFNSysCallback<Void> callback);
    }

    /**
     * The selected offer id comes from onOfferSelected, and getSelectedOfferId is how other code
     * reads it back.
     */
    interface FayActPresenter {
        void onViewCreated();

        int getSelectedOfferId();

        /** 用户点击 Offer 选项，记录选中 offer ID */
        void onOfferSelected(int offerId);

        // ── 回调转发 View events ──
        void onOfferClicked();
        void onMoreClicked();
        void onConfirmClicked();
        void onFayClicked();
        void onCustomerServiceClicked();

        /** 释放 Presenter 资源 */
        void onDestroy();
    }

    /**
     * Exposes both a Context and an Activity, so presenters can start work that needs an Activity
     * without casting.
     */
    interface FayActView {
        Context getContext();

        Activity getActivity();

        int getDefaultPType();

        int getSelectedPayType();

        void blockConfirmPayTemporarily();

        void initView(FayActViewConfig viewConfig);

        /** 展开被折叠的支付方式 */
        void expandFoldedPayTypes(JSONArray payTypeList);

        void showOfferDialog();

        /** 折叠场景的确认弹窗（GP 路线） */
        void showIabConfirmDialog();

        void startWebView(int payType, String pageUrl);

        void showLoading();

        void hideLoading();

        void onFaySuccess();

        void onFayFailed(int code, String message);
    }

    /**
     * Receives the page URL at creation, then page-load and hybrid result events from the web
     * view.
     */
    interface WebPayPresenter {
        void onViewCreated(String pageUrl);

        void onWebPageFinished();

        void onHybridSuccess();

        void onHybridFailed(int code, String message);

        void onDestroy();
    }

    /**
     * Mirrors the result, loading, Context and Activity methods of FayActView, and adds onBack in
     * place of the selection and dialog methods.
     */
    interface FayWebView {
        void initView();

        void showLoading();

        void hideLoading();

        void onFaySuccess();

        void onFayFailed(int code, String message);

        void onBack();

        Context getContext();

        Activity getActivity();
    }
}
