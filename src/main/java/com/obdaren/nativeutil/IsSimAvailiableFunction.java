/*
 * Reports whether the SIM is ready for use by reading the telephony SIM state.
 */
package com.obdaren.nativeutil;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IsSimAvailiableFunction {
    /**
     * Only SIM_STATE_READY yields true; absent, network-locked, PIN or PUK required and every
     * other state yield false, as does any exception while reading the state, which is logged at
     * debug level.
     */
    public static boolean apply(){
        boolean isAvailiable = false;
        try{
            TelephonyManager telMag = (TelephonyManager) BaseEntryActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telMag.getSimState();

            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    break;
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    break;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    break;
                case TelephonyManager.SIM_STATE_READY:
                    isAvailiable = true;
                    break;
                default:
                    break;
            }

        }catch(Exception ex){
            Log.d("IsSimAvailiableFunction", ex.getMessage(), ex);
            isAvailiable = false;
        }

        return isAvailiable;
    }
}
