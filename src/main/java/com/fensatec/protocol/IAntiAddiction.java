package com.fensatec.protocol;

import com.fensatec.callback.IFNCompleteCallback;

/**
 * Anti-addiction handler. Each step answers through the complete callback when it is done.
 */
public interface IAntiAddiction {
    void onPayLimit(int code, IFNCompleteCallback callback);

    void setAddictionData(int gameTimeTTL, boolean realNameSwitch);

    void onAfterLogin(IFNCompleteCallback callback);
}
