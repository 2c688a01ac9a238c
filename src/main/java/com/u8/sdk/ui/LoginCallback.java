package com.u8.sdk.ui;

/**
 * How a sign-in answers.
 */
public interface LoginCallback {

    void success(UserResult result);

    /**
     * The reason for the failure is the LoginError's message.
     */
    void failed(LoginError error);
}
