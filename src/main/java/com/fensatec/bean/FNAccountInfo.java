/*
 * Serializable holder for an account name, its login type and the login time as text.
 */
package com.fensatec.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class FNAccountInfo implements Serializable {
    private String account;
    private int loginType;
    private String loginTime;

    public FNAccountInfo() {

    }

    public FNAccountInfo(String account, int loginType, String loginTime) {
        this.account = account;
        this.loginType = loginType;
        this.loginTime = loginTime;
    }

    /**
     * Returns an empty string when account is null or empty, so this getter never gives null; the
     * other getters return their fields as stored.
     */
    public String getAccount() {
        return TextUtils.isEmpty(account) ? "" : account;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
