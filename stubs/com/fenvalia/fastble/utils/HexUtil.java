// Replacement of the BLE library com.fenvalia.fastble, which can't be had: only what the app calls.
package com.fenvalia.fastble.utils;

public class HexUtil {

    /**
     * "7505" gives {0x75, 0x05}; upper and lower case digits alike.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Two uppercase hex digits a byte, with a space between bytes when addSpace; null gives "".
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
