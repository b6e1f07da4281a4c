/*
 * Hashes strings to lowercase hex with SHA-256, falling back to SHA-1 when SHA-256 is unavailable.
 */
package ru.zenvotia.callrecorder.encryption;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Locale;

public class Encryptor {
    /**
     * Bytes => Hex  multi-byte hex computation (echo -n "string" | gsha256sum | sed -e "s/-//g")
     */
    private static String bytes2Hex(byte[] bytes) {

        String sig = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, which gives "ff".
            // One-digit results such as "a" get a leading zero, giving "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sig += "0";
            }
            sig = sig +hex;
        }


        return sig.toLowerCase(Locale.ENGLISH);
    }

    /**
     * SHA generation
     */
    public static String getSHA(String pass) {

        // Null or empty input returns an empty string, the same result as when neither digest is
        // available.
        if (TextUtils.isEmpty(pass)) return "";

        MessageDigest digest;
        try {

            digest = MessageDigest.getInstance("SHA-256");

        } catch (Exception e) {

            try {

                digest = MessageDigest.getInstance("SHA-1");

            } catch (Exception e1) {

                return "";
            }
        }

        digest.update(pass.getBytes());
        return bytes2Hex(digest.digest());
    }
}
