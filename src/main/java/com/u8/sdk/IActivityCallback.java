package com.u8.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The game's Activity events, which the game forwards to U8SDK.
 */
public interface IActivityCallback {

    /**
     * U8SDK hands each event to every registered callback, in the order they were added.
     */
    void onStart();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onDestroy();
}
