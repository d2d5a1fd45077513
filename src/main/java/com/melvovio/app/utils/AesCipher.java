/*
 * Encrypts and decrypts strings with a Cipher whose transformation name comes Base64-decoded from
 * ImageUtil.getEncodedSpec(), using a key derived once from ApiClient.getKeyMaterial and cached
 * statically. encrypt turns UTF-8 text into Base64 ciphertext and decrypt reverses it. Both return
 * the caller's defaultValue for blank input or on any exception, logging only the message.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static String defaultValue = "";
    /**
     * Built by the first getSecretKey call and reused afterwards, so the Context passed then fixes
     * the key for the process; stays null after a failed derivation, so the next call retries.
     */
    private static SecretKeySpec secretKey;

    public static String encrypt(Context ctx, String value, String defaultValue) {
        if (TextHelper.isBlank(value))
            return defaultValue;

        try {
            Cipher cipher = Cipher.getInstance(new String(Base64.decode(ImageUtil.getEncodedSpec(), 0)));
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(ctx));
            byte[] encryptedBytes = cipher.doFinal(value.getBytes("UTF-8"));
            // Flag 0 is Base64.DEFAULT, which wraps output with line breaks; decrypt decodes with
            // the same flag, so the two round-trip.
            return Base64.encodeToString(encryptedBytes, 0);
        } catch (Exception e) {
            AppConfig.Logger.logTagged("S", "E : " + e.getMessage());
        }
        return defaultValue;
    }

    public static String decrypt(Context ctx, String value, String defaultValue) {
        if (TextHelper.isBlank(value))
            return defaultValue;

        try {
            Cipher cipher = Cipher.getInstance(new String(Base64.decode(ImageUtil.getEncodedSpec(), 0)));
            // If getSecretKey returned null, init fails and the catch below hands back
            // defaultValue.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(ctx));

            byte[] encryptedBytes = Base64.decode(value, 0);
            return new String(cipher.doFinal(encryptedBytes));
        } catch (Exception e) {
            AppConfig.Logger.logTagged("S", "D : " + e.getMessage());
        }
        return defaultValue;
    }


    // Key is the first 16 bytes of the SHA-1 digest of the key material, cached after first use.
    private static SecretKeySpec getSecretKey(Context ctx) {
        if (secretKey == null) {
            try {
                // Any failure in this block is logged and leaves secretKey null.
                byte[] key = ApiClient.getKeyMaterial(ctx).getBytes("UTF-8");
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                key = sha.digest(key);
                key = Arrays.copyOf(key, 16);
                secretKey = new SecretKeySpec(key, new String(Base64.decode("QUVT", 0)));
            } catch (Exception e) {
                AppConfig.Logger.logTagged("S", "SK : " + e.getMessage());
            }
        }

        return secretKey;
    }
}
