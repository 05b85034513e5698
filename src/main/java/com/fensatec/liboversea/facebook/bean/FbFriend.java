/*
 * Holds a Facebook friend's open ID and user ID in a mutable bean whose login type is fixed at 6,
 * the same value the account list adapter shows with the Facebook icon.
 */
package com.fensatec.liboversea.facebook.bean;

public class FbFriend {
    private String openId;
    private String uid;
    private final int loginType = 6;

    public FbFriend() {
    }

    @Override
    public String toString() {
        return "FbFriend{" +
                "openId='" + openId + '\'' +
                ", uid='" + uid + '\'' +
                ", loginType=" + loginType +
                '}';
    }

    public String getOpenId() {
        return openId;
    }

    public String getUid() {
        return uid;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
