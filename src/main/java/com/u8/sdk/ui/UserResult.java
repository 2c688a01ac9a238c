/*
 * The immutable result of one sign-in: the login type, the account's open id and name, and its
 * access token, all set once by the constructor.
 */
package com.u8.sdk.ui;

/**
 * The account that a sign-in gives.
 */
public class UserResult {

    private final int loginType;
    private final String openID;
    private final String openName;
    private final String access_token;

    /**
     * No argument is checked, so any string may be null.
     */
    public UserResult(int loginType, String openID, String openName, String access_token) {
        this.loginType = loginType;
        this.openID = openID;
        this.openName = openName;
        this.access_token = access_token;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getOpenID() {
        return openID;
    }

    public String getOpenName() {
        return openName;
    }

    public String getAccess_token() {
        return access_token;
    }
}
