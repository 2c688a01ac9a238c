// Stand-in: a Google Play purchase (see IabHelper).
package com.u8.sdk.gpay;

import java.util.UUID;

public class Purchase {

    /**
     * Generated locally; the billing sample's Purchase parses the order id, token and time from
     * the store's JSON.
     */
    private final String orderId = "GPA." + UUID.randomUUID();
    private final String token = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();
    private final String packageName;
    private final String sku;
    private final String developerPayload;

    public Purchase(String packageName, String sku, String developerPayload) {
        this.packageName = packageName;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        return 0;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
