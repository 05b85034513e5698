/*
 * Order description carrying promotion display data on top of FNOrderInfo: an activity status, tag
 * texts and icons, a bonus list, an extra reward, a banner and a mode. Its constructors forward
 * unchanged to the matching FNOrderInfo constructors. The extra fields stay null or at their
 * defaults until the setters fill them. toString reuses the parent's text and edits it, so it
 * relies on the exact shape FNOrderInfo.toString produces.
 */
package com.fensatec.purchase;

import java.io.Serializable;
import java.util.List;

public class FNActOrderInfo extends FNOrderInfo implements Serializable {

    public interface ActStatus {

        /**
         * Starting value of actStatus; setActEnabled can move it only to NOT_ENABLED (0) or
         * ENABLED (1), never back to this.
         */
        int NOT_SET = -1;
        /**
         * 不享受活动
         */
        int NOT_ENABLED = 0;

        /**
         * 享受活动
         */
        int ENABLED = 1;
    }

    public interface Mode {
        /**
         * 正常模式
         */
        int NORMAL = 0;

        /**
         * 弹窗内直接调支付
         */
        int DISABLE_STORE_FLOW = 1;
    }

    /**
     * -1-未设置，0-无活动，1-有活动
     */
    private int actStatus = -1;
    private String firstRewardTagText = null;
    private String totalActTagIcon = null;
    private String totalActTagText = null;
    private String bonusTitleText = null;
    private List<FNBonusInfo> bonusList = null;
    private String extraIcon = null;
    private String extraNum = null;
    private String banner = null;
    /**
     * Kept at 0 or above by setMode.
     */
    private int mode = Mode.NORMAL;

    public FNActOrderInfo(String pid, String storePid, int amount, String title, String desc, String params) {
        // Leaves productType at the parent's inapp default, because this parent constructor does
        // not assign it.
        super(pid, storePid, amount, title, desc, params);
    }

    public FNActOrderInfo(String pid, int amount, String title, String desc, String params) {
        super(pid, amount, title, desc, params);
    }

    public FNActOrderInfo(boolean isSubs, String pid, int amount, String title, String desc, String params) {
        super(isSubs, pid, amount, title, desc, params);
    }

    public void setMode(int mode) {
        // Clamps only from below: -3 becomes NORMAL (0), 1 stays DISABLE_STORE_FLOW, and an
        // unlisted 5 is stored as is.
        this.mode = Math.max(mode, Mode.NORMAL);
    }

    @Override
    public String toString() {
        // Starts from the parent's text, which begins with FNOrderInfo{ and ends with a closing
        // brace.
        String str = super.toString();
        str = str.replace("FNOrderInfo{", "FNOrderActInfo{");
        // Drops that trailing brace so the extra fields land inside the same braces. If the
        // parent's text stopped ending in a brace, a real character would be cut instead.
        str = str.substring(0, str.length() - 1);
        // String fields are wrapped in single quotes, and the text closes with the brace removed
        // above.
        str += (", actStatus=" + actStatus + ", firstRewardTagText='" + firstRewardTagText + '\'' + ", totalActTagText='" + totalActTagText + '\'' + ", totalActTagIcon='" + totalActTagIcon
                + '\'' + ", bonusTitleText='" + bonusTitleText + '\'' + ", bonusList=" + bonusList + ", extraIcon='" + extraIcon + '\'' + ", extraNum='" + extraNum + '\''
                + ", banner='" + banner + '\'' + ", mode=" + mode + "}");
        return str;
    }

    @Override
    public FNActOrderInfo build() {
        // Returns the same object typed as the subclass, so a chain ending in build() keeps access
        // to the promotion getters.
        return this;
    }

    public int getActStatus() {
        return actStatus;
    }

    public String getBanner() {
        return banner;
    }

    public List<FNBonusInfo> getBonusList() {
        return bonusList;
    }

    public String getBonusTitleText() {
        return bonusTitleText;
    }

    public String getExtraIcon() {
        return extraIcon;
    }

    public String getExtraNum() {
        return extraNum;
    }

    public String getFirstRewardTagText() {
        return firstRewardTagText;
    }

    public int getMode() {
        return mode;
    }

    public String getTotalActTagIcon() {
        return totalActTagIcon;
    }

    public String getTotalActTagText() {
        return totalActTagText;
    }

    public void setActEnabled(boolean actEnabled) {
        this.actStatus = (actEnabled ? ActStatus.ENABLED : ActStatus.NOT_ENABLED);
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setBonusList(List<FNBonusInfo> bonusList) {
        // Stores the caller's list itself, so later changes to that list show through
        // getBonusList.
        this.bonusList = bonusList;
    }

    public void setBonusTitleText(String bonusTitleText) {
        this.bonusTitleText = bonusTitleText;
    }

    /**
     * Sets icon and count together; passing null for either one clears it.
     */
    public void setExtraReward(String extraIcon, String extraNum) {
        this.extraIcon = extraIcon;
        this.extraNum = extraNum;
    }

    public void setFirstRewardTagText(String firstRewardTagText) {
        this.firstRewardTagText = firstRewardTagText;
    }

    public void setTotalActBonusTag(String totalActTagIcon, String totalActTagText) {
        this.totalActTagIcon = totalActTagIcon;
        this.totalActTagText = totalActTagText;
    }

    /**
     * One bonus line: text given at construction, an optional icon, and setters that return this
     * for chaining. Serializable so bonus lists can travel with the serializable order.
     */
    public static class FNBonusInfo implements Serializable {
        private String bonusText;
        private String bonusIcon;

        public FNBonusInfo(String bonusText) {
            this.bonusText = bonusText;
        }

        public String getBonusIcon() {
            return bonusIcon;
        }

        public String getBonusText() {
            return bonusText;
        }

        public FNBonusInfo setBonusIcon(String bonusIcon) {
            this.bonusIcon = bonusIcon;
            return this;
        }

        public FNBonusInfo setBonusText(String bonusText) {
            this.bonusText = bonusText;
            return this;
        }
    }
}
