/*
 * Pays through each channel SDK directly, without the way dialog, and checks what reaches
 * GameServer and what the listener hears. Each test logs user 7 in and builds the same params:
 * order o-1, price 5, USD. Static setPaying switches on the payment classes decide whether a
 * payment succeeds. Tests set them before paying and clear them after, since they outlive a test.
 */
package com.u8.sdk;

import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adyen.core.PaymentRequest;
import com.mol.payment.MOLPayment;
import com.u8.sdk.gpay.IabHelper;
import com.u8.sdk.verify.UToken;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayChannelsTest {

    /**
     * The channels post to these paths; each test answers only the ones it needs, so the rest get
     * 404.
     */
    private static final String NOTIFY = "/pay/google/notify";
    private static final String SESSION = "/pay/adyen/session";
    private static final String CALLBACK = "/pay/adyen/callback";

    private GameExample.GameListener listener;
    private PayParams params;

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        listener = GameExample.startGame();
        U8SDK.getInstance().onAuthResult(new UToken(7, "tok"));
        params = MainSDKTest.params("gem50", 1);
        params.setCurrencyCode("USD");
        params.setOrderID("o-1");
    }

    /** Pays with Google Play, and plays the store's page answering. */
    private void payWithGoogle() throws Exception {
        // The Google SDK is expected to open the store page for result. Answering it with
        // RESULT_OK and an empty Intent comes back through GameActivity's forwarded
        // onActivityResult.
        Activity game = U8SDK.getInstance().getContext();
        GooglePaySDK.getInstance().pay(game, params);
        GameServer.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent purchase = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("gem50", purchase.getStringExtra("sku"));
        shadowOf(game).receiveResult(purchase, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void googleUnpaidEndsInResult11() throws Exception {
        // Without IabHelper set paying, the purchase is expected to end in code 11 with no payment
        // report.
        payWithGoogle();

        GameServer.waitFor(() -> listener.has("onResult 11"));
        assertFalse(listener.has("onPayResult"));
    }

    @Test
    public void googlePaidIsNotifiedConsumedAndReported() throws Exception {
        IabHelper.setPaying(true);
        // With state 1 the SDK is expected to consume the purchase and report it.
        GameServer.answer(NOTIFY, "{\"state\":1}");

        payWithGoogle();

        GameServer.waitFor(() -> listener.has("onPayResult"));
        IabHelper.setPaying(false);
        Map<String, String> notified = GameServer.requestsTo(NOTIFY).get(0);
        assertEquals("7", notified.get("userID"));
        // Channel 1 is the channel that U8SDKTest expects the config to select.
        assertEquals("1", notified.get("channelID"));
        String purchase = notified.get("purchaseJsonData");
        // The order id travels as the purchase's developerPayload.
        assertTrue(purchase, purchase.contains("\"productId\":\"gem50\"") && purchase.contains("\"developerPayload\":\"o-1\""));
        String paid = listener.find("onPayResult");
        assertTrue(paid, paid.startsWith("onPayResult gem50 ") && paid.contains("\"orderID\":\"o-1\""));
    }

    @Test
    public void googleUnconsumedPurchaseIsSentAgainAfterLogin() throws Exception {
        IabHelper.setPaying(true);
        // State 0 leaves the purchase unconsumed and unreported.
        GameServer.answer(NOTIFY, "{\"state\":0}");
        payWithGoogle();
        GameServer.waitFor(() -> GameServer.requestsTo(NOTIFY).size() == 1);
        IabHelper.setPaying(false);

        // A new login is expected to resend the unconsumed purchase, so the second notify must
        // carry the same purchase JSON.
        U8SDK.getInstance().onAuthResult(new UToken(7, "tok"));

        GameServer.waitFor(() -> GameServer.requestsTo(NOTIFY).size() >= 2);
        List<Map<String, String>> sent = GameServer.requestsTo(NOTIFY);
        assertEquals(sent.get(0).get("purchaseJsonData"), sent.get(1).get("purchaseJsonData"));
        assertFalse(listener.has("onPayResult"));
    }

    @Test
    public void molPaysOnlyWhenPaid() throws Exception {
        MolSDK.getInstance().pay(params);
        GameServer.waitFor(() -> listener.has("onResult 11 mol pay failed"));
        assertFalse(listener.has("onPayResult"));

        MOLPayment.setPaying(true);
        MolSDK.getInstance().pay(params);
        GameServer.waitFor(() -> listener.has("onResult 10 mol pay success"));
        MOLPayment.setPaying(false);
        assertTrue(listener.find("onPayResult").startsWith("onPayResult gem50 "));
    }

    @Test
    public void adyenSessionIsSignedAndThePaidResultPosted() throws Exception {
        // The '+' checks URL encoding: the server reads back "o+1" only if the client sent o%2B1.
        params.setOrderID("o+1");
        PaymentRequest.setPaying(true);
        GameServer.answer(SESSION, "{\"state\":1,\"data\":\"session\"}");
        GameServer.answer(CALLBACK, "{\"state\":1}");

        AdyenSDK.getInstance().pay(params);

        GameServer.waitFor(() -> GameServer.requestsTo(CALLBACK).size() == 1);
        PaymentRequest.setPaying(false);
        Map<String, String> session = GameServer.requestsTo(SESSION).get(0);
        assertEquals("o+1 5 USD", session.get("orderID") + " " + session.get("price") + " " + session.get("currency"));
        // The session sign is md5 of the order id, price, currency, token and order id again, e.g.
        // "o+1" + "5" + "USD" + token + "o+1".
        assertEquals(GameServer.md5("o+15USD" + session.get("token") + "o+1"), session.get("sign"));
        Map<String, String> result = GameServer.requestsTo(CALLBACK).get(0);
        assertEquals("o+1", result.get("orderID"));
        // The callback sign wraps the payload in the order id in the same way.
        assertEquals(GameServer.md5("o+1" + result.get("payload") + "o+1"), result.get("sign"));
    }

    @Test
    public void adyenSessionRefusedShowsTheMessage() throws Exception {
        // A refused session is expected to show its data as the alert text and to post no result.
        GameServer.answer(SESSION, "{\"state\":0,\"data\":\"Card blocked\"}");

        AdyenSDK.getInstance().pay(params);

        GameServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Card blocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(TYPE_APPLICATION, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
        assertTrue(GameServer.requestsTo(CALLBACK).isEmpty());
    }

    @Test
    public void adyenUnreadableSessionFailsThePayment() throws Exception {
        // A body that is not JSON is expected to give the generic failure text.
        GameServer.answer(SESSION, "<html>");
        AdyenSDK.getInstance().pay(params);
        GameServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Payment failed, please try again later!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(TYPE_APPLICATION, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
    }

    @Test
    public void adyenFailedResultPostsAreCachedAndRepostedUntilNoneIsLeft() throws Exception {
        // CALLBACK has no answer yet, so each result post gets 404 and is expected to be cached in
        // the "Adyen" preferences.
        PaymentRequest.setPaying(true);
        GameServer.answer(SESSION, "{\"state\":1,\"data\":\"session\"}");
        AdyenSDK.getInstance().pay(params);
        GameServer.waitFor(() -> cached().length() == 1);
        Thread.sleep(2000);
        AdyenSDK.getInstance().pay(params);
        GameServer.waitFor(() -> cached().length() == 2);
        PaymentRequest.setPaying(false);

        GameServer.answer(CALLBACK, "{\"state\":1}");

        // each cache is posted again 20 s after it was written: the first holds one post, the second two;
        // the first's success keeps the second's entry, which it does not hold
        GameServer.waitFor(() -> ShadowLog.getLogsForTag("Repost").size() == 1);
        assertEquals(1, cached().length());
        GameServer.waitFor(() -> ShadowLog.getLogsForTag("Repost").size() == 3);
        assertEquals(0, cached().length());
        // The two first posts, one repost from the first cache and two from the second make 5.
        assertEquals(5, GameServer.requestsTo(CALLBACK).size());
    }

    private static JSONArray cached() {
        // A missing entry reads as an empty array; unparseable data fails the test with the data
        // as the message.
        String data = U8SDK.getInstance().getContext().getSharedPreferences("Adyen", Context.MODE_PRIVATE).getString("Data", "[]");
        try {
            return new JSONArray(data);
        } catch (Exception e) {
            throw new AssertionError(data, e);
        }
    }
}
