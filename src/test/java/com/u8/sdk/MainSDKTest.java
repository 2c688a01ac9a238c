/*
 * Drives MainSDK.pay against GameServer and checks the pay-way dialog that it shows. Each test
 * starts the server and the game and logs in as user 7. It then pays in one of two ways: with
 * order-id type 3 it passes product JSON as the product id, and with the file's own type it passes
 * a plain id and gets the JSON back from /pay/getOrderID. Tests then read the dialog's buttons by
 * id, click them, and wait on listener reports, started activities, server requests or logs.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.mol.payment.MOLPayment;
import com.u8.sdk.verify.UToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainSDKTest {

    private GameExample.GameListener listener;

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        listener = GameExample.startGame();
        // User 7 is the userID the order request is expected to carry.
        U8SDK.getInstance().onAuthResult(new UToken(7, "tok"));
        Thread.sleep(2100); // pay takes one call in two seconds
    }

    /**
     * Shared with PayChannelsTest. Price 5 goes out as money "500" in the order request; roleLevel
     * decides which ways a product with a level shows.
     */
    static PayParams params(String productId, int roleLevel) {
        PayParams params = new PayParams();
        params.setProductId(productId);
        params.setProductName("Gems");
        params.setProductDesc("50 gems");
        params.setPrice(5);
        params.setRoleId("r1");
        params.setRoleName("Kim");
        params.setRoleLevel(roleLevel);
        params.setServerId("s1");
        params.setServerName("One");
        return params;
    }

    /**
     * Reloads the game's properties from assets, overrides only getOrderIdType and re-inits
     * MainSDK, so every other setting stays as the file has it.
     */
    private static void useOrderIdType(int type) throws Exception {
        Properties configs = new Properties();
        configs.load(U8SDK.getInstance().getContext().getAssets().open("developer_config.properties"));
        configs.setProperty("getOrderIdType", "" + type);
        MainSDK.getInstance().init(new SDKParams(configs));
    }

    /** The pay ways that the dialog shows, by their buttons' ids. */
    private static List<Integer> ways(Dialog dialog) {
        // The content view's first child holds one button per way, in order, and each button's id
        // is its way number, which the findViewById(3) clicks rely on.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        List<Integer> ways = new ArrayList<Integer>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            ways.add(buttons.getChildAt(i).getId());
        }
        return ways;
    }

    @Test
    public void productJsonGivesItsWaysFromItsLevelOn() throws Exception {
        useOrderIdType(3);
        String product = "{\"productId\":\"gem50\",\"level\":10,\"show\":true,\"payWay\":\"3&8&2\"}";

        MainSDK.getInstance().pay(params(product, 10));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With payWay "3&8&2" and product level 10, a role at level 10 is expected to see ways 3
        // and 8.
        assertEquals("[3, 8]", ways(ShadowDialog.getLatestDialog()).toString());

        // Keeps the same two-second spacing as the setup before the second pay.
        Thread.sleep(2100);
        MainSDK.getInstance().pay(params(product, 9));
        // At role level 9, below the product's level, only way 1 is expected.
        assertEquals("[1]", ways(ShadowDialog.getLatestDialog()).toString());
    }

    @Test
    public void eachWayPaysThroughItsSdk() throws Exception {
        useOrderIdType(3);
        MainSDK.getInstance().pay(params("{\"productId\":\"gem50\",\"show\":true,\"payWay\":\"1&3&8\"}", 1));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Way 1 is expected to start an activity for result with request code 2048 and to dismiss
        // the dialog; the later clicks still reach the dismissed dialog's buttons.
        dialog.findViewById(1).performClick();
        GameServer.waitFor(() -> shadowOf(U8SDK.getInstance().getContext()).peekNextStartedActivityForResult() != null);
        assertEquals(2048, shadowOf(U8SDK.getInstance().getContext()).getNextStartedActivityForResult().requestCode);
        assertFalse(dialog.isShowing());

        // MOLPayment is not set paying here, so way 3 is expected to fail with code 11.
        dialog.findViewById(3).performClick();
        GameServer.waitFor(() -> listener.has("onResult 11 mol pay failed"));

        dialog.findViewById(8).performClick();
        GameServer.waitFor(() -> GameServer.requestsTo("/pay/adyen/session").size() == 1);
    }

    @Test
    public void rotationRebuildsTheDialogWithItsParams() throws Exception {
        useOrderIdType(3);
        // The switch is static, so the test sets it back at its end.
        MOLPayment.setPaying(true);
        MainSDK.getInstance().pay(params("{\"productId\":\"gem50\",\"show\":true,\"payWay\":\"3\"}", 1));
        Dialog before = ShadowDialog.getLatestDialog();

        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation goes through GameActivity's forwarding to U8SDK, which is expected to put
        // up a new dialog in place of the old one.
        U8SDK.getInstance().getContext().onConfigurationChanged(landscape);

        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        after.findViewById(3).performClick();
        // The extension carries the original product id and name, which shows that the rebuilt
        // dialog kept the pay params.
        GameServer.waitFor(() -> listener.has("onPayResult gem50 {\"productId\":\"gem50\",\"productName\":\"Gems\""));
        MOLPayment.setPaying(false);
    }

    @Test
    public void serverOrderIsSignedAndGivesTheDialogItsOrder() throws Exception {
        GameServer.answer("/pay/getOrderID", "{\"state\":1,\"data\":{\"orderID\":\"o-1\",\"extension\":"
                + "{\"productId\":\"gem50\",\"show\":true,\"payWay\":\"3&8\"}}}");
        MOLPayment.setPaying(true);

        MainSDK.getInstance().pay(params("p1", 1));
        GameServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Map<String, String> order = GameServer.requestsTo("/pay/getOrderID").get(0);
        assertEquals("500", order.get("money"));
        assertEquals("7", order.get("userID"));
        // Fields go in a fixed order, with the unset extension and notifyUrl as 0 and the key
        // last. The whole string is URL-encoded before hashing, so the space in "50 gems" becomes
        // '+' and each '&' becomes %26.
        String signed = "userID=7&productID=p1&productName=Gems&productDesc=50 gems&money=500&roleID=r1&roleName=Kim"
                + "&serverID=s1&serverName=One&extension=0&notifyUrl=0&YOUR_SECRET_KEY";
        assertEquals(GameServer.md5(URLEncoder.encode(signed, "UTF-8")), order.get("sign"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("[3, 8]", ways(dialog).toString());
        dialog.findViewById(3).performClick();
        GameServer.waitFor(() -> listener.has("onPayResult"));
        String paid = listener.find("onPayResult");
        // The pay result's extension carries the server's order id o-1.
        assertTrue(paid, paid.startsWith("onPayResult gem50 ") && paid.contains("\"orderID\":\"o-1\""));
        MOLPayment.setPaying(false);
    }

    @Test
    public void serverStateNotOneShowsNoDialog() throws Exception {
        GameServer.answer("/pay/getOrderID", "{\"state\":2}");

        MainSDK.getInstance().pay(params("p1", 1));

        // Robolectric resets its shadows between tests, so a null latest dialog means that this
        // test showed none.
        GameServer.waitFor(() -> ShadowLog.getLogsForTag("GoogleSDK").toString().contains("get orderID failed"));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
