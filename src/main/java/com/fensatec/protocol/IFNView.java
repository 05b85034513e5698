package com.fensatec.protocol;

/**
 * Login view; T is the login result callback type.
 */
public interface IFNView<T> {
    void ShowView(T callback);

    void HideView();

    void setLoginCallback(T callback);

    void startSwitchFragment();

    void startLoginFragment();

    void startBindFragment(boolean isBeforeLogin);
}
