/*
 * Links OAID support to two lifecycle points: at application creation it registers the OaidCNUtils
 * singleton under the "OAID" key, and it initialises the OAID library only when privacy consent is
 * reported as agreed.
 */
package com.fensatec.common.oaid;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.util.device_id.FNDeviceIdManager;

/**
 * OAID的实现
 */
public class OaidCNProvider extends BaseAnalysisProvider {

    public OaidCNProvider(FNContext context) {
        super(context);
    }

    @Override
    public void onLifecycleApplicationCreate() {
        FNDeviceIdManager.registerDeviceHandler("OAID",OaidCNUtils.getInstance());
    }

    @Override
    public void onPrivacyAuthorization(boolean isAgreed) {
        if (isAgreed){
            OaidCNUtils.InitOaid(FNContext.getInstance().getApplicationContext());
        }
    }


}
