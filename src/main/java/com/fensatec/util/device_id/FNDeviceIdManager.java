/*
 * Gathers device identifiers into a shared map; getDeviceId answers "" for any id not stored
 * there. initDeviceId first fills the local ids synchronously: AndroidId, a Guid kept in
 * SharedPreUtil, and DRMID. It then starts every registered IDeviceIdHandler; each one stores its
 * own id through addDeviceId and signals that it is done. A pending counter and a main-thread
 * timeout race to finish, and an AtomicBoolean makes sure the caller's callback is posted only
 * once. initDeviceId works from a snapshot of the static handler map, so only handlers registered
 * before the call take part.
 */
package com.fensatec.util.device_id;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.fensatec.FNApplication;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the device ids sent with every request: local ones (AndroidId, Guid, DRMID) and those
 * fetched by registered handlers (e.g. GpsAdid, OAID).
 */
public class FNDeviceIdManager {

    private static final String TAG = "FNDeviceIdManager";
    /**
     * One limit in milliseconds for all handlers together, counted from the moment the handlers
     * are started, not per handler.
     */
    private static final long TIMEOUT_MS = 3000;
    private static final String GUID_KEY = "Guid";
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * Static, so handlers can be registered without the singleton. ConcurrentHashMap lets
     * registration and the snapshot in initDeviceId run without extra locking.
     */
    private static final Map<String, IDeviceIdHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Values are never null: addDeviceId stores "" in place of null, since ConcurrentHashMap
     * rejects null values.
     */
    private final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private static final FNDeviceIdManager INSTANCE = new FNDeviceIdManager();

    private FNDeviceIdManager() {
    }

    public static FNDeviceIdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the handler that fetches the id named key; a later one for the same key replaces it.
     */
    public static void registerDeviceHandler(String key, IDeviceIdHandler handler) {
        if (key != null && handler != null) {
            handlers.put(key, handler);
        }
    }

    /**
     * The id for key, or "" when it is unknown.
     */
    public String getDeviceId(String key) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        String id = key == null ? null : deviceIds.get(key);
        return id == null ? "" : id;
    }

    public void addDeviceId(String key, String value) {
        if (key == null) return;
        FNLog.d(TAG, "addDeviceId >> key:" + key);
        deviceIds.put(key, value == null ? "" : value);
    }

    /**
     * Fills the local ids, asks every registered handler for its id and calls callback.Done() once
     * on the UI thread, when all handlers have answered or after the timeout.
     */
    public void initDeviceId(final IFNCompleteCallback callback) {
        Context context = FNApplication.getAppContext();
        initLocalIds(context);

        final AtomicBoolean finished = new AtomicBoolean(false);
        // One-element array so finish can refer to the timeout runnable, which is created after
        // finish and only when there are handlers.
        final Runnable[] timeout = new Runnable[1];
        final Runnable finish = () -> {
            // Whichever arrives first, the last handler or the timeout, wins; any later call does
            // nothing, so callback.Done runs once.
            if (finished.compareAndSet(false, true)) {
                uiHandler.removeCallbacks(timeout[0]);
                // Posted rather than called directly because finish may run on a handler's own
                // thread.
                uiHandler.post(() -> {
                    if (callback != null) callback.Done();
                });
            }
        };

        // Snapshot taken at call time; a handler registered during this run is not asked.
        List<Map.Entry<String, IDeviceIdHandler>> entries = new ArrayList<>(handlers.entrySet());
        if (entries.isEmpty()) {
            // Even with no handlers, Done is still delivered through the main looper rather than
            // inside this call.
            finish.run();
            return;
        }
        // For example, with two handlers pending starts at 2; the first Done drops it to 1 and the
        // second to 0, which runs finish.
        final AtomicInteger pending = new AtomicInteger(entries.size());
        timeout[0] = () -> {
            FNLog.w(TAG, "initDeviceId >> timeout, pending:" + pending.get());
            finish.run();
        };
        uiHandler.postDelayed(timeout[0], TIMEOUT_MS);
        for (final Map.Entry<String, IDeviceIdHandler> entry : entries) {
            final AtomicBoolean answered = new AtomicBoolean(false);
            IFNCompleteCallback handlerDone = new IFNCompleteCallback() {
                @Override
                public void Done() {
                    // A handler counts once, however often it answers.
                    if (answered.compareAndSet(false, true) && pending.decrementAndGet() == 0) {
                        finish.run();
                    }
                }
            };
            try {
                entry.getValue().getDeviceId(handlerDone);
            } catch (Throwable e) {
                FNLog.e(TAG, "initDeviceId >> handler " + entry.getKey() + " failed:" + e);
                handlerDone.Done();
            }
        }
    }

    private void initLocalIds(Context context) {
        if (context == null) {
            FNLog.e(TAG, "initLocalIds >> no context");
            return;
        }
        addDeviceId("AndroidId", getAndroidId(context));
        // The Guid is generated once and stored, so it stays the same across launches for as long
        // as the stored preferences survive.
        String guid = SharedPreUtil.getString(context, GUID_KEY, "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            SharedPreUtil.putString(context, GUID_KEY, guid);
        }
        addDeviceId("Guid", guid);
        addDeviceId("DRMID", getDrmId());
    }

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            FNLog.e(TAG, "getAndroidId >> error:" + e);
            return "";
        }
    }

    /**
     * The Widevine device unique id as lower-case hex, or "" on any error.
     */
    private static String getDrmId() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            StringBuilder sb = new StringBuilder();
            for (byte b : id) {
                // Each byte becomes two lower-case hex digits, e.g. bytes 0x0A and 0xFF give
                // "0aff"; the & 0xFF stops negative bytes from printing as "ffffff..".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Throwable e) {
            FNLog.e(TAG, "getDrmId >> error:" + e);
            return "";
        } finally {
            if (drm != null) {
                try {
                    // close() exists only from API 28; older releases free the MediaDrm with
                    // release().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        drm.close();
                    } else {
                        drm.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
