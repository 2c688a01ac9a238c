package com.u8.sdk.utils;

import android.util.Base64;

import com.u8.sdk.log.Log;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAUtils {

    /**
     * Signs the content with SHA1withRSA under a base64 PKCS#8 private key; the signature in
     * base64, or null when the key or charset can't be used.
     */
    public static String sign(String content, String privateKey, String charset) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            // The charset has to be the same one the verifier uses. An unknown name lands in the
            // catch and gives null.
            signature.update(content.getBytes(charset));
            // NO_WRAP keeps the signature on one line with no trailing newline.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("RSAUtils", "sign failed: " + e);
            return null;
        }
    }
}
