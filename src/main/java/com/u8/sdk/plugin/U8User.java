/*
 * A lazily created singleton through which the game logs out; that clears U8SDK's stored token and
 * tells each listener.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.U8SDK;

public class U8User {

    private static U8User instance;

    private U8User() {
    }

    public static U8User getInstance() {
        if (instance == null) {
            instance = new U8User();
        }
        return instance;
    }

    /**
     * Signs the user out of the SDK.
     */
    public void logout() {
        U8SDK.getInstance().onLogout();
    }
}
