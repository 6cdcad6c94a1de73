/*
 * Writes debug log lines under the fixed POSPrinter tag, and turns byte packets into spaced hex
 * text through ByteUtils.toHex.
 */
package net.posprinter.utils;

import android.util.Log;

import java.util.List;

/**
 * The library's logger
 */
public class PacketLogger {
    private static final String TAG = "POSPrinter";

    public static void log(byte[] data) {
        Log.d(TAG, ByteUtils.toHex(data));
    }

    /**
     * Each packet in the list becomes its own log line.
     */
    public static void log(List<byte[]> dataList) {
        for (byte[] data : dataList) {
            log(data);
        }
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }
}
