/*
 * Stores an access token, an id, a user name and a password for a Google sign-in, with plain
 * getters and setters and no validation. The constructor sets everything except expires.
 */
package com.fensatec.liboversea;

public class FNGoogleAccessToken {
    /**
     * 访问令牌的字符串形式
     */
    private String accessToken;

    /**
     * Not set by the constructor, so getExpires returns null until setExpires is called.
     */
    private Long expires;


    private String Id;

    private String UserName;

    /**
     * Held as a plain string and returned unchanged by getPassword.
     */
    private String Password;

    public FNGoogleAccessToken(String accessToken, String Id, String UserName, String Password) {
        this.accessToken = accessToken;
        this.Id = Id;
        this.UserName = UserName;
        this.Password = Password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpires() {
        return expires;
    }

    public String getId() {
        return Id;
    }

    public String getPassword() {
        return Password;
    }

    public String getUserName() {
        return UserName;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }
}
