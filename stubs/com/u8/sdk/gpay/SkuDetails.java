// Stand-in: Google Play billing's product details (see IabHelper). The store's catalogue is not
// here, so a product is known by its sku alone.
package com.u8.sdk.gpay;

public class SkuDetails {

    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "";
    }

    public String getPrice() {
        return "";
    }

    public String getCurrency_code() {
        return "";
    }

    public long getAmount_micros() {
        return 0;
    }
}
