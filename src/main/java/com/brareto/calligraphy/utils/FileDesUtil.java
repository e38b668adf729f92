/*
 * Decrypts a whole stream into memory. The hex key becomes the DES key, the input is fed through
 * the cipher in 8 KB chunks, and doFinal adds the last block. The input stream is closed here
 * whether or not decryption succeeds.
 */
package com.brareto.calligraphy.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts downloaded image files: DES/ECB/PKCS5Padding, key = the first 8 bytes of the hex-decoded keyHex.
 */
public class FileDesUtil {

    public static byte[] decryptFile(String keyHex, InputStream in) throws Exception {
        // Copying to 8 bytes pads a shorter key with zeros and drops bytes past the eighth: "0102"
        // gives 01 02 00 00 00 00 00 00.
        byte[] key = Arrays.copyOf(hexToBytes(keyHex), 8);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                byte[] part = cipher.update(buf, 0, n);
                if (part != null) {
                    out.write(part);
                }
            }
            // doFinal removes the PKCS5 padding and throws if the total length or the padding is
            // wrong.
            out.write(cipher.doFinal());
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static byte[] hexToBytes(String hex) {
        // An odd-length hex string loses its last digit, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
