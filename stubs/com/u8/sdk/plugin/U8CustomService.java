// Stand-in: the customer-service plugin, which is not in these files. show() only logs.
package com.u8.sdk.plugin;

import android.util.Log;

public class U8CustomService {

    private static U8CustomService instance;

    public static U8CustomService getInstance() {
        if (instance == null) {
            instance = new U8CustomService();
        }
        return instance;
    }

    public void show() {
        Log.i("U8CustomService", "customer service asked for");
    }
}
