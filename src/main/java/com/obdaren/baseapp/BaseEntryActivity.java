/*
 * Hosts the Unity player and gives Unity scripts native helpers for permissions, sharing, dialogs,
 * device and app info, vibration, screen cutout insets, SMS and local storage. Results go back to
 * Unity through UnitySendMessage as strings or JSON, by default to the "Native" object. onCreate
 * sets a static currentActivity reference, which several helpers use instead of this, and starts a
 * background HandlerThread for runOnBGThread. Permission requests park their callback in one
 * static field, and onRequestPermissionsResult completes it. Login, pay and verified-info calls
 * only record the Unity callback method names here; subclasses also supply getMessagerId.
 */
package com.obdaren.baseapp;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdaren.pig.libbase.BaseActivityInterface;
import com.obdaren.pig.libbase.ClipboardTools;
import com.obdaren.pig.libbase.DeviceInfoUtils;
import com.obdaren.pig.libbase.GetMacUtils;
import com.obdaren.pig.libbase.NotificationsUtils;
import com.obdaren.pig.libbase.SqliteHelper;
import com.obdaren.pig.libbase.UpdateApp;
import com.obdaren.pig.libbase.VersionFileProvider;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntryActivity extends MessagingUnityPlayerActivity implements BaseActivityInterface {
    /**
     * Empty until onCreate replaces it with getLogTag(), so anything logged before that uses an
     * empty tag.
     */
    protected String TAG = "";
    /**
     * Created and started in onCreate and stopped in onDestroy; bgThreadHandler is bound to its
     * looper, so work posted there runs one item at a time in posting order.
     */
    protected HandlerThread handlerThread;
    protected Handler bgThreadHandler;

    private static final int REQUEST_CODE = 541121520;
    /**
     * Unity method names kept by login, pay and getVerifiedInfo so a reply can later be addressed
     * to them; the base class only stores them.
     */
    public String LoginCallBackMethod = "";
    public String PayCallBackMethod = "";
    public String VerifiedInfoCallBack = "";

    /**
     * Fallback receiver object used by dispatchEvent and sendMessage when the caller passes a null
     * receiver.
     */
    final String UNITY_OBJECT_NAME = "Native";
    /**
     * Points to the most recently created instance. getSafeInset, requireFullScreen, hasInstalled
     * and GetLocalStorage go through this field rather than this.
     */
    public static BaseEntryActivity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done first so the uncaught-exception logger and the debug posts below already use the
        // subclass tag.
        TAG = getLogTag();
        currentActivity = this;
        // run is overridden so the crash hook is installed from the new thread, before its message
        // loop starts.
        handlerThread = new HandlerThread(getClass().getName() + ".handleThread") {
            @Override
            public void run() {
                // The previous default handler is captured first and called after logging, so
                // whatever handled crashes before (for example the platform's default crash
                // handling) still gets them. setDefaultUncaughtExceptionHandler is process-wide,
                // so this hook also sees crashes on other threads, not just this one.
                final UncaughtExceptionHandler threadHook = Thread.getDefaultUncaughtExceptionHandler();
                // 添加崩溃联调输出
                Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        Log.e(TAG, "thread ("+thread.getId()+")["+thread.getName()+"] uncaught error:"+ex.getMessage(), ex);
                        if(threadHook != null) {
                            threadHook.uncaughtException(thread, ex);
                        }
                    }
                });
                // HandlerThread.run prepares the looper and then blocks in the loop until quit, so
                // it must come after the hook is installed.
                super.run();
            }
        };
        handlerThread.start();
        // getLooper waits until the started thread has created its looper, so the handler can be
        // built right after start without a race.
        bgThreadHandler = new Handler(handlerThread.getLooper());
        // Debug post that logs the background thread id, confirming the handler runs off the main
        // thread.
        bgThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "bgThreadHandler " + Thread.currentThread().getId());
            }
        });
        getApplicationContext();
        // Cached for vibrate(), which dereferences it directly, so vibrate depends on onCreate
        // having run.
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Must follow the currentActivity assignment, because the runnable posted by
        // requireFullScreen reads that static field.
        requireFullScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry a data URI are forwarded; the full URI string becomes the
        // argument of Unity's OnNewIntentLink on the "Native" object.
        Uri uri = intent.getData();
        if (uri != null) {
            UnityPlayer.UnitySendMessage("Native", "OnNewIntentLink", uri.toString());
        }
    }

    @Override
    protected void onDestroy() {
        if (handlerThread != null) {
            // quit stops the looper and drops any runnables that are still queued and have not
            // started.
            handlerThread.quit();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * 检测当前应用是否安装
     *
     * @param packageName 不带版本号的包名
     *                    注:不弹安装最新应用的弹窗
     * @return Boolean 返回true表示安装
     */
    public boolean isAppInstalled(String packageName) {
        // Installed means getPackageInfo succeeds; a missing package throws NameNotFoundException,
        // which is printed and turned into false.
        PackageInfo packageInfo;
        try {
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }

    public void copyTextToClipboard(String content) {
        ClipboardTools.copyTextToClipboard(this, content);
    }

    // runnable would be run in handleThread
    public void runOnBGThread(Runnable runnable) {
        // Thin wrapper; the runnable executes on the handler thread, not on the UI thread.
        getBackgroundThreadHandler().post(runnable);
    }

    private static final int REQUEST_CODE_ASK_PERMISSION = 101;

    /**
     * Opens the general system settings screen, not this app's detail page; compare
     * showGuideToSettingForPermissionAlert.
     */
    public void requestPermission() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    public boolean isNotificationEnabled() {
        return NotificationsUtils.isNotificationEnabled(this);
    }

    private static final int REQUEST_CODE_NATIVE_SHARE = 896105713;

    /**
     * Shows the system chooser for sharing plain text; s becomes EXTRA_TEXT, and the chooser is
     * started with REQUEST_CODE_NATIVE_SHARE.
     */
    public void LaunchNativeShare(String s) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, s);
        Intent shareIntent = Intent.createChooser(sendIntent, "Share to:");
        startActivityForResult(shareIntent, REQUEST_CODE_NATIVE_SHARE);
    }

    /**
     * Saves the PNG bytes to files/tempShare/pic.png in internal storage and shares that file
     * through a content URI. Each call reuses the same path, so a new share replaces the previous
     * image.
     */
    public void ShareImg(byte[] bytes) {
        try {
            // 文件路径
            File folder = new File(getApplicationContext().getFilesDir(), "tempShare");
            if (!folder.exists()) {
                // mkdir creates one level, which is enough because getFilesDir already exists.
                folder.mkdir();
            }

            File file = new File(folder, "pic.png");
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileOutputStream truncates an existing file, so stale bytes from a larger earlier
            // image are not left behind.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bytes);

                fos.flush();
            } finally {
                // Closed in finally so the stream is released even when write or flush throws.
                fos.close();
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/*");// 分享发送的数据类型
            // 由文件得到uri
            String authority = getApplicationContext().getPackageName() + ".fileprovider";

            Uri photoURI = VersionFileProvider.getUriForFile(
                    getApplicationContext(), authority, file);

            // The read grant lets the receiving app open the content URI even though the file sits
            // in private storage.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);// 分享的内容
            Intent shareIntent = Intent.createChooser(sendIntent, "Share to:");
            startActivityForResult(shareIntent, REQUEST_CODE_NATIVE_SHARE);

        } catch (Exception e) {
            // Any I/O or URI failure is only printed; nothing is shared and the caller gets no
            // signal.
            e.printStackTrace();
        }
    }

    public void OnExitGame() {
        // Ends the whole process right away, without the normal activity finish and destroy
        // callbacks.
        System.exit(0);
    }


    public String GetDeviceInfo() {
        return DeviceInfoUtils.getDeviceInfoString(this);
    }

    public String GetMac() {
        return GetMacUtils.getMacAddr(this);
    }

    /**
     * Flow: a granted first request reports isGranted true. A denial with askAgain false sends no
     * event. With askAgain and a rationale allowed, the reason dialog shows once more, the result
     * is reported and, if still denied with no rationale, the settings guide opens. With askAgain
     * and no rationale, false is reported and the settings guide opens at once.
     */
    public void GetPhoneStatePermission(final boolean askAgain) {
        Log.d(TAG, "GetPhoneStatePermission");
        // Explicit reference so the nested anonymous callbacks can reach this activity.
        final BaseEntryActivity act = this;
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        this.requestPermissionWithExplaination(permissions, this.getString(R.string.aladin_permission_hint_read_phone_state), new IRequestPermissionsCallback() {
            public void onRequestPermissionResult(boolean isGranted, List<String> deniedPermissions) {
                if (isGranted) {
                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put("isGranted", isGranted);
                    act.dispatchEvent("Native", "GetPhoneStatePermissionResult", resultData);
                } else if (askAgain) {
                    // True after an earlier plain denial; false when the system will no longer
                    // show its prompt, in which case only the settings page can grant it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_PHONE_STATE)) {
                        act.requestPermissionWithExplaination(new String[]{Manifest.permission.READ_PHONE_STATE},
                                act.getString(R.string.aladin_permission_reason_read_phone_state),
                                new IRequestPermissionsCallback() {
                                    public void onRequestPermissionResult(boolean isGranted, List<String> deniedPermissions) {
                                        Map<String, Object> resultData = new HashMap<>();
                                        resultData.put("isGranted", isGranted);
                                        act.dispatchEvent("Native", "GetPhoneStatePermissionResult", resultData);

                                        // Still denied with the rationale flag now false means the
                                        // user chose not to be asked again, so only the settings
                                        // page can help.
                                        if (!isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_PHONE_STATE)) {
                                            act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                                        }
                                    }
                                });
                    } else {
                        Map<String, Object> resultData = new HashMap<>();
                        resultData.put("isGranted", isGranted);
                        act.dispatchEvent("Native", "GetPhoneStatePermissionResult", resultData);
                        act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_read_phone_state));
                    }
                }
            }
        });
    }

    /**
     * Like requestPermission, but first shows a custom dialog with msg. Already granted
     * permissions are filtered out; if none remain, the callback runs at once with true and a null
     * list, and no dialog appears.
     */
    public void requestPermissionWithExplaination(String[] permissions, String msg, IRequestPermissionsCallback callback) {
        List<String> needRequestPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }
        if (needRequestPermissions.isEmpty()) {
            if (callback != null) {
                callback.onRequestPermissionResult(true, null);
            }
            return;
        }

        // Stored before the dialog shows so onRequestPermissionsResult can find it; a later
        // request replaces it.
        curReqPermissionCallback = callback;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a confirm button is passed and the cancel text is null, so showCustomDialog
                // makes the dialog non-cancelable; the user must press it to reach the system
                // prompt.
                showCustomDialog(msg, getString(R.string.aladin_permission_hint_ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(BaseEntryActivity.this, needRequestPermissions.toArray(new String[needRequestPermissions.size()]), REQUEST_PERMISSION_REQUEST_ID);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (curReqPermissionCallback != null) {
                                    curReqPermissionCallback.onRequestPermissionResult(false, null);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Dialog with go-to-settings and cancel buttons; cancel has a null listener, so it only
     * dismisses, and with both buttons the dialog cannot be cancelled by back or an outside tap.
     */
    public void showGuideToSettingForPermissionAlert(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCustomDialog(msg, getString(R.string.aladin_permission_hint_goto_app_setting), getString(R.string.aladin_permission_hint_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到本应用的系统设置页
                        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // NEW_TASK launches settings in its own task, apart from the game's task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(i);
                            }
                        });
                    }
                }, null);
            }
        });
    }

    /**
     * isGranted is true when every requested permission is held; deniedPermissions is null when
     * nothing had to be requested, otherwise the denied subset from the system result.
     */
    public interface IRequestPermissionsCallback {
        void onRequestPermissionResult(boolean isGranted, List<String> deniedPermissions);
    }

    private static final int REQUEST_PERMISSION_REQUEST_ID = 54221379;
    /**
     * Static, so there is one pending callback for all instances, and it is not cleared after it
     * fires.
     */
    private static IRequestPermissionsCallback curReqPermissionCallback = null;

    /**
     * Same filter as requestPermissionWithExplaination but goes straight to the system prompt,
     * with no custom dialog.
     */
    public void requestPermission(String[] permissions, IRequestPermissionsCallback callback) {
        List<String> needRequestPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }
        if (needRequestPermissions.isEmpty()) {
            if (callback != null) {
                callback.onRequestPermissionResult(true, null);
            }
            return;
        }
        curReqPermissionCallback = callback;
        //传入申请敏感权限的Activity和需要申请的权限
        ActivityCompat.requestPermissions(this, needRequestPermissions.toArray(new String[needRequestPermissions.size()]),
                REQUEST_PERMISSION_REQUEST_ID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode + Arrays.toString(permissions) + Arrays.toString(grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes pass through untouched; only results for
        // REQUEST_PERMISSION_REQUEST_ID reach the stored callback.
        if (REQUEST_PERMISSION_REQUEST_ID == requestCode) {

            List<String> deniedPermissions = new ArrayList<>();

            // permissions and grantResults are parallel arrays. Example: [CAMERA,
            // READ_PHONE_STATE] with [GRANTED, DENIED] gives the denied list [READ_PHONE_STATE]
            // and isGranted false.
            for (int pIndex = 0; pIndex < permissions.length; pIndex++) {
                String permission = permissions[pIndex];
                if (grantResults[pIndex] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            if (curReqPermissionCallback != null) {
                // isGranted is true only when the result is not empty and no permission in it was denied.
                curReqPermissionCallback.onRequestPermissionResult(grantResults.length > 0 && deniedPermissions.isEmpty(), deniedPermissions);
            }
        }
    }

    /**
     * duration is in milliseconds; devices without a vibrator are silently skipped.
     */
    public void vibrate(int duration) {
        //检测设备是否有振动器
        if (mVibrator.hasVibrator()) {
            mVibrator.vibrate(duration);
        }
    }

    private Vibrator mVibrator;

    /**
     * Returns "" when the package lookup throws, so callers get a string rather than an exception.
     */
    public String GetVersionName() {
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * A button is shown only when its text is non-null and not blank. Cancelability: with a no
     * button, or with only a yes button, back and outside taps do nothing; with neither button,
     * the dialog can be dismissed that way.
     */
    public void showCustomDialog(final String text, final String yesTxt, final String noTxt, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getLayoutInflater();
                View dailogView = inflater.inflate(R.layout.aladin_diallog, null);
                boolean hasYesBtn = false;
                final Dialog dialog = new Dialog(BaseEntryActivity.this, R.style.dialog);

                dialog.setContentView(dailogView);
                // Full width and content height after setContentView, so the themed dialog spans
                // the screen horizontally.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView textView = (TextView) dailogView.findViewById(R.id.text);
                textView.setText(text);

                // One hard-coded package name gets left-bottom text alignment; every other app
                // keeps the layout's default.
                if (BaseEntryActivity.this.getApplicationContext().getPackageName().equals("com.skylinematrix.ggplay.piggy.gp")) {
                    textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                }
                Button button1 = (Button) dailogView.findViewById(R.id.btn_1);
                if (yesTxt != null && yesTxt.trim().length() > 0) {
                    hasYesBtn = true;

                    button1.setText(yesTxt);
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (yesListener != null) {
                                // The listener gets a null dialog and 0 for which, so listeners
                                // must not use those arguments; it runs before dismiss.
                                yesListener.onClick(null, 0);
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    button1.setVisibility(View.GONE);
                }

                Button button2 = (Button) dailogView.findViewById(R.id.btn_2);
                if (noTxt != null && noTxt.trim().length() > 0) {
                    button2.setText(noTxt);
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (noListener != null) {
                                noListener.onClick(null, 0);
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    button2.setVisibility(View.GONE);
                    if (!hasYesBtn) {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                    } else {
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                    }
                }
                dialog.show();
            }
        };
        // Views must be built on the main thread, so the runnable runs inline there and is posted
        // from any other thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Turns the map into a JSON object and sends its string form to Unity. A null or empty map
     * sends "{}"; for example isGranted=true becomes {"isGranted":true}. putOpt skips null keys or
     * values, and an entry JSONObject rejects is logged and left out.
     */
    public void dispatchEvent(String reciever, String methodName, Map<String, Object> data) {
        Log.d(TAG, "dispatchEvent");
        JSONObject json = new JSONObject();
        if (data != null && !data.isEmpty()) {
            for (Map.Entry<String, Object> entry :
                    data.entrySet()) {
                try {
                    json.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }
        Log.d(TAG, "json tostring(): " + json.toString());
        UnityPlayer.UnitySendMessage(reciever == null ? UNITY_OBJECT_NAME : reciever, methodName, json.toString());
    }

    /**
     * Sends the JSON as given; a null json sends an empty string, and a null methodName sends
     * nothing after the log.
     */
    public void sendMessage(String reciever, String methodName, JSONObject json) {
        Log.d(TAG, "json tostring(): " + json);
        if (methodName != null) {
            UnityPlayer.UnitySendMessage(reciever == null ? UNITY_OBJECT_NAME : reciever, methodName, json == null ? "" : json.toString());
        }
    }

    @Override
    public void downloadApk(String url) {
        // Hands the URL and this app's package name to UpdateApp and starts it with execute.
        new UpdateApp(this, getPackageName()).execute(url);
    }

    /**
     * Scans the full installed-package list and compares names one by one, unlike isAppInstalled's
     * single lookup; a null list gives false.
     */
    public boolean hasInstalled(String packageName) {
        List<PackageInfo> pckmanager = currentActivity.getPackageManager().getInstalledPackages(0);
        if (null == pckmanager)
            return false;
        for (int i = 0; i < pckmanager.size(); ++i) {
            PackageInfo pckInfo = pckmanager.get(i);
            if (pckInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * Sends the display-cutout safe insets in pixels to the Unity method methodname on the
     * "Native" object, for example {"left":0,"right":0,"top":96,"bottom":0}. Below API 28 or
     * without a decor view, all four values are 0.
     */
    public void getSafeInset(final String methodname) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = currentActivity.getWindow().getDecorView();
                final JSONObject insetData = new JSONObject();
                if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Posting to the view defers the read until after a layout pass, when
                    // getRootWindowInsets has attached values rather than null.
                    view.post(new Runnable() {
                        public void run() {
                            int top = 0;
                            int bottom = 0;
                            int left = 0;
                            int right = 0;
                            WindowInsets insets = view.getRootWindowInsets();
                            // With no insets or no cutout, the zero defaults are sent, so Unity
                            // gets a reply either way.
                            if (insets != null) {
                                DisplayCutout cutout = insets.getDisplayCutout();
                                if (cutout != null) {
                                    top = cutout.getSafeInsetTop();
                                    left = cutout.getSafeInsetLeft();
                                    right = cutout.getSafeInsetRight();
                                    bottom = cutout.getSafeInsetBottom();
                                }
                            }
                            try {
                                insetData.put("left", left);
                                insetData.put("right", right);
                                insetData.put("top", top);
                                insetData.put("bottom", bottom);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            currentActivity.sendMessage(null, methodname, insetData);
                        }
                    });
                } else {
                    try {
                        insetData.put("left", 0);
                        insetData.put("right", 0);
                        insetData.put("top", 0);
                        insetData.put("bottom", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    currentActivity.sendMessage(null, methodname, insetData);
                }
            }
        });
    }

    /**
     * From API 28, lets the window draw into the cutout on the short screen edges; getSafeInset
     * then tells Unity how much of that area to keep clear.
     */
    public void requireFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = currentActivity.getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    currentActivity.getWindow().setAttributes(lp);
                }
            });
        }
    }

    /**
     * Both arguments must be non-null and non-empty, or the call only logs. It opens the SMS app
     * on an smsto: URI with the body filled in, and the user still sends the message there.
     */
    public void SendSMS(String phonenum, String content) {
        if (phonenum != null && content != null) {
            if (!phonenum.isEmpty() && !content.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse("smsto:" + phonenum);
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", content);
                        startActivity(it);
                    }
                });
            } else {
                Log.d("BaseEntryActivity", "phonenum is empty || content is empty");
            }
        } else {
            Log.d("BaseEntryActivity", "phonenum is null || content is null");
        }
    }

    public String GetLocalStorage(String key){
        // Reads the stored value for key through the SqliteHelper singleton, using the static
        // currentActivity as the context.
        SqliteHelper dbhelp = SqliteHelper.getInstance();
        String content = dbhelp.getContent(currentActivity,key);
        Log.i("localstorage",content);
        return content;
    }

    /**
     * Default tag read once in onCreate; a subclass can override it to change every log tag of the
     * instance.
     */
    public String getLogTag() {
        return "[PiggyBoom]";
    }

    public abstract String getMessagerId();

    public Handler getBackgroundThreadHandler() {
        return bgThreadHandler;
    }

    /**
     * Base value is empty; a subclass can override it to supply real auth data.
     */
    public String getAuthInfoString() {
        return "";
    }

    /**
     * Base version only records the callback name; game and any login work are left to an
     * override.
     */
    public void login(String callBackMethod, String game) {
        LoginCallBackMethod = callBackMethod;
    }

    /**
     * Records where the payment result should go; paranJson is ignored here.
     */
    public void pay(String callBackMethod, String paranJson) {
        PayCallBackMethod = callBackMethod;
    }

    public void logout() {

    }

    /**
     * Records the Unity method that should receive the verified-info result.
     */
    public void getVerifiedInfo(String callBackMethod) {
        VerifiedInfoCallBack = callBackMethod;
    }

}
