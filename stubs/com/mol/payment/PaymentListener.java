// Stand-in: MOL's payment listener (see MOLPayment).
package com.mol.payment;

import android.os.Bundle;

public interface PaymentListener {

    void onBack(int action, Bundle response);
}
