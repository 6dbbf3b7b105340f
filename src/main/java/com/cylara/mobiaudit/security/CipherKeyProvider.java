/*
 * Makes a 32-byte key with SecureRandom on the first call and stores it Base64-encoded in private
 * preferences. Every later call decodes that same key. A failed commit or an unreadable stored
 * value surfaces as KeyChainException.
 */
package com.cylara.mobiaudit.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.exception.KeyChainException;

import java.security.SecureRandom;

/**
 * A random key made once and kept on the device.
 */
public class CipherKeyProvider {
    private final Context context;

    public CipherKeyProvider(Context context) {
        this.context = context;
    }

    public byte[] getCipherKey() throws KeyChainException {
        SharedPreferences preferences = context.getSharedPreferences("CipherKeyProvider", Context.MODE_PRIVATE);
        String key = preferences.getString("cipherKey", null);
        if (key == null) {
            // 32 bytes encode to 44 Base64 characters; NO_WRAP keeps them on one line so that
            // decode reads them back unchanged.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            if (!preferences.edit().putString("cipherKey", key).commit()) {
                throw new KeyChainException("The cipher key could not be stored.");
            }
        }
        try {
            return Base64.decode(key, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new KeyChainException("The stored cipher key could not be read.", e);
        }
    }
}
