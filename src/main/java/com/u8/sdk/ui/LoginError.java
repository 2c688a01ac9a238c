package com.u8.sdk.ui;

/**
 * Why a sign-in failed.
 */
public class LoginError extends Exception {

    /**
     * The message is the reason, read back through getMessage.
     */
    public LoginError(String message) {
        super(message);
    }
}
