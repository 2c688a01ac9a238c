// Stand-in: Adyen's HTTP callback (see AsyncHttpClient).
package com.adyen.core.interfaces;

public interface HttpResponseCallback {

    void onSuccess(byte[] data);

    void onFailure(Throwable throwable);
}
