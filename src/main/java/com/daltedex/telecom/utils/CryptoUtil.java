/*
 * Creates a 1024-bit RSA key pair and stores both halves Base64-encoded without line breaks
 * through PrefEssentialUtil.
 */
package com.daltedex.telecom.utils;

import android.util.Base64;

import com.daltedex.telecom.preference.PrefEssentialKeys;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * The user's key pair (RSA), kept Base64-encoded under "wt_public_key" and "wt_private_key".
 */
public class CryptoUtil {
    public static void generateKey(boolean overwrite) {
        // Without overwrite, a non-empty stored public key leaves both keys as they are; only the
        // public key is checked.
        if (!overwrite && !PrefEssentialUtil.getKeyString(PrefEssentialKeys.PUBLIC_KEY, "").isEmpty()) {
            return;
        }
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            KeyPair kp = gen.generateKeyPair();
            PrefEssentialUtil.setKey(PrefEssentialKeys.PUBLIC_KEY, Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP));
            PrefEssentialUtil.setKey(PrefEssentialKeys.PRIVATE_KEY, Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider is rethrown unchecked, so callers need no try/catch.
            throw new IllegalStateException(e);
        }
    }
}
