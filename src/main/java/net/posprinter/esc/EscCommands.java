package net.posprinter.esc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import net.posprinter.model.AlgorithmType;
import net.posprinter.utils.BitmapUtils;
import net.posprinter.utils.ByteUtils;

/**
 * ESC/POS command bytes
 */
public class EscCommands {

    private static final int ESC = 0x1B, GS = 0x1D, FS = 0x1C, DLE = 0x10;

    private static byte[] command(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    // ESC @ initialize
    public static byte[] initialize() {
        return command(ESC, '@');
    }

    // GS a n automatic status back
    public static byte[] autoStatusBack(int n) {
        return command(GS, 'a', n);
    }

    // FS p n m print an NV image
    public static byte[] printNvImage(int n, int m) {
        return command(FS, 'p', n, m);
    }

    // ESC p m t1 t2 cash drawer pulse
    public static byte[] cashDrawerPulse(int m, int t1, int t2) {
        return command(ESC, 'p', m, t1, t2);
    }

    // GS k m n data barcode
    public static byte[] barcode(int type, int length, String data, String charset) {
        return ByteUtils.concat(command(GS, 'k', type, length), data.getBytes(Charset.forName(charset)));
    }

    // ESC W print area in page mode
    public static byte[] pageModeArea(int xL, int xH, int yL, int yH, int dxL, int dxH, int dyL, int dyH) {
        return command(ESC, 'W', xL, xH, yL, yH, dxL, dxH, dyL, dyH);
    }

    // ESC * m nL nH data bit image
    public static byte[] bitImage(int m, int nL, int nH, byte[] data) {
        return ByteUtils.concat(command(ESC, '*', m, nL, nH), data);
    }

    // FS q n [xL xH yL yH column data] each bitmap scaled to width, in units of 8 dots
    public static byte[] defineNvImages(List<Bitmap> bitmaps, int width, AlgorithmType algorithmType) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(FS);
        outputStream.write('q');
        outputStream.write(bitmaps.size());
        for (Bitmap bitmap : bitmaps) {
            Bitmap scaled = BitmapUtils.scale(bitmap, width);
            int x = (scaled.getWidth() + 7) / 8;
            int y = (scaled.getHeight() + 7) / 8;
            byte[] image = ByteUtils.concat(command(x, x >> 8, y, y >> 8), EscImages.columns(scaled, x * 8, y * 8, algorithmType));
            outputStream.write(image, 0, image.length);
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
        return outputStream.toByteArray();
    }

    // ESC FF print the page in page mode
    public static byte[] printPage() {
        return command(ESC, 0x0C);
    }

    // ESC J n feed n dots
    public static byte[] feedDots(int n) {
        return command(ESC, 'J', n);
    }

    // GS V m n cut after feeding n
    public static byte[] feedAndCut(int m, int n) {
        return command(GS, 'V', m, n);
    }

    // GS ( k QR code: model 2, module size, error level, store the data, print it
    public static byte[] qrCode(int size, int level, String text, String charset) {
        byte[] data = text.getBytes(Charset.forName(charset));
        int length = data.length + 3;
        return ByteUtils.concat(command(GS, '(', 'k', 4, 0, '1', 'A', '2', 0),
                command(GS, '(', 'k', 3, 0, '1', 'C', size),
                command(GS, '(', 'k', 3, 0, '1', 'E', level),
                command(GS, '(', 'k', length, length >> 8, '1', 'P', '0'), data,
                command(GS, '(', 'k', 3, 0, '1', 'Q', '0'));
    }

    // ESC L page mode
    public static byte[] pageMode() {
        return command(ESC, 'L');
    }

    // ESC a n justification
    public static byte[] align(int n) {
        return command(ESC, 'a', n);
    }

    // GS $ absolute vertical position in page mode
    public static byte[] pageAbsoluteVertical(int nL, int nH) {
        return command(GS, '$', nL, nH);
    }

    // ESC S standard mode
    public static byte[] standardMode() {
        return command(ESC, 'S');
    }

    // ESC t n code page
    public static byte[] codePage(int n) {
        return command(ESC, 't', n);
    }

    // ESC $ absolute horizontal position
    public static byte[] absoluteHorizontal(int nL, int nH) {
        return command(ESC, '$', nL, nH);
    }

    // ESC 2 default line spacing
    public static byte[] defaultLineSpacing() {
        return command(ESC, '2');
    }

    // GS ! n character size
    public static byte[] characterSize(int n) {
        return command(GS, '!', n);
    }

    // ESC \ relative horizontal position
    public static byte[] relativeHorizontal(int nL, int nH) {
        return command(ESC, '\\', nL, nH);
    }

    // GS V m cut
    public static byte[] cut(int m) {
        return command(GS, 'V', m);
    }

    // GS \ relative vertical position in page mode
    public static byte[] pageRelativeVertical(int nL, int nH) {
        return command(GS, '\\', nL, nH);
    }

    // printer setting: the default code page
    public static byte[] defaultCodePageSetting(int n) {
        return command(0x1F, 0x1B, 0x1F, 0xC0, n);
    }

    // ESC M n character font
    public static byte[] font(int n) {
        return command(ESC, 'M', n);
    }

    // GS H n position of the barcode's text
    public static byte[] hriPosition(int n) {
        return command(GS, 'H', n);
    }

    // ESC E n bold
    public static byte[] bold(int n) {
        return command(ESC, 'E', n);
    }

    // ESC { n upside down
    public static byte[] upsideDown(int n) {
        return command(ESC, '{', n);
    }

    // ESC V n 90-degree rotation
    public static byte[] rotate90(int n) {
        return command(ESC, 'V', n);
    }

    // ESC - n underline
    public static byte[] underline(int n) {
        return command(ESC, '-', n);
    }

    // ESC T n print direction in page mode
    public static byte[] pageDirection(int n) {
        return command(ESC, 'T', n);
    }

    // GS B n reverse
    public static byte[] reverse(int n) {
        return command(GS, 'B', n);
    }

    // DLE EOT n real-time status
    public static byte[] realTimeStatus(int n) {
        return command(DLE, 0x04, n);
    }

    // GS h n barcode height
    public static byte[] barcodeHeight(int n) {
        return command(GS, 'h', n);
    }

    // GS w n barcode width
    public static byte[] barcodeWidth(int n) {
        return command(GS, 'w', n);
    }

    // ESC SP n right-side character spacing
    public static byte[] rightSpacing(int n) {
        return command(ESC, ' ', n);
    }

    // printer setting: whether Chinese characters are printed
    public static byte[] chinesePrintingSetting(int n) {
        return command(0x1F, 0x1B, 0x1F, 0xC1, n);
    }

    // ESC 3 n line spacing
    public static byte[] lineSpacing(int n) {
        return command(ESC, '3', n);
    }
}
