/*
 * Mutable description of one purchase request: product ids, amounts, texts, caller parameters,
 * product type and a few optional extras. Core data sits in public fields, the rest behind getters
 * and setters, and build() just returns the object. The deprecated constructors also take a unique
 * id (stored as Scene), a content type and a notify URL; the others leave those at their field
 * defaults. Every constructor that takes an amount writes it into both Amount and AmountUsd.
 */
package com.fensatec.purchase;

import java.io.Serializable;

public class FNOrderInfo implements Serializable {

    public interface ProductType {
        /**
         * 订阅，月卡
         */
        String SUBS = "subs";
        /**
         * 内购，充值
         */
        String INAPP = "inapp";
    }

    public String Pid;

    public String StorePid;
    /**
     * 该次支付的本地产品金额
     */
    public int Amount;

    /**
     * 该次支付的美金转化金额
     */
    public int AmountUsd;

    public String Title;

    public String Desc;

    public String Params;

    /**
     * Default label; the deprecated constructors overwrite it, the others keep it unless the field
     * is assigned directly.
     */
    public String ContentType = "道具";
    /**
     * 订单的唯一id，一笔支付
     */
    protected String Scene;
    protected String notiUrl = "";
    /**
     * Matches ProductType.INAPP; setProductType accepts any string without checking it against
     * SUBS or INAPP.
     */
    protected String productType = "inapp";

    /**
     * 总价
     */
    private int totalAmount = 0;

    /**
     * 活动组id
     */
    private String groupId;
    /**
     * icon
     */
    private String img;

    @Deprecated
    public FNOrderInfo(String pid, String storePid, String uniqueId, int amount, String params, String title, String desc, String contentType) {
        // Delegates with an empty notify URL.
        this(pid, storePid, uniqueId, amount, params, title, desc, contentType, "");
    }

    /**
     * Argument order differs from the newer constructors: params comes before title and desc here,
     * but last in them.
     */
    @Deprecated
    public FNOrderInfo(String pid, String storePid, String uniqueId, int amount, String params, String title, String desc, String contentType, String notifyUrl) {
        Pid = pid;
        // Chained assignment, so an amount of 500 puts 500 in both Amount and AmountUsd; a
        // different USD value has to be assigned afterwards.
        AmountUsd = Amount = amount;
        Params = params;
        Title = title;
        Desc = desc;
        StorePid = storePid;
        ContentType = contentType;
        Scene = uniqueId;
        notiUrl = notifyUrl;
    }

    /**
     * @see FNOrderInfo#FNOrderInfo(String, int, String, String, String)
     */
    @Deprecated
    public FNOrderInfo(String pid, String uniqueId, int amount, String params, String title, String desc, String contentType, String notifyUrl) {
        // Passes an empty storePid to the full constructor.
        this(pid, "", uniqueId, amount, params, title, desc, contentType, notifyUrl);
    }

    /**
     * @param isSubscription 是否是订阅月卡，否则是充值
     */
    public FNOrderInfo(boolean isSubscription, String pid, int amount, String title, String desc, String params) {
        // The only constructor that can make a subscription: true gives subs, false gives inapp.
        productType = isSubscription ? ProductType.SUBS : ProductType.INAPP;
        Pid = pid;
        StorePid = "";
        AmountUsd = Amount = amount;
        Title = title;
        Desc = desc;
        Params = params;
    }

    /**
     * productType is not assigned here, so it keeps its inapp default.
     */
    public FNOrderInfo(String pid, String storePid, int amount, String title, String desc, String params) {
        Pid = pid;
        StorePid = storePid;
        AmountUsd = Amount = amount;
        Title = title;
        Desc = desc;
        Params = params;
    }

    /**
     * 只能用于 inapp 内购充值的数据填充
     */
    public FNOrderInfo(String pid, int amount, String title, String desc, String params) {
        productType = ProductType.INAPP;
        Pid = pid;
        // StorePid is set to an empty string rather than left null.
        StorePid = "";
        AmountUsd = Amount = amount;
        Title = title;
        Desc = desc;
        Params = params;
    }

    @Override
    public String toString() {
        // FNActOrderInfo.toString rewrites this text using the leading FNOrderInfo{ and the
        // trailing brace, so changing either breaks the subclass output.
        return "FNOrderInfo{" + "productType='" + productType + '\'' + ", Pid='" + Pid + '\'' + ", StorePid='" + StorePid + '\'' + ", Title='" + Title + '\'' + ", Amount=" + Amount
                + ", AmountUsd=" + AmountUsd + ", Desc='" + Desc + '\'' + ", Params='" + Params + '\'' + ", ContentType='" + ContentType + '\'' + ", Scene='" + Scene + '\''
                + ", notiUrl='" + notiUrl + '\'' + ", totalAmount=" + totalAmount + ", groupId='" + groupId + '\'' + ", img='" + img + '\'' + '}';
    }

    /**
     * Leaves ids, amounts and texts unset (null or 0); FNOrderResult uses it for its initial empty
     * order.
     */
    protected FNOrderInfo() {
    }

    public FNOrderInfo build() {
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getImg() {
        return img;
    }

    public String getNotifyUrl() {
        return notiUrl;
    }

    public String getProductType() {
        return productType;
    }

    public String getScene() {
        return Scene;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * @param notiUrl 回调地址
     */
    public void setNotifyUrl(String notiUrl) {
        this.notiUrl = notiUrl;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setScene(String scene) {
        Scene = scene;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }
}
