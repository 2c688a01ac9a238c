// Stand-in: the end of Adyen's payment request (see PaymentRequest).
package com.adyen.core.models;

public class PaymentRequestResult {

    private final Payment payment;

    public PaymentRequestResult(Payment payment) {
        this.payment = payment;
    }

    public boolean isProcessed() {
        return true;
    }

    public Payment getPayment() {
        return payment;
    }
}
