package net.posprinter.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Bitmap helpers: scaling, cutting into strips and compressing the encoded data
 */
public class BitmapUtils {

    // A bitmap wider than width is scaled down to it, keeping its aspect ratio; one that fits is
    // handed back as it is.
    public static Bitmap scale(Bitmap bitmap, int width) {
        if (bitmap.getWidth() <= width) {
            return bitmap;
        }
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // Cuts the bitmap into new bitmaps of at most rows rows each, from the top.
    public static List<Bitmap> split(int rows, Bitmap bitmap) {
        int width = bitmap.getWidth();
        List<Bitmap> strips = new ArrayList<>();
        for (int y = 0; y < bitmap.getHeight(); y += rows) {
            int height = Math.min(rows, bitmap.getHeight() - y);
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, y, width, height);
            strips.add(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        }
        return strips;
    }

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            outputStream.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return outputStream.toByteArray();
    }
}
