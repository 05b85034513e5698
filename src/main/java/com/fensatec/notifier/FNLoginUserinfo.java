/*
 * Plain mutable holder of the logged-in user; all fields are public and may be changed after
 * construction.
 */
package com.fensatec.notifier;

/**
 * Logged-in user handed to the game on login success.
 */
public class FNLoginUserinfo {
    public String uid;
    public String nick;
    public String avatar;
    public String token;
    public String deviceId;
    public int loginType;
    /**
     * Not set by the constructor: openId stays null and isBind false until assigned directly.
     */
    public String openId;
    public boolean isBind;

    public FNLoginUserinfo(String uid, String nick, String avatar, String token, String deviceId, int loginType) {
        this.uid = uid;
        this.nick = nick;
        this.avatar = avatar;
        this.token = token;
        this.deviceId = deviceId;
        this.loginType = loginType;
    }

    /**
     * Besides the token, the avatar is also left out of this text.
     */
    @Override
    public String toString() {
        // The token is left out of logs.
        return "FNLoginUserinfo{" +
                "uid='" + uid + '\'' +
                ", nick='" + nick + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", loginType=" + loginType +
                ", openId='" + openId + '\'' +
                ", isBind=" + isBind +
                '}';
    }
}
