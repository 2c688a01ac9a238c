/*
 * Wraps the MOL payment library so that one purchase can be sent through it and its outcome
 * reported to U8SDK. initSDK reads the test mode, keys and currency and builds the MOLPayment
 * client; pay needs that client. pay builds the request bundle and remembers the params. The
 * listener then turns the library's callback into a pay result and a result code: 10 for success,
 * 11 for failure.
 */
package com.u8.sdk;

import android.os.Bundle;

import com.google.gson.Gson;
import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;
import com.u8.sdk.log.Log;

public class MolSDK {

    private static MolSDK instance = null;

    private boolean TestMode;
    private String Secret_Key;
    private String Application_Code;
    private String currencyCode;

    private MOLPayment molPayment;

    private MolSDK(){}

    public static MolSDK getInstance(){
        if(instance == null){
            instance = new MolSDK();
        }
        return instance;
    }

    public void initSDK(SDKParams params){
        parseParams(params);

        try {
            // Test mode is set before the client is built. A failure here is only logged, which
            // leaves molPayment null.
            MOLPayment.setTestMode(TestMode);
            molPayment = new MOLPayment(U8SDK.getInstance().getContext(), Secret_Key, Application_Code);
        }catch (Exception e){
            e.printStackTrace();
            logDebug("mol sdk init failed with exception :" + e.getMessage());
        }



    }

    private void parseParams(SDKParams params){
        TestMode = params.getBoolean("mol_testMode");
        Secret_Key = params.getString("mol_secretKey");
        Application_Code = params.getString("mol_applicationCode");
        currencyCode = params.getString("mol_currencyCode");
    }

    /**
     * The order ID becomes the MOL reference and the role ID becomes the customer. The price is
     * passed unchanged as the amount, in the currency from the params.
     */
    public void pay(PayParams params){
        Bundle inputBundle = new Bundle();

        logDebug(params.getOrderID());
        logDebug(params.getPrice() + "");
        logDebug(currencyCode);
        logDebug(params.getRoleId());
        logDebug(params.getProductDesc());

        inputBundle.putString("referenceId", params.getOrderID());
        inputBundle.putLong("amount", params.getPrice());
        inputBundle.putString("currencyCode", currencyCode);
        inputBundle.putString("customerId", params.getRoleId());
        inputBundle.putString("description", params.getProductDesc());

        try {
            molPayment.pay(U8SDK.getInstance().getContext(), inputBundle, paymentListener);
            // Assigned only when the pay call returns without throwing; on an exception, code 11
            // is reported at once.
            payParams = params;
        }catch (Exception e){
            e.printStackTrace();
            logDebug("exception in mol pay :" + e.getMessage());
            U8SDK.getInstance().onResult(11, "mol pay failed");
        }
    }

    private PayParams payParams;

    /**
     * Only action 1 produces a result; other actions are ignored. If the result string cannot be
     * read it stays null, which counts as a failure. On success, a PayResult whose extension holds
     * the serialized params is sent first (when params exist), and code 10 follows.
     */
    private PaymentListener paymentListener = new PaymentListener() {
        @Override
        public void onBack(int action, Bundle response) {
            String result = null;
            try {
                result = response.getString("result");
            }catch (Exception e){
                e.printStackTrace();
            }
            if (action == 1) {

                // "A10000" is the success result code
                if ("A10000".equals(result)) {
                    if(payParams != null){
                        PayResult payResult = new PayResult();
                        payResult.setProductID(payParams.getProductId());
                        payResult.setProductName(payParams.getProductName());
                        payResult.setExtension((new Gson()).toJson(payParams));
                        U8SDK.getInstance().onPayResult(payResult);
                    }

                    U8SDK.getInstance().onResult(10, "mol pay success");

                } else {
                    U8SDK.getInstance().onResult(11, "mol pay failed");
                }
            }

        }
    };

    private void logDebug(String msg){
        Log.d("MolSDK", msg);
    }


}
