/*
 * Drives a POSPrinter over a NetPort that PrinterFixture connects to a local server, and checks
 * the exact ESC/POS bytes that server receives for text, bitmaps, barcodes, feeds, page mode and
 * settings. Expected bytes come from PrinterFixture.bytes, where strings are encoded in the
 * library charset and characters and integers become single bytes. Asynchronous calls report codes
 * into results, and the tests poll that list with await. Every test gets a fresh fixture in
 * connect and closes it afterwards.
 */
package net.posprinter;

import static net.posprinter.PrinterFixture.await;
import static net.posprinter.PrinterFixture.bytes;
import static net.posprinter.PrinterFixture.halfRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

import net.posprinter.model.AlgorithmType;

@RunWith(RobolectricTestRunner.class)
public class POSPrinterTest {
    private PrinterFixture fixture;
    private POSPrinter printer;
    private final List<Integer> results = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws IOException {
        fixture = new PrinterFixture().connect();
        printer = new POSPrinter(fixture.port);
    }

    @After
    public void close() throws IOException {
        fixture.close();
    }

    /**
     * received waits for expected.length bytes but returns everything received so far, so an extra
     * byte already sent also fails the comparison.
     */
    private void assertPrinted(byte[] expected) {
        assertArrayEquals(expected, fixture.received(expected.length));
    }

    @Test
    public void printsStyledText() {
        // Expected: alignment 1, then GS B, ESC E, ESC V and ESC - switched on and GS ! 0x11
        // before Hi, and afterwards all of them reset to 0; the printString text goes out bare.
        printer.printString("中文").printText("Hi", 1, 0x01 | 0x08 | 0x10 | 0x80, 0x11);
        assertPrinted(bytes("中文", 0x1B, 'a', 1, 0x1D, 'B', 1, 0x1B, 'E', 1, 0x1B, 'V', 1, 0x1B, '-', 1,
                0x1D, '!', 0x11, "Hi", 0x1B, 'a', 0, 0x1D, 'B', 0, 0x1B, 'E', 0, 0x1B, 'V', 0, 0x1B, '-', 0,
                0x1D, '!', 0));
    }

    @Test
    public void printsBitmapAsRasterStripsScaledToPrintWidth() {
        Bitmap wide = Bitmap.createScaledBitmap(halfRow(2), 32, 4, false);
        printer.printBitmap(halfRow(2), 1, 384).printBitmap(wide, 0, 16);
        byte[] received = fixture.received(34);
        // GS v 0 header: m 0, a width of 2 bytes (16 dots / 8) and a height of 2 rows, each low
        // byte first. Row 0 follows as FF 00 for its black left half, and row 1 as 00 00.
        assertArrayEquals(bytes(0x1B, 'a', 1, 0x1D, 'v', '0', 0, 2, 0, 2, 0, 0xFF, 0, 0, 0, 0x1B, 'a', 0),
                Arrays.copyOf(received, 18));
        // 32 x 4 scaled down to 16 x 2
        assertArrayEquals(bytes(0x1B, 'a', 0, 0x1D, 'v', '0', 0, 2, 0, 2, 0), Arrays.copyOfRange(received, 18, 29));
    }

    @Test
    public void printsBitmapFile() throws IOException {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            halfRow(2).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        printer.printBitmap(file.getPath(), 0, 384);
        assertPrinted(bytes(0x1B, 'a', 0, 0x1D, 'v', '0', 0, 2, 0, 2, 0, 0xFF, 0, 0, 0, 0x1B, 'a', 0));
    }

    @Test
    public void printsCompressedAndTwoColourBitmaps() throws Exception {
        printer.printBitmapCompress(halfRow(2), 0, 384);
        byte[] received = fixture.received(15);
        // Byte 11, the first after the 11-byte GS v 1 header, is read as the deflated length. The
        // deflated data starts at offset 15 and is followed by ESC a 0.
        int length = received[11] & 0xff;
        assertArrayEquals(bytes(0x1B, 'a', 0, 0x1D, 'v', '1', 0, 2, 0, 2, 0), Arrays.copyOf(received, 11));
        byte[] raster = new byte[4];
        Inflater inflater = new Inflater();
        inflater.setInput(fixture.received(15 + length + 3), 15, length);
        assertEquals(4, inflater.inflate(raster));
        assertArrayEquals(bytes(0xFF, 0, 0, 0), raster);

        printer.printTwoColorBitmap(halfRow(2), 0, 384, 0, 1);
        byte[] all = fixture.received(15 + length + 3 + 24);
        // The two-colour job is the plain raster placed between ESC r 1 and ESC r 0, inside the
        // alignment commands.
        assertArrayEquals(bytes(0x1B, 'a', 0, 0x1B, 'r', 1, 0x1D, 'v', '0', 0, 2, 0, 2, 0, 0xFF, 0, 0, 0,
                0x1B, 'r', 0, 0x1B, 'a', 0), Arrays.copyOfRange(all, all.length - 24, all.length));
    }

    @Test
    public void greyImagesCutAtMidGreyMeanOrDither() {
        Bitmap grey = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(140, 140, 140));
        grey.setPixel(0, 0, Color.rgb(100, 100, 100));
        grey.setPixel(7, 0, Color.TRANSPARENT);
        printer.printBitmap(grey, 0, 384, 0, AlgorithmType.None)
                .printBitmap(grey, 0, 384, 0, AlgorithmType.Threshold)
                .printBitmap(grey, 0, 384, 1);
        // Each job is 15 bytes: ESC a 0, the 8-byte GS v 0 header for a 1-byte row, the single
        // data byte at offset 11, and ESC a 0. The leftmost dot is the high bit, so 0x80 is pixel
        // 0 alone.
        byte[] received = fixture.received(3 * 15);
        // mid grey: only the dark pixel; the mean: all grey ones; dithering: every other dot
        assertEquals(0x80, received[11] & 0xff);
        assertEquals(0xFE, received[15 + 11] & 0xff);
        assertEquals(0xAA, received[30 + 11] & 0xff);
    }

    @Test
    public void printsBitImageColumnsInSelectedMode() {
        // Mode 33 sends three bytes per column and mode 0 sends one, so 16 columns give 48 and 16
        // bytes. Only the first eight columns have their top dot set, as 0x80 in the top byte, and
        // each image ends with a line feed and ESC 2.
        printer.selectBitmapModel(33, 16, halfRow(2)).selectBitmapModel(0, 16, halfRow(2));
        byte[] columns24 = new byte[48];
        byte[] columns8 = new byte[16];
        for (int x = 0; x < 8; x++) {
            columns24[3 * x] = (byte) 0x80;
            columns8[x] = (byte) 0x80;
        }
        assertPrinted(bytes(0x1B, '*', 33, 16, 0, columns24, '\n', 0x1B, '2',
                0x1B, '*', 0, 16, 0, columns8, '\n', 0x1B, '2'));
    }

    @Test
    public void printsBarcodeQrCodeAndPdf417() {
        printer.printBarCode("123456", 73).printQRCode("hi").printPDF417("ab");
        byte[] received = fixture.received(136);
        // pL and pH count the bytes after them: the store command for hi has 3 fixed bytes plus 2
        // data bytes, which gives 5, 0.
        assertArrayEquals(bytes(0x1B, 'a', 1, 0x1D, 'H', 2, 0x1D, 'w', 3, 0x1D, 'h', 162, 0x1D, 'k', 73, 6,
                "123456", 0x1B, 'a', 0,
                0x1B, 'a', 1, 0x1D, '(', 'k', 4, 0, '1', 'A', '2', 0, 0x1D, '(', 'k', 3, 0, '1', 'C', 8,
                0x1D, '(', 'k', 3, 0, '1', 'E', 0x30, 0x1D, '(', 'k', 5, 0, '1', 'P', '0', "hi",
                0x1D, '(', 'k', 3, 0, '1', 'Q', '0', 0x1B, 'a', 0), Arrays.copyOf(received, 74));
        // error correction: a level (m = 0x30, n = 0x30 + level), then a ratio (m = 0x31, n = ratio)
        assertArrayEquals(bytes(0x1D, '(', 'k', 4, 0, 0x30, 'E', 0x30, 0x30), Arrays.copyOfRange(received, 109, 118));
        assertArrayEquals(bytes(0x1D, '(', 'k', 5, 0, 0x30, 'P', 0x30, "ab", 0x1D, '(', 'k', 3, 0, 0x30, 'Q', 0x30),
                Arrays.copyOfRange(received, received.length - 18, received.length));
        printer.printPDF417("ab", 3, 3, 0, 0, 0x31, 5, 0);
        assertArrayEquals(bytes(0x1D, '(', 'k', 4, 0, 0x30, 'E', 0x31, 5),
                Arrays.copyOfRange(fixture.received(136 + 62), 136 + 35, 136 + 44));
    }

    @Test
    public void feedsCutsAndOpensCashDrawer() {
        printer.feedLine(2).feedDot(30).cutPaper().cutHalfAndFeed(5).openCashBox(0);
        // Expected: two line feeds, ESC J 30, GS V 1, GS V 66 with 5, and ESC p on pin 0 with the
        // times 30 and 255.
        assertPrinted(bytes(0x0A, 0x0A, 0x1B, 'J', 30, 0x1D, 'V', 1, 0x1D, 'V', 66, 5, 0x1B, 'p', 0, 30, 255));
    }

    @Test
    public void printsInPageMode() {
        printer.setPageModel(true).setPrintArea(10, 20, 300, 400).setPrintDirection(1)
                .setAbsoluteHorizontal(300).setRelativeHorizontal(5).setAbsoluteVertical(2)
                .setRelativeVertical(260).printPageModelData().setPageModel(false);
        // 16-bit values go low byte first. The area 300 x 400 becomes 44, 1 and 144, 1 (300 = 256
        // + 44, 400 = 256 + 144), the absolute horizontal 300 is again 44, 1, and the relative
        // vertical 260 becomes 4, 1. ESC FF prints the page and ESC S returns to standard mode.
        assertPrinted(bytes(0x1B, 'L', 0x1B, 'W', 10, 0, 20, 0, 44, 1, 144, 1, 0x1B, 'T', 1, 0x1B, '$', 44, 1,
                0x1B, '\\', 5, 0, 0x1D, '$', 2, 0, 0x1D, '\\', 4, 1, 0x1B, 0x0C, 0x1B, 'S'));
    }

    @Test
    public void sendsPrinterSettings() {
        // A negative spacing is expected as ESC 2, the default spacing, while 40 goes out as ESC 3
        // 40.
        printer.initializePrinter().setLineSpacing(-1).setLineSpacing(40).setTurnUpsideDownMode(true)
                .selectCodePage(16).selectCharacterFont(1).setCharRightSpace((byte) 2)
                .openOrCloseAutoReturnPrintState(1).setTwoColorMode(true);
        printer.setDensity((byte) 9);
        assertPrinted(bytes(0x1B, '@', 0x1B, '2', 0x1B, '3', 40, 0x1B, '{', 1, 0x1B, 't', 16, 0x1B, 'M', 1,
                0x1B, ' ', 2, 0x1D, 'a', 1, 0x1B, 0x19, 1, 0x1F, 0x1B, 0x1F, 0x13, 0x14, 8));
    }

    @Test
    public void downloadsAndPrintsNvImages() {
        // FS q gives 1 image with a width of 2 and a height of 1 in 8-dot units, so 2 * 1 * 8 = 16
        // column bytes follow. FS p 1 0 then prints image 1 in mode 0.
        printer.downloadNVImage(Collections.singletonList(halfRow(2)), 384).printNVImage(1, 0);
        byte[] columns = new byte[16];
        for (int x = 0; x < 8; x++) {
            columns[x] = (byte) 0x80;
        }
        assertPrinted(bytes(0x1C, 'q', 1, 2, 0, 1, 0, columns, 0x1C, 'p', 1, 0));
    }

    @Test
    public void sendsNetworkAndBluetoothSettings() {
        byte[] ip = {(byte) 192, (byte) 168, 1, 50};
        byte[] mask = {(byte) 255, (byte) 255, (byte) 255, 0};
        byte[] gateway = {(byte) 192, (byte) 168, 1, 1};
        printer.setIp(ip);
        printer.setNetAll(ip, mask, gateway, true);
        printer.setBluetooth("BT", "1234");
        printer.wifiConfig(ip, mask, gateway, "net", "", (byte) 2);
        assertPrinted(bytes(0x1F, 0x1B, 0x1F, 0x22, ip,
                0x1F, 0x1B, 0x1F, 0x91, 0, 'I', 0xFA, 1, 0x5A, ip, mask, gateway,
                0x1F, 0x1B, 0x1F, "bts\r\nAT+NAMEBT\r\nAT+PIN1234\r\n\r\n", 0, 0,
                ip, mask, gateway, 2, "net", 0, 0));
    }

    @Test
    public void transactionBuffersUntilTransactionPrint() {
        printer.setTransaction(true);
        printer.printString("A").printString("B");
        printer.initializePrinter();
        printer.transactionPrint(results::add);
        await(() -> results.contains(0));
        // This is checked only after the callback reported 0, so the buffered AB and ESC @ must
        // have reached the server by then, with nothing sent ahead of them.
        assertArrayEquals(bytes("AB", 0x1B, '@'), fixture.standIn.received());
    }

    @Test
    public void printerStatusFollowsTheStatusBytes() {
        // Each status check is expected to send DLE EOT 2 and then DLE EOT 4. With paperNearEnd
        // set, the reported code becomes 12, and after closeSync it is -3.
        printer.printerStatus(results::add);
        await(() -> results.size() == 1);
        fixture.standIn.paperNearEnd = true;
        printer.printerStatus(results::add);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(0, 12), results);
        // DLE EOT 2, then DLE EOT 4 for the paper
        assertPrinted(bytes(0x10, 4, 2, 0x10, 4, 4, 0x10, 4, 2, 0x10, 4, 4));

        fixture.port.closeSync();
        printer.printerStatus(results::add);
        await(() -> results.size() == 3);
        assertEquals(-3, (int) results.get(2));
    }

    @Test
    public void checksCashDrawerAndRawStatus() {
        printer.cashBoxCheck(results::add);
        await(() -> results.size() == 1);
        fixture.standIn.drawerOpen = true;
        printer.cashBoxCheck(results::add);
        await(() -> results.size() == 2);
        List<byte[]> data = new CopyOnWriteArrayList<>();
        printer.printerCheck(3, 2000, data::add);
        await(() -> data.size() == 1);
        assertEquals(Arrays.asList(0, 1), results);
        assertArrayEquals(new byte[]{0x12}, data.get(0));
    }

    @Test
    public void sendDataReportsWhetherThePrinterAnswered() {
        // DLE EOT 1 draws a reply, reported as 1, while a lone x gets none and is reported as 0.
        printer.sendData(new byte[]{0x10, 4, 1}, results::add);
        await(() -> results.size() == 1);
        printer.sendData(new byte[]{'x'}, results::add);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(1, 0), results);
    }
}
