package com.u8.sdk.view;

import android.app.Activity;

import com.u8.sdk.MainSDK;

/**
 * A way to pay, as the pay dialog shows it: its id, its name and the address of its icon.
 */
public class PayWayItem {

    /**
     * These ids are the cases in PayDialog.pay, so a new way needs an entry in both places.
     */
    public static final int GOOGLE = 1;
    public static final int MOL = 3;
    public static final int ADYEN = 8;

    private final int id;
    private final String name;
    private final String iconUrl;

    private PayWayItem(int id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    /**
     * The item for a pay way, or null for an id that has no way here.
     */
    public static PayWayItem getInstance(int id, Activity context) {
        switch (id) {
            case GOOGLE:
                // The icon address comes from MainSDK's static fields. If it is empty, the dialog
                // shows no icon.
                return new PayWayItem(id, "Google Play", MainSDK.PayGoogleIcon);
            case MOL:
                return new PayWayItem(id, "MOL", MainSDK.PayMolIcon);
            case ADYEN:
                return new PayWayItem(id, "Adyen", MainSDK.PayAdyenIcon);
            default:
                return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
