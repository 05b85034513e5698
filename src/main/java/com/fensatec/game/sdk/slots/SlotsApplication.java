/*
 * Application subclass that registers an overseas analysis provider factory before the base
 * FNApplication starts, then registers a "GpsAdid" device-id handler with FNDeviceIdManager. When
 * asked for an id, the handler starts a thread that reuses a value cached in shared preferences or
 * otherwise reads the advertising ID from Play services. In every case it signals completion
 * through the callback.
 */
package com.fensatec.game.sdk.slots;

import android.content.Context;
import android.text.TextUtils;

import com.fensatec.FNApplication;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.OverseaProvider;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.fensatec.util.device_id.IDeviceIdHandler;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class SlotsApplication extends FNApplication {

    private static final String TAG = "SlotsApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // The overseas module's provider is created by the SDK's start in super.onCreate().
        FNContext.getInstance().getAnalysis().addAnalysisFactory(OverseaProvider::new);
        super.onCreate();
        FNDeviceIdManager.registerDeviceHandler("GpsAdid", new IDeviceIdHandler() {
            @Override
            public void getDeviceId(IFNCompleteCallback callback) {
                // A new thread is started for each request because getAdvertisingIdInfo blocks and
                // throws if called on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getGoogleAdId(SlotsApplication.this, callback);
                    }
                }).start();
            }
        });
    }

    private void getGoogleAdId(Context context, IFNCompleteCallback callback) {
        try {
            final String adIdF = "GpsAdid";
            String gpsAdid = SharedPreUtil.getString(context, adIdF, "");
            if (TextUtils.isEmpty(gpsAdid)) {
                com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

                gpsAdid = info.getId();
                // The id is reported even when ad tracking is limited, but it is cached only when
                // tracking is not limited, so in the limited case each request queries Play
                // services again.
                FNDeviceIdManager.getInstance().addDeviceId(adIdF, gpsAdid);
                boolean limitEnabled = info.isLimitAdTrackingEnabled();
                if (!limitEnabled) {
                    SharedPreUtil.putString(context, adIdF, gpsAdid);

                    FNLog.d(TAG, "getGoogleAdId >> gpsAdid:" + gpsAdid);
                }
            } else {
                // sdk 是异步获取 因此获取缓存数据 也使用异步线程
                FNDeviceIdManager.getInstance().addDeviceId(adIdF, gpsAdid);
                FNLog.d(TAG, "getGoogleAdId >> cache gpsAdid:" + gpsAdid);
            }
        } catch (Exception e) {
            FNLog.e(TAG, "getGoogleAdId >> error:" + e.getMessage());
        } finally {
            // 无论成功与否都通知完成
            if (callback != null) {
                // Because this runs in finally, it runs after the cached path, the fresh lookup
                // and any exception alike, so a waiting caller is never left hanging; after a
                // failure no id is added.
                callback.Done();
            }
        }
    }
}
