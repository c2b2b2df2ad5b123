// Stand-in for FastBle's com.clj.fastble.utils.HexUtil (FastBle is not served): hexStringToBytes only.
package com.clj.fastble.utils;

public class HexUtil {

    /** "0A1b" -> {0x0A, 0x1B}; null or "" gives null; an odd last digit is dropped. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        String hex = hexString.trim();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
