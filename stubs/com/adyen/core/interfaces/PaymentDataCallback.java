// Stand-in: where Adyen's payment request takes the payment session's data (see PaymentRequest).
package com.adyen.core.interfaces;

public interface PaymentDataCallback {

    void completionWithPaymentData(byte[] paymentData);
}
