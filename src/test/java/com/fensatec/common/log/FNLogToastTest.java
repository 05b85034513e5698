package com.fensatec.common.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The resource pipeline: aapt's R for the SDK packages and the ids pinned to the checked-in R files resolve at run time. */
@RunWith(RobolectricTestRunner.class)
public class FNLogToastTest {

    @Test
    public void toastShowsTheStringOfTheSdksOwnR() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        FNLog.toast(activity, com.fensatec.cpsdk.R.string.fn_sdk_toast_login_failed, false, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertEquals("OK", activity.getString(com.obdaren.nativeutil.R.string.aladin_permission_hint_ok));
    }
}
