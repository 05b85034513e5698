package com.fensatec.callback;

/**
 * Answer of FNSdk.onPermission.
 */
public interface PermissionCheckCallBack {
    /**
     * Every requested permission is granted.
     */
    void onPassPermission();

    /**
     * The permission request ended without every permission granted.
     */
    void onAgreePermission();
}
