// Stand-in: Adyen's payment request listener (see PaymentRequest).
package com.adyen.core.interfaces;

import com.adyen.core.PaymentRequest;
import com.adyen.core.models.PaymentRequestResult;

public interface PaymentRequestListener {

    void onPaymentDataRequested(PaymentRequest paymentRequest, String token, PaymentDataCallback paymentDataCallback);

    void onPaymentResult(PaymentRequest paymentRequest, PaymentRequestResult paymentRequestResult);
}
