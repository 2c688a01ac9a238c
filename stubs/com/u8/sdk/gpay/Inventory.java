// Stand-in: the purchases that Google Play holds and that are not yet consumed (see IabHelper).
package com.u8.sdk.gpay;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<Purchase>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }

    /**
     * Null unless owned here, unlike Google's.
     */
    public SkuDetails getSkuDetails(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return new SkuDetails(sku);
            }
        }
        return null;
    }
}
