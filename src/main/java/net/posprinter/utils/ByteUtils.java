/*
 * Small byte-array helpers: a spaced hex dump for log lines, and the joining of several arrays
 * into one new array in argument order.
 */
package net.posprinter.utils;

import java.io.ByteArrayOutputStream;

/**
 * Byte helpers
 */
public class ByteUtils {

    // the bytes as hex text, each followed by a space
    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as FF
            // rather than FFFFFFFF.
            builder.append(String.format("%02X ", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            outputStream.write(part, 0, part.length);
        }
        return outputStream.toByteArray();
    }
}
