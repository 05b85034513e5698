package com.fensatec.util.device_id;

import com.fensatec.callback.IFNCompleteCallback;

/**
 * Fetches one device id (e.g. "GpsAdid"), hands it over with FNDeviceIdManager.addDeviceId and
 * then calls callback.Done(), on any thread, whether or not an id was found.
 */
public interface IDeviceIdHandler {
    void getDeviceId(IFNCompleteCallback callback);
}
