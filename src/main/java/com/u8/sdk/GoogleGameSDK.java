package com.u8.sdk;

import com.facebook.CallbackManager;

/**
 * What the account binding needs of the sign-in part: the bind address and the Facebook
 * callback manager.
 */
public class GoogleGameSDK {

    private static GoogleGameSDK instance;

    public CallbackManager callbackManager = new CallbackManager();

    private GoogleGameSDK() {
    }

    /**
     * Created lazily without a lock; every caller shares this one instance and its
     * CallbackManager.
     */
    public static GoogleGameSDK getInstance() {
        if (instance == null) {
            instance = new GoogleGameSDK();
        }
        return instance;
    }

    public String getBindUrl() {
        // U8SDK.init must run first, since getSDKParams is null before it. Gives null when bindUrl
        // is not set.
        return U8SDK.getInstance().getSDKParams().getString("bindUrl");
    }
}
