/*
 * Static helpers that read a little-endian int, format bytes as hex, and cut a zero-terminated
 * string out of a byte array.
 */
package com.velrevia.tools;

/**
 * 字节数组工具
 * */
public class Packet {

    public static int byteArrayToInt_Little(byte[] data, int pos) {
        // Masking with 0xff stops sign extension: {0x80, 0x02, 0, 0} gives 0x0280, which is 640.
        // pos+3 must lie inside the array.
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
    }

    public static String getHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < len && i < data.length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }

    /** 以 0 结尾的字符串 */
    public static String getString(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0)
            len++;
        // Decodes with the platform default charset and trims surrounding whitespace; an array
        // with no zero byte is used whole.
        return new String(data, 0, len).trim();
    }
}
