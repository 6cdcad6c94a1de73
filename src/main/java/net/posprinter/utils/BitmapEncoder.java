package net.posprinter.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

import net.posprinter.model.AlgorithmType;

/**
 * Encodes a bitmap as 1-bit rows of (width + 7) / 8 bytes, the leftmost pixel in the high bit
 */
public class BitmapEncoder {

    /**
     * @param printedDotIsZero true where a printed dot is 0 (TSPL's BITMAP), false where it is 1
     *                         (ESC/POS raster)
     */
    public static byte[] encode(Bitmap bitmap, AlgorithmType algorithmType, boolean printedDotIsZero) {
        return encode(bitmap, algorithmType, printedDotIsZero, false);
    }

    /**
     * @param dither spreads each pixel's error over its neighbours (Floyd-Steinberg), for grey images
     */
    public static byte[] encode(Bitmap bitmap, AlgorithmType algorithmType, boolean printedDotIsZero,
                                boolean dither) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] grey = new int[width * height];
        bitmap.getPixels(grey, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int i = 0; i < grey.length; i++) {
            int pixel = grey[i];
            int luminance = (((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000;
            // transparent is white
            grey[i] = 255 - (255 - luminance) * (pixel >>> 24) / 255;
            sum += grey[i];
        }
        int threshold = algorithmType == AlgorithmType.Threshold && grey.length > 0 ? (int) (sum / grey.length) : 128;
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[widthBytes * height];
        // white everywhere, the padding past the width included; each black pixel flips its bit
        Arrays.fill(data, printedDotIsZero ? (byte) 0xff : 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = grey[y * width + x];
                boolean black = value < threshold;
                if (dither) {
                    int error = value - (black ? 0 : 255);
                    spread(grey, width, height, x + 1, y, error * 7 / 16);
                    spread(grey, width, height, x - 1, y + 1, error * 3 / 16);
                    spread(grey, width, height, x, y + 1, error * 5 / 16);
                    spread(grey, width, height, x + 1, y + 1, error / 16);
                }
                if (black) {
                    data[y * widthBytes + x / 8] ^= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    private static void spread(int[] grey, int width, int height, int x, int y, int error) {
        if (x >= 0 && x < width && y < height) {
            grey[y * width + x] += error;
        }
    }
}
