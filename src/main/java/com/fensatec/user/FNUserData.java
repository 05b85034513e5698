/*
 * Holds the logged-in account's identifiers and flags. Setters keep values in range by ignoring
 * empty strings and a non-positive fsid and by clamping negative types to zero, so once an id is
 * set it cannot be cleared through its setter.
 */
package com.fensatec.user;

import android.text.TextUtils;

public class FNUserData {
    public String fnUid = "";
    public long registerTime = 0L;
    public boolean isNewUser = false;

    /**
     * 1:QQ
     * 9:微信
     * 8:游客
     * 4:Facebook
     * 10:Google
     * 2:Guest及其他手机号登录
     * 6:Apple
     * 11:Line
     */
    private int loginType = 8;

    private int releaseType = 0;

    /**
     * 此adjust_id 应该和adjust.com后台查询到的id一致
     */
    private String adjustId = "";
    /**
     * anon_id
     */
    private String anonId = "";
    /**
     * faid
     */
    private String faid = "";
    /**
     * 首次安装上报的fsid
     */
    private long fsid = 0L;

    /**
     * @param loginType 1:QQ
     *                  9:微信
     *                  8:游客
     *                  4:Facebook
     *                  10:Google
     *                  2:Guest及其他手机号登录
     *                  6:Apple
     *                  11:Line
     */
    public void setLoginType(int loginType) {
        // Negative types become 0, so -3 is stored as 0; other values, including ones not listed
        // above, are kept as given.
        this.loginType = Math.max(loginType, 0);
    }

    /**
     * @param adjustId 此adjust_id 应该和adjust.com后台查询到的id一致
     */
    public void setAdjustId(String adjustId) {
        // Null or empty input leaves the current id unchanged.
        if (TextUtils.isEmpty(adjustId)) {
            return;
        }
        this.adjustId = adjustId;
    }

    /**
     * @param anonId anon_id，为空时不覆盖
     */
    public void setAnonId(String anonId) {
        if (TextUtils.isEmpty(anonId)) {
            return;
        }
        this.anonId = anonId;
    }

    /**
     * @param faid faid，为空时不覆盖
     */
    public void setFaid(String faid) {
        if (TextUtils.isEmpty(faid)) {
            return;
        }
        this.faid = faid;
    }

    /**
     * @param releaseType 游戏打包服类型
     */
    public void setReleaseType(int releaseType) {
        // Same clamp as setLoginType: negatives are stored as 0.
        this.releaseType = Math.max(releaseType, 0);
    }

    public String getAdjustId() {
        return adjustId;
    }

    public String getAnonId() {
        return anonId;
    }

    public String getFaid() {
        return faid;
    }

    public long getFsid() {
        return fsid;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getReleaseType() {
        return releaseType;
    }

    /**
     * @param fsid 首次安装上报的fsid
     */
    public void setFsid(long fsid) {
        // Zero and negative ids are ignored, so fsid stays at its default 0 until a positive value
        // is set.
        if (fsid <= 0) {
            return;
        }
        this.fsid = fsid;
    }
}
