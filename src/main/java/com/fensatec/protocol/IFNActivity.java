package com.fensatec.protocol;

import android.app.Activity;

/**
 * Supplies the activity that SDK UI flows should run on.
 */
public interface IFNActivity {
    Activity getActivity();
}
