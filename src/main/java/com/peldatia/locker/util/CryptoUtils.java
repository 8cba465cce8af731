package com.peldatia.locker.util;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * A keyed hash (HMAC-SHA256, keyed by the package name) of a PIN or serialized pattern. The
     * same input always gives the same text, so a stored value is checked by encrypting the input
     * again.
     */
    public static String encryptPin(Context context, String pin) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the package name, so the same PIN gives different text under another package
        // name.
        mac.init(new SecretKeySpec(context.getPackageName().getBytes("UTF-8"), "HmacSHA256"));
        // The 32-byte digest becomes 44 characters with no line breaks.
        return Base64.encodeToString(mac.doFinal(pin.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
