// Stand-in: the MyCard pay channel, whose code is not in these files. MainSDK.init only initialises it.
package com.u8.sdk;

public class MyCardSDK_U8 {

    private static MyCardSDK_U8 instance;

    public static MyCardSDK_U8 getInstance() {
        if (instance == null) {
            instance = new MyCardSDK_U8();
        }
        return instance;
    }

    public void init() {
    }
}
