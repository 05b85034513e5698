/*
 * Singleton device-id handler that fetches the OAID asynchronously and reports to one waiting
 * callback. getDeviceId stores the callback and queries the OAID library. The library answers
 * through onSuccess or onFailed, and each of these completes the stored callback and then clears
 * it. A successful OAID is kept on the instance and added to the device-id manager. Once a
 * non-empty value is kept, later results leave it unchanged.
 */
package com.fensatec.common.oaid;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.FNApplication;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.callback.data.OaidData;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.fensatec.util.device_id.IDeviceIdHandler;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.FNDeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;

public class OaidCNUtils implements IDeviceIdHandler {

    private static final String TAG = "OaidCNUtils";
    /**
     * Holds a single pending completion. A new getDeviceId call replaces it, so an earlier
     * callback that has not yet completed is never called.
     */
    private IFNCompleteCallback mCallback;
    /**
     * The first non-empty OAID obtained. Once it is set, later successes change neither this field
     * nor the manager.
     */
    private String oaid;

    private OaidCNUtils() {
    }

    private static class SingletonHolder {
        private static final OaidCNUtils INSTANCE = new OaidCNUtils();
    }

    public static OaidCNUtils getInstance() {
        return OaidCNUtils.SingletonHolder.INSTANCE;
    }

    /**
     * 初始化OAID
     */
    public static void InitOaid(Context appContext) {
        // The context must actually be an Application instance, or the cast throws
        // ClassCastException.
        FNDeviceIdentifier.register((Application) appContext, false, null, false);
    }
    private void getOaidFromAndroidCnOaid(){
        DeviceID.getOAID(FNApplication.getAppContext(), new IGetter() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                Log.d(TAG, "getOaidFromAndroidCnOaid success:" + oaid);
                // This path supplies only the OAID, so VAID and AAID are empty and onSuccess skips
                // them.
                OaidData oaidData = new OaidData(oaid, "", "");
                onSuccess(oaidData);
            }

            @Override
            public void onOAIDGetError(Exception error) {
                Log.d(TAG, "getOaidFromAndroidCnOaid failed:" + error.getLocalizedMessage());
                onFailed(-100, error.getLocalizedMessage());
            }



        });
    }



    private void onSuccess(OaidData oaidData) {

        // An OAID already stored wins. This early return still completes the pending callback.
        if (!TextUtils.isEmpty(this.oaid)) {
            Log.d(TAG, "getOaidFromMsa success:" + this.oaid + "," + "already get oaid from other sdk");
            if (mCallback != null) {
                mCallback.Done();
                mCallback = null;
            }
            return;
        }
        // An empty result is still stored and added, but it does not block a later non-empty one,
        // because the check above treats it as absent.
        this.oaid = oaidData.getOaid();
        FNDeviceIdManager.getInstance().addDeviceId("OAID", this.oaid);
        if (!TextUtils.isEmpty(oaidData.getVaid())) {
            FNDeviceIdManager.getInstance().addDeviceId("VAID", oaidData.getVaid());
        }
        if (!TextUtils.isEmpty(oaidData.getAaid())) {
            FNDeviceIdManager.getInstance().addDeviceId("AAID", oaidData.getAaid());
        }

        if (mCallback != null) {
            mCallback.Done();
            mCallback = null;
        }
    }

    private void onFailed(int code, String errMsg) {
        if (mCallback != null) {
            mCallback.Done();
            mCallback = null;
        }
    }

    @Override
    public void getDeviceId(IFNCompleteCallback call) {
        this.mCallback = call;
        getOaidFromAndroidCnOaid();
    }

}
