/*
 * A central singleton that keeps the game's Activity, the settings read from the assets config
 * file and the current login token. init must run first: it stores the Activity, loads the
 * settings and passes them to MainSDK, and getAppID and getCurrChannel read those settings.
 * Activity events that the game forwards go to every registered IActivityCallback, and results go
 * to every IU8SDKListener, both in registration order.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.u8.sdk.log.Log;
import com.u8.sdk.verify.UToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's core: the game calls init with its Activity, forwards that Activity's events and
 * hears what the SDK reports through its IU8SDKListener.
 */
public class U8SDK {

    private static final String CONFIG_FILE = "developer_config.properties";

    private static U8SDK instance;

    private Activity context;
    private SDKParams sdkParams;
    private UToken tokenData;

    /**
     * Copy-on-write lists let a callback be registered during a dispatch loop without a
     * ConcurrentModificationException; a loop already running keeps seeing the old list.
     */
    private final List<IActivityCallback> activityCallbacks = new CopyOnWriteArrayList<IActivityCallback>();
    private final List<IU8SDKListener> listeners = new CopyOnWriteArrayList<IU8SDKListener>();

    private U8SDK() {
    }

    public static U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    public void init(Activity context) {
        this.context = context;
        this.sdkParams = loadSDKParams(context);
        // Called after sdkParams is assigned, so code reached from here can already read
        // getSDKParams.
        MainSDK.getInstance().init(sdkParams);
    }

    private static SDKParams loadSDKParams(Activity context) {
        Properties configs = new Properties();
        try {
            Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE), "UTF-8");
            configs.load(reader);
            reader.close();
        } catch (IOException e) {
            // A missing or unreadable file is only logged, and the settings then hold no keys:
            // getString returns null and getInt returns 0.
            Log.e("U8SDK", "load " + CONFIG_FILE + " failed: " + e.getMessage());
        }
        return new SDKParams(configs);
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public int getAppID() {
        // Throws NullPointerException if init has not run, because sdkParams is still null.
        return sdkParams.getInt("appID");
    }

    public int getCurrChannel() {
        return sdkParams.getInt("channelID");
    }

    public UToken getUToken() {
        return tokenData;
    }

    public void setActivityCallback(IActivityCallback callback) {
        // Adding the same callback twice makes it run twice for each event, and nothing here
        // removes it.
        activityCallbacks.add(callback);
    }

    public void setSDKListener(IU8SDKListener listener) {
        listeners.add(listener);
    }

    public void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; otherwise it
        // is queued to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void onResult(int code, String msg) {
        for (IU8SDKListener listener : listeners) {
            listener.onResult(code, msg);
        }
    }

    public void onPayResult(PayResult result) {
        for (IU8SDKListener listener : listeners) {
            listener.onPayResult(result);
        }
    }

    /**
     * Where a finished login lands.
     */
    public void onAuthResult(UToken token) {
        // The token is stored before the listeners run, so a listener that calls getUToken sees
        // the new token; onLogout clears it in the same order.
        this.tokenData = token;
        for (IU8SDKListener listener : listeners) {
            listener.onAuthResult(token);
        }
    }

    public void onLogout() {
        this.tokenData = null;
        for (IU8SDKListener listener : listeners) {
            listener.onLogout();
        }
    }

    public void onStart() {
        for (IActivityCallback callback : activityCallbacks) {
            callback.onStart();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityCallback callback : activityCallbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (IActivityCallback callback : activityCallbacks) {
            callback.onConfigurationChanged(newConfig);
        }
    }

    public void onDestroy() {
        for (IActivityCallback callback : activityCallbacks) {
            callback.onDestroy();
        }
    }
}
