/*
 * Reads and writes 16-, 32- and 64-bit integers in byte arrays, and formats bytes as hexadecimal
 * text. Every integer method puts the least significant byte at offset and the most significant
 * byte last, whatever the method name says. None of them checks bounds.
 */
package com.lordanex.lordanex;

public class ParserHelpers {
    public static short getShortBE(byte b[], int offset) {
        // Each byte is masked with 0xFF to stop sign extension. For example, {0x34, 0x12} gives
        // 0x1234.
        return (short) ((b[offset] & 0xFF) + ((b[offset + 1] & 0xFF) << 8));
    }

    public static void setShorBE(short v, byte b[], int offset) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >>> 8);
    }

    public static int getIntBE(byte b[], int offset) {
        int i = 0;
        for (int t = 0; t < 4; t++)
            i += (b[offset + t] & 0xFF) << (t * 8);
        return i;
    }

    public static void setIntBE(int v, byte b[], int offset) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >>> 8);
        b[offset + 2] = (byte) (v >>> 16);
        b[offset + 3] = (byte) (v >>> 24);
    }

    public static void setLongBE(long v, byte b[], int offset) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >>> 8);
        b[offset + 2] = (byte) (v >>> 16);
        b[offset + 3] = (byte) (v >>> 24);
        b[offset + 4] = (byte) (v >>> 32);
        b[offset + 5] = (byte) (v >>> 40);
        b[offset + 6] = (byte) (v >>> 48);
        b[offset + 7] = (byte) (v >>> 56);
    }

    public static long getLongBE(byte b[], int offset) {
        long i = 0;
        for (int t = 0; t < 8; t++)
            i += ((long) b[offset + t] & 0xFF) << (t * 8);
        return i;
    }

    public static String getHexString(byte[] data) {
        return getHexString(data, 0, data.length);
    }

    public static String getHexString(byte[] data, int from, int to) {
        return getHexString(data, from, to, true);
    }

    public static String getHexStringNoSpaces(byte[] data) {
        return getHexString(data, 0, data.length, false);
    }

    public static String getHexStringNoSpaces(byte[] data, int from, int to) {
        return getHexString(data, from, to, false);
    }

    private static String getHexString(byte[] data, int from, int to, boolean withSpaces) {
        StringBuffer str = new StringBuffer();
        // The loop stops at to or at the array end, whichever comes first, so a too-large to is
        // clamped.
        for (int i = from; i < to && i < data.length; i++) {
            str.append(String.format("%02X", data[i]));
            // A space goes only between bytes, never after the last one. For example, {0x0A, 0xFF}
            // gives "0A FF".
            if (withSpaces && i < to - 1 && i < data.length - 1)
                str.append(" ");
        }
        return str.toString();
    }

    public static String getExceptionDesription(Exception ex) {
        StringBuilder exMsg = new StringBuilder(ex.toString());
        for (StackTraceElement t : ex.getStackTrace()) {
            exMsg.append("\n\t");
            exMsg.append(t.toString());
        }
        return exMsg.toString();
    }
}
