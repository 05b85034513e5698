package com.fensatec.protocol;

import android.content.Intent;

/**
 * Receives activity results forwarded by FNActivityResultManager.
 */
public interface IFNActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
