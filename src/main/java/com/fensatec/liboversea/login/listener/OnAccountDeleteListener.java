/*
 * Callback used to remove the list entry at a given position.
 */
package com.fensatec.liboversea.login.listener;

public interface OnAccountDeleteListener {
    void onItemDelete(int position);
}
