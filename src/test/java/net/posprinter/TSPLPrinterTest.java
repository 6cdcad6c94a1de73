/*
 * Drives a TSPLPrinter over the PrinterFixture connection and compares the TSPL text and bitmap
 * bytes the server receives. It then checks the batch-response callback against both the answering
 * server and a socket that never replies.
 */
package net.posprinter;

import static net.posprinter.PrinterFixture.await;
import static net.posprinter.PrinterFixture.bytes;
import static net.posprinter.PrinterFixture.halfRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

import net.posprinter.model.AlgorithmType;
import net.posprinter.port.NetPort;

@RunWith(RobolectricTestRunner.class)
public class TSPLPrinterTest {
    private PrinterFixture fixture;
    private TSPLPrinter printer;
    private final List<Integer> results = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws IOException {
        fixture = new PrinterFixture().connect();
        printer = new TSPLPrinter(fixture.port);
    }

    @After
    public void close() throws IOException {
        fixture.close();
    }

    @Test
    public void printsLabelCommands() {
        printer.sizeMm(40, 30).gapMm(2, 0).direction(1).text(10, 20, "TSS24.BF2", "Hi")
                .barcode(10, 60, "128", 40, "123").box(0, 0, 100, 50, 2).print(2);
        // Options that are not set take defaults: DIRECTION gets a second value of 0, TEXT gets
        // rotation 0 and scales 1,1, and BARCODE gets 1, 0, 2, 2 before its content.
        String expected = "SIZE 40.0,30.0\r\nGAP 2.0,0.0\r\nDIRECTION 1,0\r\nTEXT 10,20,\"TSS24.BF2\",0,1,1,\"Hi\"\r\n"
                + "BARCODE 10,60,\"128\",40,1,0,2,2,\"123\"\r\nBOX 0,0,100,50,2\r\nPRINT 2\r\n";
        assertEquals(expected, new String(fixture.received(expected.length())));
    }

    @Test
    public void printsBitmapPlainCompressedAndFromBase64() throws Exception {
        printer.bitmap(0, 0, 0, 384, halfRow(1));
        // halfRow(1) is 2 bytes wide and 1 row high. Black dots are 0 bits here, so the black left
        // half is 0x00 and the white half is 0xFF.
        byte[] plain = bytes("BITMAP 0,0,2,1,0,", 0x00, 0xFF, "\r\n");
        assertArrayEquals(plain, fixture.received(plain.length));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        halfRow(1).compress(Bitmap.CompressFormat.PNG, 100, png);
        printer.bitmapBase64(0, 0, 0, 384, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(),
                Base64.DEFAULT), AlgorithmType.Threshold);
        // The data URL decodes back to the same image, and Threshold on pure black and white
        // yields the very same command.
        assertArrayEquals(bytes(plain, plain), fixture.received(2 * plain.length));

        printer.bitmapCompression(0, 0, 0, 384, halfRow(1), AlgorithmType.None);
        String head = new String(fixture.received(2 * plain.length + 20), 2 * plain.length, 20);
        int length = Integer.parseInt(head.split(",")[5]);
        // The compressed form is BITMAP x,y,width,height,mode,length, then the deflated bytes and
        // CRLF. The data starts after the 18-character prefix with its doubled comma, plus the
        // digits of length.
        int start = 2 * plain.length + "BITMAP 0,0,2,1,0,,".length() + String.valueOf(length).length();
        byte[] received = fixture.received(start + length + 2);
        Inflater inflater = new Inflater();
        inflater.setInput(received, start, length);
        byte[] rows = new byte[2];
        inflater.inflate(rows);
        assertArrayEquals(bytes(0x00, 0xFF), rows);
        assertEquals("\r\n", new String(received, start + length, 2));
    }

    @Test
    public void printWithResponseGetsTheBatchResponse() {
        printer.printWithResponse(1, 5000, results::add);
        await(() -> results.size() == 1);
        assertEquals(0, (int) results.get(0));
    }

    @Test
    public void printWithResponseTimesOutWhenThePrinterIsSilent() throws IOException {
        // An unused ServerSocket lets the connection through but never answers, so the 300 timeout
        // runs out and the callback gets -1.
        try (ServerSocket silent = new ServerSocket(0)) {
            NetPort port = new NetPort();
            assertEquals(true, port.connectSync("127.0.0.1:" + silent.getLocalPort(), null));
            new TSPLPrinter(port).printWithResponse(1, 300, results::add);
            await(() -> results.size() == 1);
            assertEquals(-1, (int) results.get(0));
            port.closeSync();
        }
    }
}
