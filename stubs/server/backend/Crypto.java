// Stands in for the app's backend server: the request and file encryption the app expects.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.function.Predicate;

final class Crypto {
    static final String DEFAULT_KEY = "Cal1igr@";
    static final String FILE_KEY = "da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d";
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** DES/CBC/PKCS5Padding, key and IV = first 8 bytes of the key string; the first key giving a JSON object wins. */
    static String decryptRequest(String base64, Collection<String> keys) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (String key : keys) {
            String plain = decrypt(data, key);
            try {
                if (plain != null && plain.trim().startsWith("{") && JSON.parse(plain) instanceof JSONObject) {
                    return plain;
                }
            } catch (Exception e) {
                // not JSON: wrong key, try the next one
            }
        }
        return null;
    }

    /** The same scheme for a short text (the invite code in an invite link); the first accepted result wins. */
    static String decryptText(String base64, Collection<String> keys, Predicate<String> accept) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (String key : keys) {
            String plain = decrypt(data, key);
            if (plain != null && accept.test(plain)) {
                return plain;
            }
        }
        return null;
    }

    private static String decrypt(byte[] data, String key) {
        try {
            byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The request scheme with one key, for the invite link and for test clients. */
    static String encryptRequest(String plain, String key) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** DES/ECB/PKCS5Padding with the first 8 bytes of the hex-decoded file key, as utils.FileDesUtil decrypts. */
    static byte[] encryptFile(byte[] data) {
        try {
            byte[] k = new byte[8];
            for (int i = 0; i < 8; i++) {
                k[i] = (byte) Integer.parseInt(FILE_KEY.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new random 8-character request key (one byte per character). */
    static String newKey() {
        return random(8);
    }

    static String random(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }
}
