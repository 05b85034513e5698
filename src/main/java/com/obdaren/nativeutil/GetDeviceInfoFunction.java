/*
 * Gathers device, install, hardware, telephony and network details into one JSON string, and runs
 * runtime-permission flows that report their outcome through a callback or an activity event.
 * apply calls each private getter in turn; each getter catches its own exceptions and falls back
 * to an empty or separator-only string, so one failed probe never stops the rest. Without
 * READ_PHONE_STATE the telephony getters fail inside their try blocks and yield empty strings; the
 * permission methods are what request that permission. The host activity is reached through
 * BaseEntryActivity.getContext or Cocos2dxHelper.getActivity.
 */
package com.obdaren.nativeutil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceInfoFunction {

    /**
     * Returns the telephony device id, or an empty string when the manager is missing, the call
     * throws (for example without phone-state permission), the id is empty, or it is the 15-zero
     * value; the result is never null.
     */
    private static String getDeviceId(){
        String device_id = null;
        try {
            // The cast requires the stored context to be a BaseEntryActivity; if it is not, the
            // exception is caught and the id falls back to empty.
            TelephonyManager tm = (TelephonyManager) ((BaseEntryActivity) BaseEntryActivity.getContext()).getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                device_id = tm.getDeviceId();
                if(TextUtils.isEmpty(device_id) || "000000000000000".equals(device_id)){
                    device_id = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Covers the paths where tm was null or the call threw before device_id was assigned.
        if (device_id == null) {
            device_id = "";
        }
        return device_id;
    }

    /**
     * Always returns an empty string; apply stores it under the deviceName key.
     */
    private static String getDeviceAccount() {
        return "";
    }

    /**
     * Joins brand and model with an underscore, then SDK level and release with pipes; e.g. brand
     * b, model m, SDK 28 and release 9 give b_m|28|9.
     */
    private static String getDeviceModel(){
        String brand = "";
        String model = "";
        int version = 0;
        String releaseVersion = "";

        try{
            brand = Build.BRAND;
            model = Build.MODEL;
            version = Build.VERSION.SDK_INT;
            releaseVersion = Build.VERSION.RELEASE;
        }catch(Exception e){
            e.printStackTrace();
        }

        return brand + "_" + model + "|" + version + "|" + releaseVersion;
    }

    /**
     * Returns the platform SDK level, or 0 if reading it throws.
     */
    private static int getDeviceVersion()
    {
        int version = 0;

        try{
            version = Build.VERSION.SDK_INT;
        }catch(Exception e){
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns device, serial, product and hardware joined by pipes, so the string always has four
     * fields; a field that could not be read stays empty between its pipes.
     */
    private static String getProductInfo() {
        String device = "";
        String serial = "";
        String product = "";
        String hardware = "";

        try{
            device = Build.DEVICE;
            serial = Build.SERIAL;
            product = Build.PRODUCT;
            hardware = Build.HARDWARE;
        }catch(Exception e){
            e.printStackTrace();
        }

        return device + "|" + serial + "|" + product + "|" + hardware;
    }

    /**
     * Returns first-install and last-update times as first|last, formatted in the default locale
     * with an unpadded month. Returns a bare pipe when there is no activity or the package lookup
     * throws.
     */
    @SuppressLint("NewApi")
    private static String getInstallInfo() {
        String firstInstallTime = "";
        String lastUpdateTime = "";
        try {
            // Uses the Cocos2d-x activity; when it is null the method falls through to the
            // bare-pipe result.
            Context context = Cocos2dxHelper.getActivity();
            if(context != null){
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Above SDK 9 PackageInfo carries both timestamps; at 9 or below the APK file's
                // modification time is used for both, so the two halves are equal.
                if (Build.VERSION.SDK_INT > 9) {
                    firstInstallTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.getDefault()).format(new Date(packageInfo.firstInstallTime));
                    lastUpdateTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.getDefault()).format(new Date(packageInfo.lastUpdateTime));
                } else {
                    String sourceDir = packageInfo.applicationInfo.publicSourceDir;
                    firstInstallTime = lastUpdateTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.getDefault()).format(new Date(new File(sourceDir).lastModified()));
                }
                return firstInstallTime + "|" + lastUpdateTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "|";
    }

    /**
     * Reads the first two lines of /proc/cpuinfo and returns tokens|value: the tokens from the
     * third onward of line one, each followed by a space, and the third token of line two.
     */
    private static String getCpuInfo()
    {
        String [] cpu_info = {"", ""};
        String [] fields;
        BufferedReader br = null;
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr, 8192);

            // For a first line "Processor : Foo rev 1" the split gives Processor, :, Foo, rev, 1,
            // so the loop from index 2 builds "Foo rev 1 " with a trailing space.
            fields = br.readLine().split("\\s+");

            for (int i = 2; i < fields.length; i++) {
                cpu_info[0] = cpu_info[0] + fields[i] + " ";
            }

            // A second line such as "processor : 0" yields 0; a missing line or one with fewer
            // than three tokens throws and the method returns a bare pipe.
            fields = br.readLine().split("\\s+");
            cpu_info[1] += fields[2];

            br.close();

        } catch (Exception e) {
            e.printStackTrace();
            // If an exception occurs, the reader is closed here before returning.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }
            return "|";
        }

        return cpu_info[0] + "|" + cpu_info[1];
    }

    /**
     * Parses the number on the first line of /proc/meminfo as kB and returns bytes as text; e.g.
     * "MemTotal: 2048000 kB" gives 2048000 * 1024 = 2097152000. Any read or parse failure returns
     * "0".
     */
    private static String getTotalRAMSize() {
        long size = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String firstLine = br.readLine();
            // meminfo reports kB; multiply as long so large RAM sizes don't overflow
            size = Integer.valueOf(firstLine.split("\\s+")[1]) * 1024L;
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(size);
    }

    /**
     * Returns the SIM serial, or empty when the activity or manager is unavailable, permission is
     * missing, or the call returns null.
     */
    private static String getSimNumber() {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            number = tm.getSimSerialNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(number == null)
        {
            number = "";
        }

        return number;
    }

    /**
     * Follows the same pattern as getSimNumber, for the subscriber id.
     */
    private static String getSubscriberId()
    {
        String subscriberId = null;
        try {
            TelephonyManager tm = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = tm.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(subscriberId == null)
        {
            subscriberId = "";
        }

        return subscriberId;
    }

    /**
     * Returns "wifi", "mobile_" plus the subtype name (e.g. mobile_LTE), or empty when there is no
     * active network, the type is anything else, or a call fails.
     */
    private static String getNetworkType() {
        String networkType = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) Cocos2dxHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null) {
                networkType = "";
            }
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                networkType = "mobile_" + info.getSubtypeName();
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = "wifi";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(networkType == null)
        {
            networkType = "";
        }

        return networkType;
    }


    /**
     * Builds a JSON object with ten string fields from the getters above, in this order. Since
     * each getter handles its own errors, only a JSONException can abort, and then the method
     * returns an empty string rather than partial JSON.
     */
    public static String apply(){
        String deviceInfo = "";
        try {
            JSONObject deviceInfoObj = new JSONObject();
            deviceInfoObj.put("deviceId", getDeviceId());
            // The deviceName key holds the account getter's value, which is always empty.
            deviceInfoObj.put("deviceName", getDeviceAccount());
            deviceInfoObj.put("deviceModel", getDeviceModel());
            deviceInfoObj.put("installInfo", getInstallInfo());
            deviceInfoObj.put("productInfo", getProductInfo());
            deviceInfoObj.put("cpuInfo", getCpuInfo());
            deviceInfoObj.put("ramSize", getTotalRAMSize());
            deviceInfoObj.put("simNum", getSimNumber());
            deviceInfoObj.put("networkType", getNetworkType());
            deviceInfoObj.put("subscriberId", getSubscriberId());
            deviceInfo = deviceInfoObj.toString();
        }catch (JSONException ex) {
            ex.printStackTrace();
        }

        return deviceInfo;
    }


    /**
     * Requests READ_PHONE_STATE with the hint text, and on a denial that still allows a rationale
     * asks once more with the reason text. Every branch sends a Message with what 0 to the
     * callback, so the callback learns that the flow ended but not whether access was granted.
     * When the user has blocked further prompts, a dialog pointing to system settings follows the
     * callback.
     */
    public static void checkAndGetPermissionsForKakao(final Handler.Callback callback){
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        act.requestPermissionWithExplaination(
                new String[]{Manifest.permission.READ_PHONE_STATE},
                act.getString(R.string.aladin_permission_hint_read_phone_state),
                new BaseEntryActivity.IRequestPermissionsCallback() {
                    @Override
                    public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                        if (allGranted){
                            Message msg = new Message();
                            msg.what = 0;
                            callback.handleMessage(msg);
                        }else if(ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_PHONE_STATE)){
                            // Denied, but the system still allows asking: a second request shows
                            // the reason text instead of the hint.
                            act.requestPermissionWithExplaination(
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    act.getString(R.string.aladin_permission_reason_read_phone_state),
                                    new BaseEntryActivity.IRequestPermissionsCallback() {
                                        @Override
                                        public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                                            Message msg = new Message();
                                            msg.what = 0;
                                            callback.handleMessage(msg);
                                            // Denied again with no rationale means further prompts
                                            // are blocked, so only the settings route remains.
                                            if(!allGranted){
                                                if(!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_PHONE_STATE)){
                                                    act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                                                }
                                            }
                                        }
                                    }
                            );
                        }else{
                            // Denied with no rationale on the first result: notify, then point the
                            // user to settings.
                            Message msg = new Message();
                            msg.what = 0;
                            callback.handleMessage(msg);
                            act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                        }
                    }
                }
        );
    }

    /**
     * Runs the same two-step READ_PHONE_STATE flow as checkAndGetPermissionsForKakao but reports
     * through the activity event GET_DEVICE_INFO_PERMISSION_RESULT with an isGranted flag. The
     * event is dispatched exactly once per flow: after the first result when granted or blocked,
     * otherwise after the second request.
     */
    public static void checkAndGetPermissions(){
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        act.requestPermissionWithExplaination(
                new String[]{Manifest.permission.READ_PHONE_STATE},
                act.getString(R.string.aladin_permission_hint_read_phone_state),
                new BaseEntryActivity.IRequestPermissionsCallback() {
                    @Override
                    public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                        if (allGranted){
                            Map<String, Object> data = new HashMap<>();
                            data.put("isGranted", allGranted);
                            act.dispatchEvent("GET_DEVICE_INFO_PERMISSION_RESULT", data);
                        }else if(ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_PHONE_STATE)){
                            act.requestPermissionWithExplaination(
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    act.getString(R.string.aladin_permission_reason_read_phone_state),
                                    new BaseEntryActivity.IRequestPermissionsCallback() {
                                        @Override
                                        public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                                            // Here isGranted reflects the second request's result.
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("isGranted", allGranted);
                                            act.dispatchEvent("GET_DEVICE_INFO_PERMISSION_RESULT", data);
                                            if(!allGranted){
                                                if(!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_PHONE_STATE)){
                                                    act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                                                }
                                            }
                                        }
                                    }
                            );
                        }else{
                            Map<String, Object> data = new HashMap<>();
                            data.put("isGranted", allGranted);
                            act.dispatchEvent("GET_DEVICE_INFO_PERMISSION_RESULT", data);
                            act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                        }
                    }
                }
        );
    }

    /**
     * Runs the same two-step flow for READ_EXTERNAL_STORAGE and dispatches under the same event
     * name GET_DEVICE_INFO_PERMISSION_RESULT, so listeners receive the storage outcome through
     * that name as well.
     */
    public static void checkAndGetStoragePermissions(){
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        act.requestPermissionWithExplaination(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                act.getString(R.string.aladin_permission_hint_picking_img_access_ext_storage),
                new BaseEntryActivity.IRequestPermissionsCallback() {
                    @Override
                    public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                        if (allGranted){
                            Map<String, Object> data = new HashMap<>();
                            data.put("isGranted", allGranted);
                            act.dispatchEvent("GET_DEVICE_INFO_PERMISSION_RESULT", data);
                        }else if(ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_EXTERNAL_STORAGE)){
                            act.requestPermissionWithExplaination(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    act.getString(R.string.aladin_permission_reason_read_phone_state),
                                    new BaseEntryActivity.IRequestPermissionsCallback() {
                                        @Override
                                        public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("isGranted", allGranted);
                                            act.dispatchEvent("GET_DEVICE_INFO_PERMISSION_RESULT", data);
                                            if(!allGranted){
                                                if(!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_EXTERNAL_STORAGE)){
                                                    act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                                                }
                                            }
                                        }
                                    }
                            );
                        }else{
                            Map<String, Object> data = new HashMap<>();
                            data.put("isGranted", allGranted);
                            act.dispatchEvent("GET_DEVICE_INFO_PERMISSION_RESULT", data);
                            act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                        }
                    }
                }
        );
    }

    /**
     * Requests whatever permission is passed in, in a single round with the share-picture hint,
     * and reports nothing back; on a denial with no rationale it only shows the settings dialog.
     */
    public static void checkAndGetPermissionsV2(final String permission){
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        act.requestPermissionWithExplaination(
                new String[]{permission},
                act.getString(R.string.aladin_permission_hint_share_pic),
                new BaseEntryActivity.IRequestPermissionsCallback() {
                    @Override
                    public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                        if(!allGranted){
                            if(!ActivityCompat.shouldShowRequestPermissionRationale(act, permission)){
                                act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_hint_share_pic));
                            }
                        }
                    }
                }
        );
    }


    /**
     * Requests RECORD_AUDIO once and always dispatches GET_RECORD_AUDIO_PERMISSION_RESULT with
     * isGranted before any settings dialog, which appears only on a denial that blocks further
     * prompts.
     */
    public static void checkAndGetPermissionsV3(){
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        act.requestPermissionWithExplaination(
                new String[]{Manifest.permission.RECORD_AUDIO},
                act.getString(R.string.aladin_permission_hint_record_audio),
                new BaseEntryActivity.IRequestPermissionsCallback() {
                    @Override
                    public void onRequestPermissionResult(boolean allGranted, List<String> deniedList) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("isGranted", allGranted);
                        act.dispatchEvent("GET_RECORD_AUDIO_PERMISSION_RESULT", data);
                        if(!allGranted){
                            if(!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.RECORD_AUDIO)){
                                act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_hint_record_audio));
                            }
                        }
                    }
                }
        );
    }
}
