/*
 * An IU8SDKListener that ignores every report, so a subclass overrides only the results it wants.
 */
package com.u8.sdk;

import com.u8.sdk.verify.UToken;

public class DefaultU8SDKListener implements IU8SDKListener {

    @Override
    public void onResult(int code, String msg) {
    }

    @Override
    public void onPayResult(PayResult result) {
    }

    @Override
    public void onAuthResult(UToken token) {
    }

    @Override
    public void onLogout() {
    }
}
