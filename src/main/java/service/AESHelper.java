/*
 * Every call throws GeneralSecurityException without reading key or text, so each caller must
 * handle that exception as the usual result.
 */
package service;

import java.security.GeneralSecurityException;

/**
 * The app hides its own strings (the promo endpoints in assets array1/2/3.json) behind this
 * helper. They are not decoded here: decrypt always refuses, so MainScreen.decryptText gives ""
 * and the built-in promo tiles stay.
 */
public class AESHelper {

    public static String decrypt(String key, String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("hidden strings are not decoded");
    }
}
