package com.u8.sdk;

import com.u8.sdk.verify.UToken;

/**
 * What the SDK reports to the game.
 */
public interface IU8SDKListener {

    void onResult(int code, String msg);

    void onPayResult(PayResult result);

    /**
     * U8SDK stores this token for getUToken before any listener hears of it.
     */
    void onAuthResult(UToken token);

    void onLogout();
}
