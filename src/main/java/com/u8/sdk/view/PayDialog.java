/*
 * Shows a vertical list of pay-way buttons for one purchase and starts the payment that is picked.
 * Each button's click closes the dialog and sends the item's id, with the stored PayParams, to
 * Google Play, MOL or Adyen. Icons are fetched on a background thread and attached on the UI
 * thread once decoded, so the buttons first appear without them.
 */
package com.u8.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.u8.sdk.AdyenSDK;
import com.u8.sdk.GooglePaySDK;
import com.u8.sdk.MolSDK;
import com.u8.sdk.PayParams;
import com.u8.sdk.log.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * The pay-way dialog: a button for each way; a click pays that way.
 */
public class PayDialog extends Dialog {

    private final Activity activity;
    private final PayParams params;

    private PayDialog(Activity activity, PayWayItem[] items, PayParams params) {
        super(activity);
        this.activity = activity;
        this.params = params;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (PayWayItem item : items) {
            // Null entries, such as those PayWayItem.getInstance returns for unknown ids, are left
            // out instead of failing.
            if (item != null) {
                layout.addView(createButton(item));
            }
        }
        setContentView(layout);
    }

    public static PayDialog create(Activity activity, PayWayItem[] items, PayParams params) {
        return new PayDialog(activity, items, params);
    }

    private Button createButton(final PayWayItem item) {
        Button button = new Button(activity);
        // The pay-way id doubles as the view id, so two items with the same id give two views
        // sharing one id.
        button.setId(item.getId());
        button.setText(item.getName());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before paying, so the payment flow starts with it
                // already closed.
                dismiss();
                pay(item.getId());
            }
        });
        loadIcon(button, item.getIconUrl());
        return button;
    }

    private void pay(int payWay) {
        switch (payWay) {
            case PayWayItem.GOOGLE:
                // Only Google Play receives the Activity; MOL and Adyen receive the parameters
                // alone.
                GooglePaySDK.getInstance().pay(activity, params);
                break;
            case PayWayItem.MOL:
                MolSDK.getInstance().pay(params);
                break;
            case PayWayItem.ADYEN:
                AdyenSDK.getInstance().pay(params);
                break;
            // Ids other than 1, 3 and 8 do nothing, and by then the dialog is already closed.
            default:
                break;
        }
    }

    private void loadIcon(final Button button, final String iconUrl) {
        // With no address nothing is downloaded and the button shows text only.
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(iconUrl).openStream();
                    final Bitmap icon = BitmapFactory.decodeStream(in);
                    in.close();
                    // decodeStream returns null for data that is not an image, which leaves the
                    // button without an icon.
                    if (icon != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(activity.getResources(), icon), null, null, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Network and decode errors are only logged, and the button keeps its text.
                    Log.e("PayDialog", "load icon " + iconUrl + " failed: " + e);
                }
            }
        }).start();
    }
}
