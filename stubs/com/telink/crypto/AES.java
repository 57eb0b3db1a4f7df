// A small working stand-in for the mesh link's AES library (com.telink.crypto.AES), written from the
// app's calls: AES-128 on one block for the login, and the IV-based encryption of mesh packets.
package com.telink.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AES {

    /**
     * Bytes 0-4 of a packet (sequence number and source address) travel in clear, since the
     * receiver builds its IV from them.
     */
    private static final int CLEAR_HEADER = 5;

    private AES() {
    }

    /**
     * AES-128 of one 16-byte block under a 16-byte key.
     */
    public static byte[] encrypt(byte[] key, byte[] content) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException,
            NoSuchProviderException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(content);
    }

    /**
     * Encrypts a packet after its clear header in counter mode: block n of the key stream is the
     * AES of 0x01, the first 8 IV bytes, zeros and n.
     */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] plaintext) {
        return crypt(key, iv, plaintext);
    }

    /**
     * Undoes encrypt given the same key and IV.
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] ciphertext) {
        return crypt(key, iv, ciphertext);
    }

    private static byte[] crypt(byte[] key, byte[] iv, byte[] data) {
        byte[] result = data.clone();
        byte[] counter = new byte[16];
        counter[0] = 0x01;
        System.arraycopy(iv, 0, counter, 1, Math.min(iv.length, 8));
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] stream = null;
            for (int i = CLEAR_HEADER; i < result.length; i++) {
                int n = (i - CLEAR_HEADER) / 16;
                if ((i - CLEAR_HEADER) % 16 == 0) {
                    counter[15] = (byte) n;
                    stream = cipher.doFinal(counter);
                }
                result[i] ^= stream[(i - CLEAR_HEADER) % 16];
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES-128 needs a 16-byte key", e);
        }
        return result;
    }
}
