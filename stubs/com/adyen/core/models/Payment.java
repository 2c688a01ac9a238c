// Stand-in: Adyen's payment (see PaymentRequest).
package com.adyen.core.models;

public class Payment {

    public enum PaymentStatus {
        AUTHORISED, RECEIVED, REFUSED
    }

    private final PaymentStatus paymentStatus;
    private final String payload;

    public Payment(PaymentStatus paymentStatus, String payload) {
        this.paymentStatus = paymentStatus;
        this.payload = payload;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public String getPayload() {
        return payload;
    }
}
