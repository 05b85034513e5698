package com.fensatec.purchase;

import com.fensatec.common.log.FNLog;

import org.json.JSONArray;

/**
 * Holder of the handler that receives the /rfm/list reply. The default handler only logs.
 */
public class FNRfm {
    private static final String TAG = "FNRfm";

    public interface RfmHandler {
        void onResponse(int status, JSONArray data);
    }

    public static RfmHandler rfmHandler = new RfmHandler() {
        @Override
        public void onResponse(int status, JSONArray data) {
            FNLog.d(TAG, "onResponse >> status:" + status + " data:" + data);
        }
    };
}
