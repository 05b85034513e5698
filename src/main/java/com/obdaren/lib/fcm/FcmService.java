/*
 * Fetches the Firebase instance ID token asynchronously and reports the outcome to the current
 * BaseEntryActivity as a GCM_REGISTER_RESULT event. It also reads or clears the "parameters"
 * string extra on that activity's intent. The static methods look up the activity through
 * BaseEntryActivity.getContext at the moment they run, so they depend on it returning the live
 * activity.
 */
package com.obdaren.lib.fcm;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obdaren.nativeutil.BaseEntryActivity;
import com.obdaren.nativeutil.ILifecycleObserver;
import com.obdaren.nativeutil.LifecycleObserverAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

public class FcmService  extends LifecycleObserverAdapter implements ILifecycleObserver {
    private static final String TAG = "FcmService";

    private static FcmService instance;

    static String lastClickedParameters;
    private String regId = null;

    private FcmService(){

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from both creating one.
     */
    public static FcmService getInstance() {
        if (instance == null) {
            synchronized (FcmService.class) {
                if (instance == null) {
                    instance = new FcmService();
                }
            }
        }
        return instance;
    }


    public static void register() { 
        Log.d(TAG, "firebase register");
        // register returns at once; the result arrives later, only through this listener.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // A failed fetch logs and dispatches a GCM_REGISTER_RESULT event with succ
                    // false.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        BaseEntryActivity failActivity = (BaseEntryActivity) BaseEntryActivity.getContext();
                        if (failActivity != null) {
                            Map<String, Object> failMap = new HashMap<String, Object>();
                            failMap.put("succ", false);
                            failActivity.dispatchEvent("GCM_REGISTER_RESULT", failMap);
                        }
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();

                    Log.d(TAG, "firebase token " + token);

                    // The activity is looked up when the callback fires, not when register was
                    // called, so the event goes to whichever activity is current then; with none,
                    // the result is dropped.
                    BaseEntryActivity activity = (BaseEntryActivity) BaseEntryActivity.getContext();
                    if (activity != null) {
                    	Map<String, Object> map = new HashMap<String, Object>();
                    	map.put("succ", true);
                    	map.put("reg_id", token);
                    	activity.dispatchEvent("GCM_REGISTER_RESULT", map);
                    }

                }
            });
    }

    /**
     * Returns an empty string when there is no intent or the extra is null or only whitespace; for
     * example "  " trims to length 0 and gives "".
     */
    public static String getLastClickedNotification() {
        BaseEntryActivity activity = (BaseEntryActivity) BaseEntryActivity.getContext();
        Intent intent = activity.getIntent();

        if (intent != null) {
            String parameters = intent.getStringExtra("parameters");
            if (parameters != null && parameters.trim().length() > 0) {
                return parameters;
            }
        }

        return "";
    }

    /**
     * Once the extra is removed, getLastClickedNotification returns "" for this same intent.
     */
    public static void clearLastClickedNotification() {
        BaseEntryActivity activity = (BaseEntryActivity) BaseEntryActivity.getContext();
        Intent intent = activity.getIntent();

        if (intent != null) {
            intent.removeExtra("parameters");
        }
    }


}
