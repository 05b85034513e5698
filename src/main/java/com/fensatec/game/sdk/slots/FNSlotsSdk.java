/*
 * Gates game entry on privacy consent. It reads the "isReadPrivacy" preference for the game
 * activity and shows PrivacyDialog if the flag is unset; otherwise it reports success at once with
 * an empty string. The dialog sets that flag when its continue button is tapped.
 */
package com.fensatec.game.sdk.slots;

import android.app.Activity;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;

/**
 * 老虎机游戏SDK
 */
public class FNSlotsSdk {

    private static final String TAG = "FNSlotsSdk";

    /**
     * 显示隐私协议弹窗, 已同意过协议时直接回调成功
     */
    public static void showPrivacyDialog(final IFNCallback<String> callback) {
        FNLog.d(TAG, "showPrivacyDialog");
        Activity activity = FNContext.getInstance().getGameActivity();
        boolean isReadPrivacy = SharedPreUtil.getBoolean(activity, "isReadPrivacy", false);
        if (!isReadPrivacy) {
            new PrivacyDialog(activity, callback).show();
        } else {
            if (callback != null) {
                callback.onSuccess("");
            }
            FNLog.i(TAG, "协议已同意 进入游戏");
        }
    }
}
