/*
 * Holds a Facebook access token string, its user id and an expiry time. isNotExpired compares the
 * expiry with the current epoch time in milliseconds, so the stored value must use the same unit.
 */
package com.fensatec.liboversea;

import java.util.Date;

public class FNFbAccessToken {

    /**
     * 访问令牌的字符串形式
     */
    private String accessToken;

    /**
     * 标志使用此令牌的用户ID的字符串
     */
    private String UserID;

    /**
     * 访问令牌到期时间
     */
    private Long expires;

    public FNFbAccessToken(String accessToken, String UserID, Long expires) {
        this.accessToken = accessToken;
        this.UserID = UserID;
        this.expires = expires;
    }

    /**
     * 判断Token是否过期
     */
    public boolean isNotExpired() {
    	// Example: with expires 2000 and a current time of 1999 the token is still valid; at 2000
    	// or later it counts as expired.
    	return new Date().getTime() < expires;
    }

    @Override
    public String toString() {
        return "FNFbAccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", UserID='" + UserID + '\'' +
                ", expires=" + expires +
                '}';
    }

    public String getAccessToken() {
        return accessToken;
    }
 
    public Long getExpires() {
        return expires;
    }

    public String getUserID() {
        return UserID;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

}
