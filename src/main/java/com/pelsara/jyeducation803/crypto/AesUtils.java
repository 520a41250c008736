/*
 * Wraps AesCipher so that the key is text and the ciphertext is single-line Base64 (NO_WRAP) of
 * UTF-8 bytes. Any exception from encoding, Base64 or AesCipher gives null instead, null input
 * included, so callers must check for null.
 */
package com.pelsara.jyeducation803.crypto;

import android.util.Base64;

import app.system.crypto.AesCipher;

/**
 * AES with a text key, as Base64 text that can be kept in preferences and UTF-8 files.
 */
public class AesUtils {

    public static String encrypt(String plain, String key) {
        try {
            return Base64.encodeToString(AesCipher.encrypt(key, plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String cipherText, String key) {
        try {
            return new String(AesCipher.decrypt(key, Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
