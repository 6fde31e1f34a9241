package com.pelrevex.plugin.mqtt.utils;

import io.dcloud.uniplugin.Utils;

public class ByteTool {

    /** Upper-case hex of the bytes, two digits each. */
    public static String Bytes2Hex(byte[] bytes) {
        return Utils.bytesToHexString(bytes);
    }

    /** The bytes that the hex text stands for; null for an odd length or a non-hex digit. */
    public static byte[] Hex2Bytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
