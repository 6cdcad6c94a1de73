package net.posprinter.esc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import net.posprinter.model.AlgorithmType;
import net.posprinter.utils.BitmapEncoder;
import net.posprinter.utils.BitmapUtils;

/**
 * ESC/POS image commands. mode is the callers' pixsAlgClipGrey: 0 a mono image, 1 a grey one, which
 * is dithered unless AlgorithmType.Threshold sets the threshold.
 */
public class EscImages {

    // GS v 0: one strip as a raster image
    public static byte[] raster(int mode, Bitmap bitmap, AlgorithmType algorithmType) {
        return rasterCommand('0', bitmap, rows(mode, bitmap, algorithmType), false);
    }

    // compressed raster: GS v 0's layout under function '1', the compressed data after its length
    public static byte[] compressedRaster(int mode, Bitmap bitmap) {
        return rasterCommand('1', bitmap, BitmapUtils.compress(rows(mode, bitmap, AlgorithmType.None)), true);
    }

    // the raster printed in colour 0 black or 1 red (ESC r), then ESC r back to black
    public static byte[] colorRaster(int mode, Bitmap bitmap, int color) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(0x1B);
        outputStream.write('r');
        outputStream.write(color);
        byte[] raster = raster(mode, bitmap, AlgorithmType.None);
        outputStream.write(raster, 0, raster.length);
        outputStream.write(0x1B);
        outputStream.write('r');
        outputStream.write(0);
        return outputStream.toByteArray();
    }

    // column data of ESC * 32/33: 24 dots, 3 bytes a column
    public static byte[] columns24(Bitmap bitmap, int width) {
        return columns(bitmap, width, 24, AlgorithmType.None);
    }

    // column data of ESC * 0/1: 8 dots, 1 byte a column
    public static byte[] columns8(Bitmap bitmap, int width) {
        return columns(bitmap, width, 8, AlgorithmType.None);
    }

    // width columns of dots / 8 bytes each, the top dot in the high bit; white past the bitmap
    static byte[] columns(Bitmap bitmap, int width, int dots, AlgorithmType algorithmType) {
        byte[] rows = BitmapEncoder.encode(bitmap, algorithmType, false);
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int columnBytes = dots / 8;
        byte[] data = new byte[width * columnBytes];
        for (int x = 0; x < Math.min(width, bitmap.getWidth()); x++) {
            for (int y = 0; y < Math.min(dots, bitmap.getHeight()); y++) {
                if ((rows[y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
                    data[x * columnBytes + y / 8] |= (byte) (0x80 >> (y % 8));
                }
            }
        }
        return data;
    }

    private static byte[] rows(int mode, Bitmap bitmap, AlgorithmType algorithmType) {
        return BitmapEncoder.encode(bitmap, algorithmType, false, mode == 1 && algorithmType == AlgorithmType.None);
    }

    // GS v function m xL xH yL yH [length as 4 bytes, low first] data
    private static byte[] rasterCommand(int function, Bitmap bitmap, byte[] data, boolean withLength) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] head = new byte[]{0x1D, 'v', (byte) function, 0, (byte) widthBytes, (byte) (widthBytes >> 8),
                (byte) height, (byte) (height >> 8)};
        outputStream.write(head, 0, head.length);
        if (withLength) {
            for (int i = 0; i < 4; i++) {
                outputStream.write(data.length >> (8 * i));
            }
        }
        outputStream.write(data, 0, data.length);
        return outputStream.toByteArray();
    }
}
