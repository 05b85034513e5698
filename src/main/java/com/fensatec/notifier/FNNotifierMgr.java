/*
 * Process-wide static registry of listener objects, one slot per notification kind, filled by
 * setters and read back by getters. Every slot starts null, so its getter returns null until
 * something is set. Setters store whatever they receive, including null, and replace the previous
 * listener. The only logic is in setTopOnNoti, which drains the pending ad-loaded count kept in
 * the public holdAdLoadedCb field. Code that raises that counter before a listener exists
 * therefore gets an onLoaded call once one is registered.
 */
package com.fensatec.notifier;

public class FNNotifierMgr {

    /**
     * Each slot below holds at most one listener; a second set call overwrites it rather than
     * adding another.
     */
    private static FNLoginNotifier loginNoti;

    private static FnAdNoifier adNoti;

    private static FnPaymentNotifier payNoti;

    private static FNLoginStatusChangeNotifier statChangeNoti;

    /**
     * @see FnAdNoifier
     */
    @Deprecated
    private static FnTopOnNoifier topOnNoti;

    private static FNSwitchLifeNotifier switchLifeNotifier;

    private static FNBindNotifier bindNoti;

    private static FNAdjustIDNotifier adjustIDNotifier;

    private static FNItemPriceNotifier fnItemPriceNotifier;

    private static FNShareNotifier fnShareNotifier;

    public static FnAdNoifier getAdNoti() {
        return adNoti;
    }

    public static FNAdjustIDNotifier getAdjustIDNotifier() {
        return adjustIDNotifier;
    }

    public static FNBindNotifier getBindNoti() {
        return bindNoti;
    }

    public static FNItemPriceNotifier getItemPriceNotifier() {
        return fnItemPriceNotifier;
    }

    public static FNLoginNotifier getLoginNoti() {
        return loginNoti;
    }

    public static FnPaymentNotifier getPayNoti() {
        return payNoti;
    }

    public static FNShareNotifier getShareNotifier() {
        return fnShareNotifier;
    }

    public static FNLoginStatusChangeNotifier getStatChangeNoti() {
        return statChangeNoti;
    }

    public static FNSwitchLifeNotifier getSwitchLifeNotifier() {
        return switchLifeNotifier;
    }

    /**
     * @see FnAdNoifier
     */
    @Deprecated
    public static FnTopOnNoifier getTopOnNoti() {
        return topOnNoti;
    }

    public static void setAdNoti(FnAdNoifier noti) {
        FNNotifierMgr.adNoti = noti;
    }

    public static void setAdjustIDNotifier(FNAdjustIDNotifier notifier) {
        FNNotifierMgr.adjustIDNotifier = notifier;
    }

    public static void setBindNoti(FNBindNotifier noti) {
        FNNotifierMgr.bindNoti = noti;
    }

    /**
     * 设置时补发之前保持的广告加载回调
     *
     * @see FnTopOnNoifier
     */
    @Deprecated
    public static void setTopOnNoti(FnTopOnNoifier noti) {
        topOnNoti = noti;
        // Replays at most one held callback per call. With holdAdLoadedCb at 2, registering a
        // listener fires onLoaded once and leaves 1, and the rest wait for a later setTopOnNoti. A
        // null listener empties the slot and leaves the count untouched.
        if (holdAdLoadedCb > 0 && noti != null) {
            noti.onLoaded();
            holdAdLoadedCb--;
        }
    }

    public static void setItemPriceNotifier(FNItemPriceNotifier noti) {
        FNNotifierMgr.fnItemPriceNotifier = noti;
    }

    public static void setLoginNoti(FNLoginNotifier noti) {
        FNNotifierMgr.loginNoti = noti;
    }

    public static void setPayNoti(FnPaymentNotifier noti) {
        FNNotifierMgr.payNoti = noti;
    }

    public static void setShareNotifier(FNShareNotifier notifier) {
        FNNotifierMgr.fnShareNotifier = notifier;
    }

    public static void setStatChangeNoti(FNLoginStatusChangeNotifier noti) {
        FNNotifierMgr.statChangeNoti = noti;
    }

    /**
     * Same effect as setStatChangeNoti: both write the single statChangeNoti slot, so whichever
     * runs last wins.
     */
    public static void setStatusChangeNotifier(FNLoginStatusChangeNotifier notifier) {
        FNNotifierMgr.statChangeNoti = notifier;
    }

    public static void setSwitchLifeNotifier(FNSwitchLifeNotifier noti) {
        FNNotifierMgr.switchLifeNotifier = noti;
    }

    /**
     * 保持广告回调等待侦听
     */
    public static int holdAdLoadedCb = 0;
}
