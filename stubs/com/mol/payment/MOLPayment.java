// Stand-in: MOL's payment SDK, which no registry here serves; a billing service, so nothing is
// paid. pay answers later on the main thread, with action 1 and the request's bundle whose
// "result" is "A10000" (paid) only when a test's own call to setPaying has set it to pay.
package com.mol.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MOLPayment {

    private static boolean paying;

    public MOLPayment(Context context, String secretKey, String applicationCode) {
    }

    /** The sandbox and the live service answer alike here. */
    public static void setTestMode(boolean testMode) {
    }

    /** For tests only. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public void pay(Context context, Bundle input, final PaymentListener listener) {
        final Bundle response = new Bundle(input);
        response.putString("result", paying ? "A10000" : "NOT_PAID");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBack(1, response);
            }
        });
    }
}
