/*
 * Static helpers that reverse, compare and convert byte, char and int arrays. Most printers share
 * one pattern: a null array gives "null", an empty array gives "[]", and otherwise each element is
 * masked to its low 8 bits and printed in decimal or lowercase unpadded hex. Other helpers turn
 * bytes into chars, fill a fixed 27-slot int frame, and convert between byte arrays and two-digit
 * uppercase hex text.
 */
package com.ixvonor.wdluo.redwoods.meshble.util;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

/**
 * Array utilities.
 */
public final class Arrays {

    private Arrays() { /* cannot be instantiated */ }

    /**
     * Returns a reversed copy and leaves the input untouched, e.g. {1,2,3} becomes {3,2,1}.
     */
    public static byte[] reverse(byte[] array) {
        if (array == null) {
            return null;
        }
        final byte[] copy = new byte[array.length];
        for(int dest = array.length - 1, source = 0; dest >= 0; dest--, source ++) {
            copy[dest] = array[source];
        }
        return  copy;
    }

    /**
     * Reverses in place between two inclusive indexes and returns the same array, e.g. {1,2,3,4}
     * with 0 and 3 becomes {4,3,2,1}; when start >= end nothing changes.
     */
    public static byte[] reverse(byte[] array, int start, int end) {
        for( ; start < end; start++, end --) {
            byte tmp = array[end];
            array[end] = array[start];
            array[start] = tmp;
        }
        return array;
    }

    public static boolean equals(byte[] array1, byte[] array2) {
        // The same reference, including two nulls, counts as equal.
        if (array1 == array2) return true;
        if (array1 == null || array2 == null || array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }


    public static String bytesToString(byte[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        // length * 6 only sizes the buffer at the start; the builder grows if it needs more room.
        StringBuilder buf = new StringBuilder(array.length * 6);
        buf.append('[');
        int i = 0;
        // Masking prints bytes as unsigned, so (byte) -1 appears as 255.
        buf.append(array[i] & 0xFF);
        for (++i; i < array.length; i++) {
            buf.append(", ");
            buf.append(array[i]  & 0xFF);
        }
        buf.append(']');
        return buf.toString();
    }

    public static String[] convertToHexCharArray(char[] array) {
        String array_ret[] = new String[array.length];
        for(int i = 0;i < array.length; i++){
            // Chars above 0xFF keep only their low byte and there is no zero padding, so 0x0A
            // gives "0xa".
            array_ret[i] = Integer.toHexString(0xFF & array[i]);
            array_ret[i] = "0x" + array_ret[i];
        }
        return  array_ret;
    }

    public static String charToString(char[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder(array.length * 6);
        buf.append('[');
        int i = 0;
        buf.append(array[i]  & 0xFF);
        for (++i; i < array.length; i++) {
            buf.append(", ");
            buf.append(array[i]  & 0xFF);
        }
        buf.append(']');
        return buf.toString();
    }

    public static String bytesToHexString(byte[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder(array.length * 6);
        buf.append('[');
        int i = 0;
        // Example: {0x0A, (byte) 0xFF} gives "[a, ff]".
        buf.append(Integer.toHexString(array[i] & 0xFF));
        for (++i; i < array.length; i++) {
            buf.append(", ");
            buf.append(Integer.toHexString(array[i] & 0xFF));
        }
        buf.append(']');
        return buf.toString();
    }

    public static String intsToHexString(int[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder(array.length * 6);
        buf.append('[');
        int i = 0;
        // Only the low byte of each int is shown, so 0x1FF prints as "ff".
        buf.append(Integer.toHexString(array[i] & 0xFF));
        for (++i; i < array.length; i++) {
            buf.append(", ");
            buf.append(Integer.toHexString(array[i] & 0xFF));
        }
        buf.append(']');
        return buf.toString();
    }

    private static final int DATA_LEN = 27;
    /**
     * Builds a 27-slot frame: slots 0 to 10 start at zero and the input chars are copied from slot
     * 2 on, overwriting those zeros. Example: {0x41, 0x42} gives 0, 0, 0x41, 0x42 followed by
     * zeros. More than 25 chars throws ArrayIndexOutOfBoundsException.
     */
    public static int[] addIntDatas(char[] array){
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            return null;
        }
        int[] dataArray = new int[DATA_LEN];

        int[] pdu = {0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00};
        dataArray[0] = 0;
        dataArray[1] = 0;
        for (int i = 0; i < pdu.length; i++) {
            dataArray[i+2] = pdu[i];
        }
        for (int i = 0; i < array.length; i++) {
            dataArray[i+2] = array[i];
        }
        return dataArray;
    }

    public static String intsToString(int[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder(array.length * 6);
        buf.append('[');
        int i = 0;
        buf.append(array[i]  & 0xFF);
        for (++i; i < array.length; i++) {
            buf.append(", ");
            buf.append(array[i]  & 0xFF);
        }
        buf.append(']');
        return buf.toString();
    }

    public static String charToHexString(char[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder(array.length * 6);
        buf.append('[');
        int i = 0;
        buf.append(Integer.toHexString(array[i] & 0xFF));
        for (++i; i < array.length; i++) {
            buf.append(", ");
            buf.append(Integer.toHexString(array[i] & 0xFF));
        }
        buf.append(']');
        return buf.toString();
    }
    public static String charToPlainHexString(char[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder(array.length * 6);
        int i = 0;
        // Digits are not padded and have no separator, so {0x01, 0x23} gives "123".
        buf.append(Integer.toHexString(array[i] & 0xFF));
        for (++i; i < array.length; i++) {
            buf.append(Integer.toHexString(array[i] & 0xFF));
        }
        return buf.toString();
    }

    public static char[] subBytesToChars(byte[] byteArr, int start, int length){

        String[] strs = new String[byteArr.length];
        strs[0] = Integer.toHexString(byteArr[0] & 0xFF);
        for (int i = 1; i < byteArr.length; i++) {
            strs[i] = Integer.toHexString(byteArr[i] & 0xFF);
        }

        char[] arrChar = new char[length];
        // Copies length bytes from start as unsigned chars, e.g. {0x10, (byte) 0xF0, 0x05} with
        // start 1 and length 2 gives chars 240 and 5.
        for (int i = start; i < start + length; i++) {
            arrChar[i-start] = (char) (byteArr[i]&0xFF);
        }
        return arrChar;
    }

    public static char[] bytesToChars(byte[] byteArr){
        char[] arrChar = new char[byteArr.length];
        for (int i = 0; i < byteArr.length; i++) {
            // The 0xFF mask zero-extends each byte, so every char lies between 0 and 255.
            arrChar[i] = (char) (byteArr[i]&0xFF);
        }
        return arrChar;
    }

    /**
     * No brackets or spaces, e.g. {1, (byte) 0xFF} gives "1,255".
     */
    public static String bytesToCommaString(byte[] array) {
        if (array == null) {
            return "null";
        } else if (array.length == 0) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder(array.length * 6);
        int i = 0;
        buf.append(array[i] & 0xFF);
        for (++i; i < array.length; i++) {
            buf.append(",");
            buf.append(array[i]  & 0xFF);
        }
        return buf.toString();
    }

    /**
     * 获取按字节数组所构造字符串
     * 属性：
     *  array bytes[]字节数组
     *  charsetName 字符编码
     */
    public static String bytesToString(byte[] array, String charsetName) throws UnsupportedEncodingException {

        // An unknown charset name throws UnsupportedEncodingException.
        return new String(array, charsetName);
    }

    /**
     * 获取array所对应16进制字符串，字符串以separator分割
     * 属性：
     *  separator 字符分割符，当分割符为空时，对应的16进制字符串未分割
     *  array  字节数组
     */
    public static String bytesToHexString(byte[] array, String separator) {
        // Unlike the bracketed printers, null and empty both give "".
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        Formatter formatter = new Formatter(buf);
        // %02X prints a Byte as two uppercase digits of its unsigned value, so {0x0A, (byte) 0xFF}
        // with ":" gives "0A:FF".
        formatter.format("%02X", array[0]);
        for (int i = 1; i < array.length; i++) {
            // isEmpty trims first, so a separator made only of whitespace is left out as well.
            if (!Strings.isEmpty(separator)) {
                buf.append(separator);
            }
            formatter.format("%02X", array[i]);
        }
        // Closing the Formatter does not clear buf, which still holds the text.
        formatter.flush();
        formatter.close();
        return buf.toString();
    }

    /**
     * 获取HEX所对应字节
     * 属性：
     *  str 16进制字符串
     */
    public static byte[] hexToBytes(String str) {
        // Reads two hex digits per byte, so an odd-length string loses its last char ("0A1" gives
        // {0x0A}). "FF" becomes (byte) -1, and any non-hex pair throws NumberFormatException.
        byte[] ret = new byte[str.length()/2];
        for(int i = 0;i < ret.length; i++) {
            String tmp = str.substring(i*2, i*2+2);
            ret[i] = (byte) Integer.parseInt(tmp, 16);
        }
        return ret;
    }
}
