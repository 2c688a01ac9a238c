/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package proj.unions.general;

import android.util.Log;

public class L {

    private static final String TAG = "proj.unions";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
