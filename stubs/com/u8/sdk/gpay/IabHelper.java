// Stand-in: Google Play billing's IabHelper, which no registry here serves; a billing service, so
// nothing is paid. Setup succeeds. A purchase flow starts an activity for result, as the store's
// would; when that result comes back through handleActivityResult the flow fails as not paid,
// unless a test's own call to setPaying has set it to pay: then it adds a Purchase for the sku,
// carrying the developer payload, and succeeds. The inventory holds the purchases not yet
// consumed; consumeAsync removes them. Listeners are answered on the main thread.
package com.u8.sdk.gpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    private static final String ACTION_PURCHASE = "com.u8.sdk.gpay.PURCHASE";

    private static boolean paying;

    private final Context context;
    private final List<Purchase> owned = new ArrayList<Purchase>();

    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchasePayload;

    /**
     * The public key is ignored; Google's helper verifies each purchase's signature with it.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    /** For tests only. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * A second setup does not throw here, unlike Google's helper, which throws
     * IllegalStateException.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // querySkuDetails and both sku lists are ignored; Google's helper fetches the sku details
        // from the store.
        final Inventory inventory = new Inventory(owned);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * No check that setup is done, where Google's helper throws IllegalStateException.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = extraData;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Any failure, a user cancel included, is NOT_PAID here; Google's helper reports a cancel
        // with its own code.
        if (paying && resultCode == Activity.RESULT_OK) {
            Purchase purchase = new Purchase(context.getPackageName(), purchaseSku, purchasePayload);
            owned.add(purchase);
            listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.NOT_PAID, "Not paid"), null);
        }
        return true;
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            owned.remove(purchase);
            results.add(new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku()));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    public void dispose() throws IabAsyncInProgressException {
        purchaseListener = null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** Only one operation runs at a time in the store's helper; here none overlap, so it is never thrown. */
    public static class IabAsyncInProgressException extends Exception {
    }
}
