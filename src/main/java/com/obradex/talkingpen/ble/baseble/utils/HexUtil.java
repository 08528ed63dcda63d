package com.obradex.talkingpen.ble.baseble.utils;

/**
 * Hex dumps of BLE packets for the logs.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex, two digits per byte and no separator: {0x10, (byte) 0xCC} gives "10cc".
     * Null or empty gives "".
     */
    public static String encodeHexStr(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0x0F drops the sign bits that >> 4 copies in for negative bytes: (byte) 0xCC
            // gives 12, digit 'c'.
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}
