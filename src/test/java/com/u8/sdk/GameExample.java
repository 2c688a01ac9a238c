package com.u8.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.u8.sdk.verify.UToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, as the example of how a game starts the SDK: its Activity calls U8SDK's init
 * with itself and forwards its events, and a listener prints what the SDK reports. Robolectric
 * stands for Android. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * The game's Activity: it passes itself to U8SDK's init in onCreate and forwards each
     * lifecycle event to the SDK after the framework's own handling.
     */
    public static class GameActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            U8SDK.getInstance().init(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            U8SDK.getInstance().onStart();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            U8SDK.getInstance().onConfigurationChanged(newConfig);
        }

        @Override
        protected void onDestroy() {
            // The one event forwarded before super, so the SDK handles the destroy while the
            // Activity is not yet destroyed.
            U8SDK.getInstance().onDestroy();
            super.onDestroy();
        }
    }

    /** Prints what the SDK reports, and keeps each line. */
    public static class GameListener implements IU8SDKListener {

        /**
         * Copy-on-write, so find can loop over the reports while another thread adds one without a
         * ConcurrentModificationException.
         */
        public final List<String> reports = new CopyOnWriteArrayList<String>();

        private void report(String line) {
            System.out.println("U8SDK reports " + line);
            reports.add(line);
        }

        /** The first line reported that starts so, or null. */
        public String find(String start) {
            for (String line : reports) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            return null;
        }

        public boolean has(String start) {
            return find(start) != null;
        }

        @Override
        public void onResult(int code, String msg) {
            report("onResult " + code + " " + msg);
        }

        @Override
        public void onPayResult(PayResult result) {
            // Tests match on the start "onPayResult <productID> ", for example "onPayResult gem50
            // {...}", with the extension after it.
            report("onPayResult " + result.getProductID() + " " + result.getExtension());
        }

        @Override
        public void onAuthResult(UToken token) {
            report("onAuthResult " + token.getUserID());
        }

        @Override
        public void onLogout() {
            report("onLogout");
        }
    }

    /** Starts the game: its listener first, then its Activity. */
    public static GameListener startGame() {
        // The listener is set before the Activity is built, so what init reports, such as
        // "onResult 1 init success", reaches it.
        GameListener listener = new GameListener();
        U8SDK.getInstance().setSDKListener(listener);
        Robolectric.buildActivity(GameActivity.class).setup();
        // Runs whatever the start posted to the main thread before the listener is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Test
    public void start() {
        GameListener listener = startGame();
        System.out.println("The game runs in " + U8SDK.getInstance().getContext() + "; SDK reports: " + listener.reports);
    }
}
