// Stand-in: the APK pay pay channel, whose code is not in these files. MainSDK.init only initialises it.
package com.u8.sdk;

public class APKPaySDK {

    private static APKPaySDK instance;

    public static APKPaySDK getInstance() {
        if (instance == null) {
            instance = new APKPaySDK();
        }
        return instance;
    }

    public void init(SDKParams params) {
    }
}
