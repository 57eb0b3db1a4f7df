/*
 * Reads values from a broadcast record held as an int array of byte values: little-endian 16-bit
 * readings in tenths for temperature and humidity, or a four-character name plus a zero-padded id.
 */
package com.ixvonor.dataparser;

public class BroadcastParser {

    public static double getDTemper(int[] bytes) {
        // Low byte first, then high byte shifted left by 8. For example, bytes[4]=0xEB and
        // bytes[5]=0x00 give 235, which is returned as 23.5.
        return  (bytes[4] | (bytes[5] << 8))/10.0d;
    }

    public static double getDHumidity(int[] bytes) {
        return (bytes[6] | (bytes[7] << 8))/10.0d;
    }

    public static String getProductName(int[] bytes) {
        StringBuilder sb = new StringBuilder();
        int[] product_name = {bytes[4], bytes[5], bytes[6], bytes[7]};
        int product_id = bytes[8] | (bytes[9] << 8);
        for (int charid : product_name) {
            sb.append((char)charid);
        }
        return sb.append(" "+ String.format("%04d",product_id)).toString();
    }

}
