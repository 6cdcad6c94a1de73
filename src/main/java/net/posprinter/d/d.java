package net.posprinter.d;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import net.posprinter.model.AlgorithmType;
import net.posprinter.utils.BitmapUtils;

/**
 * ESC/POS command bytes
 */
public class d {

    private static final int ESC = 0x1B, GS = 0x1D, FS = 0x1C, DLE = 0x10;

    private static byte[] command(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            outputStream.write(part, 0, part.length);
        }
        return outputStream.toByteArray();
    }

    // ESC @ initialize
    public static byte[] a() {
        return command(ESC, '@');
    }

    // GS a n automatic status back
    public static byte[] a(int n) {
        return command(GS, 'a', n);
    }

    // FS p n m print an NV image
    public static byte[] a(int n, int m) {
        return command(FS, 'p', n, m);
    }

    // ESC p m t1 t2 cash drawer pulse
    public static byte[] a(int m, int t1, int t2) {
        return command(ESC, 'p', m, t1, t2);
    }

    // GS k m n data barcode
    public static byte[] a(int type, int length, String data, String charset) {
        return join(command(GS, 'k', type, length), data.getBytes(Charset.forName(charset)));
    }

    // ESC W print area in page mode
    public static byte[] a(int xL, int xH, int yL, int yH, int dxL, int dxH, int dyL, int dyH) {
        return command(ESC, 'W', xL, xH, yL, yH, dxL, dxH, dyL, dyH);
    }

    // ESC * m nL nH data bit image
    public static byte[] a(int m, int nL, int nH, byte[] data) {
        return join(command(ESC, '*', m, nL, nH), data);
    }

    // FS q n [xL xH yL yH column data] each bitmap scaled to width, in units of 8 dots
    public static byte[] a(List<Bitmap> bitmaps, int width, AlgorithmType algorithmType) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(FS);
        outputStream.write('q');
        outputStream.write(bitmaps.size());
        for (Bitmap bitmap : bitmaps) {
            Bitmap scaled = BitmapUtils.scale(bitmap, width);
            int x = (scaled.getWidth() + 7) / 8;
            int y = (scaled.getHeight() + 7) / 8;
            byte[] image = join(command(x, x >> 8, y, y >> 8), b.columns(scaled, x * 8, y * 8, algorithmType));
            outputStream.write(image, 0, image.length);
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
        return outputStream.toByteArray();
    }

    // ESC FF print the page in page mode
    public static byte[] b() {
        return command(ESC, 0x0C);
    }

    // ESC J n feed n dots
    public static byte[] b(int n) {
        return command(ESC, 'J', n);
    }

    // GS V m n cut after feeding n
    public static byte[] b(int m, int n) {
        return command(GS, 'V', m, n);
    }

    // GS ( k QR code: model 2, module size, error level, store the data, print it
    public static byte[] b(int size, int level, String text, String charset) {
        byte[] data = text.getBytes(Charset.forName(charset));
        int length = data.length + 3;
        return join(command(GS, '(', 'k', 4, 0, '1', 'A', '2', 0),
                command(GS, '(', 'k', 3, 0, '1', 'C', size),
                command(GS, '(', 'k', 3, 0, '1', 'E', level),
                command(GS, '(', 'k', length, length >> 8, '1', 'P', '0'), data,
                command(GS, '(', 'k', 3, 0, '1', 'Q', '0'));
    }

    // ESC L page mode
    public static byte[] c() {
        return command(ESC, 'L');
    }

    // ESC a n justification
    public static byte[] c(int n) {
        return command(ESC, 'a', n);
    }

    // GS $ absolute vertical position in page mode
    public static byte[] c(int nL, int nH) {
        return command(GS, '$', nL, nH);
    }

    // ESC S standard mode
    public static byte[] d() {
        return command(ESC, 'S');
    }

    // ESC t n code page
    public static byte[] d(int n) {
        return command(ESC, 't', n);
    }

    // ESC $ absolute horizontal position
    public static byte[] d(int nL, int nH) {
        return command(ESC, '$', nL, nH);
    }

    // ESC 2 default line spacing
    public static byte[] e() {
        return command(ESC, '2');
    }

    // GS ! n character size
    public static byte[] e(int n) {
        return command(GS, '!', n);
    }

    // ESC \ relative horizontal position
    public static byte[] e(int nL, int nH) {
        return command(ESC, '\\', nL, nH);
    }

    // GS V m cut
    public static byte[] f(int m) {
        return command(GS, 'V', m);
    }

    // GS \ relative vertical position in page mode
    public static byte[] f(int nL, int nH) {
        return command(GS, '\\', nL, nH);
    }

    // printer setting: the default code page
    public static byte[] g(int n) {
        return command(0x1F, 0x1B, 0x1F, 0xC0, n);
    }

    // ESC M n character font
    public static byte[] h(int n) {
        return command(ESC, 'M', n);
    }

    // GS H n position of the barcode's text
    public static byte[] i(int n) {
        return command(GS, 'H', n);
    }

    // ESC E n bold
    public static byte[] j(int n) {
        return command(ESC, 'E', n);
    }

    // ESC { n upside down
    public static byte[] k(int n) {
        return command(ESC, '{', n);
    }

    // ESC V n 90-degree rotation
    public static byte[] l(int n) {
        return command(ESC, 'V', n);
    }

    // ESC - n underline
    public static byte[] m(int n) {
        return command(ESC, '-', n);
    }

    // ESC T n print direction in page mode
    public static byte[] n(int n) {
        return command(ESC, 'T', n);
    }

    // GS B n reverse
    public static byte[] o(int n) {
        return command(GS, 'B', n);
    }

    // DLE EOT n real-time status
    public static byte[] p(int n) {
        return command(DLE, 0x04, n);
    }

    // GS h n barcode height
    public static byte[] q(int n) {
        return command(GS, 'h', n);
    }

    // GS w n barcode width
    public static byte[] r(int n) {
        return command(GS, 'w', n);
    }

    // ESC SP n right-side character spacing
    public static byte[] s(int n) {
        return command(ESC, ' ', n);
    }

    // printer setting: whether Chinese characters are printed
    public static byte[] t(int n) {
        return command(0x1F, 0x1B, 0x1F, 0xC1, n);
    }

    // ESC 3 n line spacing
    public static byte[] u(int n) {
        return command(ESC, '3', n);
    }
}
