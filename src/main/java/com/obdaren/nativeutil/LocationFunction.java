/*
 * Bridges Android location services to the Cocos2d-x JavaScript layer. Script-facing static
 * methods ask for coarse location permission through BaseEntryActivity. Once it is granted, one
 * shared LocationFunction is registered as a network-provider listener. Each fix it receives is
 * reverse-geocoded and sent back to script through callback, as are permission results; callback
 * turns a map into a JSON custom event that is evaluated on the GL thread. The singleton, the
 * LocationManager and the Activity are static and are set once, by the first getInstance call that
 * has a non-null Activity. getLocationInfo and openApplicationPermissionSettings rely on that
 * stored Activity.
 */
package com.obdaren.nativeutil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi") public class LocationFunction implements LocationListener {

    private static final String TAG = "LocationFunction";
    /**
     * Created lazily by getInstance. It is also the listener passed to requestLocationUpdates, so
     * every fix arrives in this one object's onLocationChanged.
     */
    private static LocationFunction instance;
    private static LocationManager locationManager;
    /**
     * Activity stored by init; used to start the settings screen and as the Geocoder context.
     */
    private static Activity context;

    // 更新最小距离为100m
    private static final float MIN_DISTANCE = 100;
    // 更新最小时间为1000ms
    private static final long MIN_TIME = 1000;

    /**
     * Creates and initializes the shared instance on the first call only; later calls ignore ctx.
     * If the first call passes null, locationManager and context stay unset until init is called
     * again with a real Activity.
     */
    public static LocationFunction getInstance(Activity ctx) {
        if (LocationFunction.instance == null) {
            LocationFunction.instance = new LocationFunction();
            LocationFunction.instance.init(ctx);
        }
        return LocationFunction.instance;
    }

    /**
     * Sets context and locationManager together, and only while locationManager is still null; a
     * null ctx changes nothing.
     */
    public void init(Activity ctx) {
        if (locationManager == null) {
            if (ctx != null) {
                context = ctx;
                locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    /**
     * Moves to the UI thread before starting updates, because the permission flow and listener
     * registration run from there. It passes the stored context, so the instance must already
     * exist or context must already be set.
     */
    public static void getLocationInfo() {
        BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocationFunction.getInstance(context).startLocationUpdate();
            }
        });
    }

    /**
     * Opens the general system settings screen, not an app-specific page, using the Activity
     * stored by init.
     */
    public static void openApplicationPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Reports the location permission state to script as IS_ENABLE_LOCATION, with isAllGranted and
     * the device SDK level. On a denial it asks again only when the system says a rationale should
     * be shown.
     */
    public static void isEnableLocation() {
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();

        act.requestPermissionWithExplaination(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, act.getString(R.string.aladin_permission_hint_get_location), new BaseEntryActivity.IRequestPermissionsCallback() {
            @Override public void onRequestPermissionResult(boolean isAllGranted, List<String> permissionGroup) {

                if (isAllGranted) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("isAllGranted", isAllGranted);
                    params.put("version", android.os.Build.VERSION.SDK_INT);
                    callback("IS_ENABLE_LOCATION", params);
                }
                else {

                    // After a denial that still allows a rationale, one more plain request is
                    // made, and its result, granted or not, is what gets reported.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission
                            .ACCESS_COARSE_LOCATION)) {
                        // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true
                        // 向用户解释为什么需要这个权限
                        act.requestPermission(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, new BaseEntryActivity.IRequestPermissionsCallback() {
                            @Override public void onRequestPermissionResult(boolean isGranted, List<String> permissions) {
                                Map<String, Object> params = new HashMap<String, Object>();

                                params.put("isAllGranted", isGranted);
                                params.put("version", android.os.Build.VERSION.SDK_INT);
                                callback("IS_ENABLE_LOCATION", params);
                            }
                        });
                    }
                    else {

                        // No rationale is allowed, as after the user chose not to be asked again,
                        // so false is reported without prompting.
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("isAllGranted", isAllGranted);
                        params.put("version", android.os.Build.VERSION.SDK_INT);
                        callback("IS_ENABLE_LOCATION", params);
                    }
                }
            }
        });
    }

    /**
     * Asks for coarse location and, once it is granted, registers the singleton for
     * NETWORK_PROVIDER updates at most every MIN_TIME ms and MIN_DISTANCE metres. Unlike
     * isEnableLocation, nothing is sent to script on a denial; the user is pointed to settings
     * instead.
     */
    public void startLocationUpdate() {
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();

        act.requestPermissionWithExplaination(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, act.getString(R.string.aladin_permission_hint_get_location), new BaseEntryActivity.IRequestPermissionsCallback() {
            @Override public void onRequestPermissionResult(boolean isAllGranted, List<String> permissionGroup) {

                if (isAllGranted) {

                    try {
                        // getProvider gives null when the device has no network provider; then no
                        // updates are registered and only a debug line is logged.
                        LocationProvider provider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);

                        if (provider != null) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                    MIN_TIME, MIN_DISTANCE,
                                    LocationFunction.getInstance(context));
                        }
                        else {
                            Log.d(TAG, "无法定位");
                        }
                    }
                    catch (SecurityException e) {
                        // Registration throws SecurityException if the permission is missing at
                        // call time; it is logged and not rethrown, so script hears nothing.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                else {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission
                            .ACCESS_COARSE_LOCATION)) {
                        // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true
                        // 向用户解释为什么需要这个权限
                        act.requestPermission(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, new BaseEntryActivity.IRequestPermissionsCallback() {
                            // Second chance after a denial that allowed a rationale; a grant leads
                            // to the same registration as above.
                            @Override public void onRequestPermissionResult(boolean isGranted, List<String> permissions) {
                                if (isGranted) {
                                    try {
                                        LocationProvider provider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);

                                        if (provider != null) {
                                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                    MIN_TIME, MIN_DISTANCE,
                                                    LocationFunction.getInstance(context));
                                        }
                                        else {
                                            Log.d(TAG, "无法定位");
                                        }
                                    }
                                    catch (SecurityException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                                else {

                                    // If this second denial also turned off future prompts, the
                                    // settings guide is shown; otherwise nothing more happens.
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission
                                            .ACCESS_COARSE_LOCATION)) {
                                        act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_hint_get_location));
                                    }
                                }
                            }
                        });
                    }
                    else {
                        // 引导用户去设置中打开权限
                        act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_hint_get_location));
                    }
                }
            }
        });
    }

    /**
     * Called for each update. It puts latitude and longitude in a map and adds address fields from
     * the first reverse-geocoded result when there is one. It then calls callback whether or not
     * geocoding found an address, so script still gets coordinates when the lookup fails.
     */
    @Override public void onLocationChanged(Location location) {
        // 获取纬度信息
        double latitude = location.getLatitude();
        Log.d(TAG, "纬度 =" + latitude);
        // 获取经度信息
        double longitude = location.getLongitude();
        Log.d(TAG, "经度 =" + longitude);

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("latitude", latitude);
        params.put("longitude", longitude);

        List<Address> addressList = getLocationList(latitude, longitude);

        if (addressList != null && !addressList.isEmpty()) {
            // Address
            // |------CountryName你所使用的国家语言
            // |------CountryCode街道所属国家的区域标识符
            // |------postalCode邮编
            // |------AdminArea省的中文：如 河南
            // |------SubAdminArea（还不清楚做什么用的，待了解）
            // |------Locality市的中文：如 郑州
            // |------SubLocality街道所属城镇的名字
            // |------Thoroughfare（还不清楚做什么用的，待了解）
            // |------SubThoroughfare街道名字
            // |------FeatureName街道号码
            Address address = addressList.get(0);
            Log.d(TAG, "address =" + address);

            // Fields the Address lacks come back null, and JSONObject.putOpt in callback leaves
            // null values out, so script should treat every address key as optional.
            params.put("address", address);

            // 国家
            params.put("country", address.getCountryName());
            // 省
            params.put("administrativeArea", address.getAdminArea());
            // 市
            params.put("locality", address.getLocality());
            // 街道所属城镇
            params.put("subLocality", address.getSubLocality());
            params.put("thoroughfare", address.getThoroughfare());
            params.put("subThoroughfare", address.getSubThoroughfare());
            // 街道号码
            params.put("name", address.getFeatureName());
        }

        callback("GET_LOCATION_INFO", params);
    }

    // 根据经纬度获得所在地街道地址相关信息
    private List<Address> getLocationList(double latitude, double longitude) {
        // Runs the Geocoder synchronously on the calling thread and asks for at most one result.
        // An IOException yields null, and the lookup can also return an empty list;
        // onLocationChanged checks for both.
        Log.d(TAG, "getLocationList");
        // 创建一个Geocoder的对象
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> result = null;

        try {
            // 返回1个地址
            result = geocoder.getFromLocation(latitude, longitude, 1);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Provider enable, disable and status changes are ignored; no event reaches script for them.
     */
    @Override public void onProviderDisabled(String provider) {
    }

    @Override public void onProviderEnabled(String provider) {
    }

    @Override public void onStatusChanged(String provider, int status,
                                          Bundle extras) {
    }

    /**
     * Sends cmd and the message map to script as a cc.eventManager custom event. Entries are
     * copied one at a time, so a failing entry is logged and skipped without losing the rest; a
     * null or empty map gives {}. cmd is inserted unescaped between double quotes, so it must not
     * contain a quote or a backslash.
     */
    public static void callback(final String cmd,
                                final Map<String, Object> message) {
        final BaseEntryActivity context = (BaseEntryActivity) BaseEntryActivity.getContext();

        JSONObject ret = new JSONObject();

        if (message != null && !message.isEmpty()) {

            for (Map.Entry<String, Object> entry : message.entrySet()) {

                try {
                    ret.putOpt(entry.getKey(), entry.getValue());
                }
                catch (JSONException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }

        StringBuilder sb = new StringBuilder();

        // URLEncoder writes spaces as '+', which decodeURIComponent would keep as '+', so they are
        // rewritten to %20; for {"a":"x y"} the payload carries x%20y and JS decodes it back to x
        // y. A literal '+' in the data is already encoded as %2B, so the replacement never touches
        // it.
        try {
            // the JSON payload is URL-encoded and decoded again on the JS side
            sb.append("cc.eventManager.dispatchCustomEvent(\"").append(cmd).
                    append("\", JSON.parse(decodeURIComponent(\"")
              .append(URLEncoder.encode(ret.toString(), "utf-8").replace("+", "%20")).
                    append("\")));");
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        final String evalString = sb.toString();

        Log.d(TAG, "evalString -> " + evalString);

        // With no current activity the string is built and logged but never evaluated. Evaluation
        // is posted to the GL thread, where the JS bridge runs.
        if (context != null) {
            context.runOnGLThread(new Runnable() {
                @Override public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(evalString);
                }
            });
        }
    }
}
