package com.fensatec.share;

import android.app.Activity;

/**
 * Share implementation registered through FNShareManager.registerShareController.
 */
public interface IFNShareController {
    void share(Activity activity, ShareParams shareParams);
}
