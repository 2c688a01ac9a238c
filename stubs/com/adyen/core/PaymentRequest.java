// Stand-in: Adyen's checkout SDK, which no registry here serves; a billing service, so nothing is
// paid. start() asks the listener for the payment session's data with a fresh token; that data
// ends the request as refused, unless a test's own call to setPaying has set it to pay: then it
// is processed and AUTHORISED, with a payload. cancel() ends the request with no result.
package com.adyen.core;

import android.content.Context;

import com.adyen.core.interfaces.PaymentDataCallback;
import com.adyen.core.interfaces.PaymentRequestListener;
import com.adyen.core.models.Payment;
import com.adyen.core.models.PaymentRequestResult;

import java.util.UUID;

public class PaymentRequest {

    private static boolean paying;

    private final PaymentRequestListener listener;
    private boolean cancelled;

    public PaymentRequest(Context context, PaymentRequestListener listener) {
        this.listener = listener;
    }

    /** For tests only. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public void start() {
        listener.onPaymentDataRequested(this, UUID.randomUUID().toString(), new PaymentDataCallback() {
            @Override
            public void completionWithPaymentData(byte[] paymentData) {
                if (cancelled) {
                    return;
                }
                Payment payment = paying ? new Payment(Payment.PaymentStatus.AUTHORISED, UUID.randomUUID().toString())
                        : new Payment(Payment.PaymentStatus.REFUSED, null);
                listener.onPaymentResult(PaymentRequest.this, new PaymentRequestResult(payment));
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
