package com.ixvonor.wdluo.redwoods;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 for the VTRW2 advert: the 16-byte block after the two header bytes is encrypted with the
 * key the sensors share. The key state is set once by AES_Init and shared by every instance.
 */
public class AES {
    static final byte[] KEY = "VTRW2-Sensor-Key".getBytes(StandardCharsets.US_ASCII);
    private static SecretKeySpec sKey = null;

    public void AES_Init() {
        sKey = new SecretKeySpec(KEY, "AES");
    }

    /**
     * Decrypts len chars (each one byte, whole 16-byte blocks) of in into out and returns out; out
     * stays as it was while AES_Init has not run.
     */
    public char[] AES_DecryptPkg(char[] out, char[] in, int len) {
        if (sKey == null) {
            return out;
        }
        // Only the low 8 bits of each char are kept, so chars above 0xFF lose their high bits.
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) in[i];
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sKey);
            // With NoPadding, len must be a multiple of 16. Otherwise doFinal throws, the
            // exception is printed and out is returned unchanged.
            byte[] plain = cipher.doFinal(data);
            for (int i = 0; i < len; i++) {
                // The & 0xFF keeps bytes above 0x7F in 0-255 instead of sign-extending them.
                out[i] = (char) (plain[i] & 0xFF);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }
}
