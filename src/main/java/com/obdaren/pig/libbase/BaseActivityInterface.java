/*
 * Declares what a base activity offers to the rest of the app: background-thread scheduling,
 * device and version queries, sharing, permissions, login, payment, dialogs, and sending messages
 * or events back to named receivers.
 */
package com.obdaren.pig.libbase;

import android.content.DialogInterface;
import android.os.Handler;

import java.util.Map;

import org.json.JSONObject;

public interface BaseActivityInterface {

    Handler getBackgroundThreadHandler();
    void runOnBGThread(Runnable runnable);
    String getLogTag();

    boolean isNotificationEnabled() ;

    String GetDeviceInfo();
    String GetVersionName();
    void vibrate(int last);
    void LaunchNativeShare(String caption);
    void ShareImg(byte[] pngBytes);
    String getAuthInfoString();
    void getVerifiedInfo(String args);
    void OnExitGame();
    void copyTextToClipboard(String text2copy);
    void getSafeInset(String callbackOBJ);
    void requestPermission();
    void showGuideToSettingForPermissionAlert(String msg);
    boolean isAppInstalled(String packageName);
    void downloadApk(String args);
    void login(String accountId,String channel);
    void logout();
    void sendMessage(String type, String value, JSONObject callData);
    /**
     * Targets a named object and callback method with a map of values; the encoding of the map is
     * left to the implementation.
     */
    void dispatchEvent(String gameObjectName,String callbackName,Map<String, Object> dict);
    void pay(String orderId,String productId);
    /**
     * The caller supplies both button listeners, so the caller decides what each button does.
     */
    void showCustomDialog(String titleText, String contentText, String okButtonTitle, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener);

    String getMessagerId();

    boolean hasInstalled(String pluginId);

    void requireFullScreen();
}
