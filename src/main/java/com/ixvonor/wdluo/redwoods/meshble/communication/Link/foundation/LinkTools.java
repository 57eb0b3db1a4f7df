package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation;

import com.telink.crypto.AES;
import com.ixvonor.wdluo.redwoods.meshble.util.Arrays;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sequence numbers, random bytes, the login's session key and the IVs of the encrypted packets.
 */
public final class LinkTools {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Starts at a random value, so sequence numbers do not begin at the same value on each start.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(RANDOM.nextInt(0x1000000));

    private LinkTools() {
    }

    /**
     * The next 24-bit sequence number, wrapping after 0xFFFFFF; the first follows a random start.
     */
    public static int generateSequenceNumber() {
        int current;
        int next;
        do {
            current = SEQUENCE.get();
            // Wraps within 24 bits: 0xFFFFFF is followed by 0.
            next = (current + 1) & 0xFFFFFF;
        } while (!SEQUENCE.compareAndSet(current, next));
        return next;
    }

    /**
     * Fills randm with random bytes and returns it.
     */
    public static byte[] generateRandom(byte[] randm) {
        RANDOM.nextBytes(randm);
        return randm;
    }

    /**
     * Proofs have the form login sends: bytes 8-15, reversed, of name XOR password encrypted under
     * the sender's random padded with zeros. sk holds the device's 8 random bytes, then its proof.
     * Returns the session key, name XOR password encrypting app random then device random, or null
     * when the proof is wrong.
     */
    public static byte[] getSessionKey(byte[] meshName, byte[] password, byte[] randm, byte[] rands, byte[] sk)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            // meshName and password must each hold at least 16 bytes. Only the first 16 are used.
            key[i] = (byte) (meshName[i] ^ password[i]);
        }
        byte[] block = new byte[16];
        System.arraycopy(rands, 0, block, 0, 8);
        byte[] proof = AES.encrypt(block, key);
        Arrays.reverse(proof, 8, 15);
        for (int i = 8; i < 16; i++) {
            // Any difference from the proof in sk bytes 8-15 rejects the login.
            if (proof[i] != sk[i]) {
                return null;
            }
        }
        // The block is reused: app random overwrites bytes 0-7 and device random fills bytes 8-15.
        System.arraycopy(randm, 0, block, 0, 8);
        System.arraycopy(rands, 0, block, 8, 8);
        // The roles swap from the proof: there the random is the key, here name XOR password is.
        return AES.encrypt(key, block);
    }

    /**
     * IV of a command: MAC bytes 0-3, 0x01, then the 24-bit sequence number little-endian.
     */
    public static byte[] getSecIVM(byte[] macAddress, int sequenceNumber) {
        byte[] ivm = new byte[8];
        System.arraycopy(macAddress, 0, ivm, 0, 4);
        ivm[4] = 0x01;
        // Only the low 24 bits of sequenceNumber are used, the range generateSequenceNumber gives.
        ivm[5] = (byte) (sequenceNumber & 0xFF);
        ivm[6] = (byte) (sequenceNumber >> 8 & 0xFF);
        ivm[7] = (byte) (sequenceNumber >> 16 & 0xFF);
        return ivm;
    }

    /**
     * IV of a notification: MAC bytes 0-2; the caller puts the packet's bytes 0-4 in bytes 3-7.
     */
    public static byte[] getSecIVS(byte[] macAddress) {
        byte[] ivs = new byte[8];
        // Bytes 3-7 stay zero until the caller fills them.
        System.arraycopy(macAddress, 0, ivs, 0, 3);
        return ivs;
    }
}
