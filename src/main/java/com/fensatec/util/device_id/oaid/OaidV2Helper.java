package com.fensatec.util.device_id.oaid;

import com.fensatec.util.device_id.FNDeviceIdManager;

public class OaidV2Helper {

    /**
     * The OAID a handler has reported, or "" when none has.
     */
    public static String getOaid() {
        return FNDeviceIdManager.getInstance().getDeviceId("OAID");
    }
}
