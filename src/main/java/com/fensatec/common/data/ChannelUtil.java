/*
 * Returns the distribution channel by delegating directly to WalleChannelReader.
 */
package com.fensatec.common.data;

import android.content.Context;

import com.fensatec.common.data.walle.WalleChannelReader;

/**
 * Channel获取工具类（读 Walle 格式）。
 */
public class ChannelUtil {

    public static String getWalleChannel (Context context) {
        return WalleChannelReader.getChannel(context);
    }

}
