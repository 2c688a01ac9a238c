package com.u8.sdk.verify;

/**
 * The user that a finished login hands the SDK.
 */
public class UToken {

    /**
     * Fixed once built. On logout U8SDK drops the whole token instead of changing it.
     */
    private final int userID;
    private final String token;

    public UToken(int userID, String token) {
        this.userID = userID;
        this.token = token;
    }

    public int getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }
}
