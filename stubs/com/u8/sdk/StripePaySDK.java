// Stand-in: the Stripe pay channel, whose code is not in these files. MainSDK.init only initialises it.
package com.u8.sdk;

public class StripePaySDK {

    private static StripePaySDK instance;

    public static StripePaySDK getInstance() {
        if (instance == null) {
            instance = new StripePaySDK();
        }
        return instance;
    }

    public void init(SDKParams params) {
    }
}
