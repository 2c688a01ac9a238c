/*
 * Checks two things: that U8SDK's init, run from GameExample's activity, loads the config and
 * reports success, and that an activity result forwarded by that activity reaches each registered
 * callback.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class U8SDKTest {

    @Test
    public void initLoadsParamsAndStartsPayment() {
        GameExample.GameListener listener = GameExample.startGame();

        // The config's order URL points at GameServer, which the other tests rely on.
        assertEquals(GameServer.URL + "/pay/getOrderID", U8SDK.getInstance().getSDKParams().getString("getOrderIdUrl"));
        assertEquals(1, U8SDK.getInstance().getCurrChannel());
        assertTrue(listener.reports.toString(), listener.has("onResult 1 init success"));
    }

    @Test
    public void forwardedActivityResultReachesEveryCallback() {
        GameExample.startGame();
        final List<String> heard = new ArrayList<String>();
        for (final String name : new String[]{"first", "second"}) {
            // Each call is expected to add a callback rather than replace the last one, so both
            // hear the result in the order they were registered.
            U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    heard.add(name + " " + requestCode + " " + resultCode);
                }
            });
        }
        Activity game = U8SDK.getInstance().getContext();
        Intent request = new Intent("pick");
        game.startActivityForResult(request, 7);

        shadowOf(game).receiveResult(request, Activity.RESULT_OK, null);

        // A result code of -1 is RESULT_OK.
        assertEquals("[first 7 -1, second 7 -1]", heard.toString());
    }
}
