// Stand-in: the PayPal pay channel, whose code is not in these files. MainSDK.init only initialises it.
package com.u8.sdk;

public class PayPalSDK {

    private static PayPalSDK instance;

    public static PayPalSDK getInstance() {
        if (instance == null) {
            instance = new PayPalSDK();
        }
        return instance;
    }

    public void initSDK(SDKParams params) {
    }
}
