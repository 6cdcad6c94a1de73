package net.posprinter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.posprinter.port.NetPort;
import stubs.PrinterStandIn;

/**
 * A NetPort connected to the printer stand-in, as an app connects one, and waiting that idles the
 * main Looper, where the library delivers its callbacks.
 */
public class PrinterFixture {
    public final PrinterStandIn standIn;
    public final NetPort port = new NetPort();
    // each status the listener heard
    public final List<Integer> statuses = new CopyOnWriteArrayList<>();

    public PrinterFixture() throws IOException {
        standIn = new PrinterStandIn(0, 0);
    }

    public String address() {
        return "127.0.0.1:" + standIn.tcpPort();
    }

    public PrinterFixture connect() {
        port.connect(address(), (code, info, msg) -> statuses.add(code));
        await(() -> statuses.contains(0));
        return this;
    }

    public void close() throws IOException {
        port.closeSync();
        standIn.close();
    }

    // waits until the stand-in has received length bytes, and gives them
    public byte[] received(int length) {
        await(() -> standIn.received().length >= length);
        return standIn.received();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // 16 dots wide and rows high, white but for the left half of its first row
    public static Bitmap halfRow(int rows) {
        Bitmap bitmap = Bitmap.createBitmap(16, rows, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
        }
        return bitmap;
    }

    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                byte[] text = ((String) part).getBytes(Charset.forName(PrinterBase.CHARSET));
                outputStream.write(text, 0, text.length);
            } else if (part instanceof byte[]) {
                outputStream.write((byte[]) part, 0, ((byte[]) part).length);
            } else {
                outputStream.write(part instanceof Character ? (Character) part : (Integer) part);
            }
        }
        return outputStream.toByteArray();
    }
}
