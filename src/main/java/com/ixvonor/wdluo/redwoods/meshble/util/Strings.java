package com.ixvonor.wdluo.redwoods.meshble.util;

import java.nio.charset.Charset;

/**
 * String utilities.
 */
public final class Strings {

    private Strings() { /* cannot be instantiated */ }

    /**
     * To byte array.
     *
     * @param srcStr source string.
     * @param bytesLen bytes length
     * @return byte array
     */
    public static byte[] stringToBytes(String srcStr, int bytesLen) {
        // A bytesLen of zero or less means no fixed length. Otherwise the result is zero-padded or
        // cut to bytesLen, and a cut can split a multi-byte character.
        if (bytesLen <= 0) {
            return srcStr.getBytes(Charset.defaultCharset());
        }
        byte[] stringBytes = new byte[bytesLen];
        byte[] temp = srcStr.getBytes(Charset.defaultCharset());
        if (temp.length <= bytesLen) {
            System.arraycopy(temp, 0, stringBytes, 0, temp.length);
        } else {
            System.arraycopy(temp, 0, stringBytes, 0, bytesLen);
        }
        return stringBytes;
    }

    /**
     * To byte array.
     *
     * @param srcStr source string.
     * @return byte array
     */
    public static byte[] stringToBytes(String srcStr) {
        return stringToBytes(srcStr, 0);
    }

    /**
     * To string.
     *
     * @param bytes bytes to convert.
     * @return String
     */
    public static String bytesToString(byte[] bytes) {
        // Returns null for null or empty input. trim also strips the trailing zero bytes that
        // stringToBytes pads with.
        return bytes != null && bytes.length > 0
                ? new String(bytes, Charset.defaultCharset()).trim() : null;
    }

    /**
     * Judge if is empty characters sequence.
     *
     * @param value string
     * @return boolean
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Uses the runtime class of the argument, so pass an instance; passing a Class object yields
     * "VT@Class".
     */
    public static String TAG(Object cls) {
        return "VT@" + cls.getClass().getSimpleName();
    }
}
