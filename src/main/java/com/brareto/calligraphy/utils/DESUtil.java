package com.brareto.calligraphy.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies (the "json" form field): DES/CBC/PKCS5Padding, key = IV = the first 8 UTF-8
 * bytes of the key string, Base64 (no wrap). The key string is the preference "calligraphy_newkey"
 * (handed out by getSecretCode) or, before that, the built-in default key.
 */
public class DESUtil {

    private static final String DEFAULT_KEY = "Cal1igr@";

    public static String encrypt(Context context, String plain) {
        String keyString = Preference.GetPreference(context, "calligraphy_newkey");
        if (keyString.length() == 0) {
            keyString = DEFAULT_KEY;
        }
        byte[] key = Arrays.copyOf(keyString.getBytes(StandardCharsets.UTF_8), 8);
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
            byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("DES encryption failed", e);
        }
    }
}
