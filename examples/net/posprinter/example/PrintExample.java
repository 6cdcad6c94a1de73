/*
 * Runs the library end to end inside Robolectric. It marks the active network as Wi-Fi, then
 * connects one NetPort to the printer address, prints an ESC/POS receipt, asks for the printer's
 * status and cash drawer, prints a TSPL label and waits for its response, then searches for
 * network devices. Each asynchronous step sets an AtomicBoolean from its callback, and waitFor
 * holds the test until that flag is true, so the steps run one after another over the same port,
 * which is closed at the end.
 */
package net.posprinter.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;
import net.posprinter.TSPLPrinter;
import net.posprinter.model.PTable;
import net.posprinter.port.NetPort;

/**
 * The library used as an app uses it, against the printer stand-in (java stubs/PrinterStandIn.java).
 * Robolectric is the host: its shadows put the device on Wi-Fi, and the main Looper is idled while
 * the example waits for the library's callbacks. Run it with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // A Wi-Fi transport on the active network's capabilities means code that asks
        // ConnectivityManager for the active network sees Wi-Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);

        // init keeps the application context and must run before any connection is made.
        POSConnect.init(context);
        // The -Dprinter property overrides the address; NetPort uses port 9100 when the value has
        // no ":port" part.
        String printerAddress = System.getProperty("printer", "127.0.0.1:9100");
        NetPort port = new NetPort();
        AtomicBoolean connected = new AtomicBoolean();
        port.connect(printerAddress, (code, info, msg) -> {
            System.out.println("connection " + info + ": " + code + " " + msg);
            // connected becomes true only for code 0, so any other code leaves waitFor polling
            // until its 15-second limit throws.
            connected.set(code == 0);
        });
        waitFor(connected::get);

        // A 64 x 32 bitmap filled with opaque black, so every pixel encodes as a printed dot.
        Bitmap logo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        POSPrinter printer = new POSPrinter(port);
        printer.initializePrinter()
                .printText("RECEIPT\n", 1, 0x08, 0x11)
                .printString("Thank you\n")
                .printBarCode("123456789012", 67)
                .printQRCode("https://example.org")
                .printBitmap(logo, 1, 384)
                .printTable(new PTable(new String[]{"Item", "Qty", "Price"}, new int[]{16, 6, 10})
                        .addRow(new String[]{"Coffee", "2", "6.00"})
                        .addRow("Extras", new String[]{"Cake", "1", "3.50"}, "with cream"))
                .feedLine(3)
                .cutPaper()
                .openCashBox(0);

        AtomicBoolean answered = new AtomicBoolean();
        printer.printerStatus(status -> {
            System.out.println("printer status: " + status);
            // The drawer query starts inside the status callback, so it runs only after the status
            // answer, and answered is set only when both queries have answered.
            printer.cashBoxCheck(drawer -> {
                System.out.println("cash drawer: " + drawer);
                answered.set(true);
            });
        });
        waitFor(answered::get);

        AtomicBoolean labelDone = new AtomicBoolean();
        new TSPLPrinter(port).sizeMm(40, 30).gapMm(2, 0).cls()
                .text(10, 10, "TSS24.BF2", "Label")
                .printWithResponse(1, 5000, result -> {
                    System.out.println("label response: " + result);
                    // labelDone is set whatever the result, so the wait ends on any response.
                    labelDone.set(true);
                });
        waitFor(labelDone::get);

        AtomicBoolean found = new AtomicBoolean();
        POSPrinter.searchNetDevice(device -> {
            System.out.println("found " + device.getModelName() + " at " + device.getIpV4Str()
                    + ", MAC " + device.getMacStr());
            // The flag is set by the first device reported; the callback may still run for later
            // devices.
            found.set(true);
        });
        waitFor(found::get);
        port.closeSync();
    }

    /**
     * Polls the condition every 50 ms for up to 15 s, idling the main Looper on each pass so
     * callbacks posted to it run on this thread; it throws IllegalStateException after the
     * deadline, and an interrupt is rethrown as RuntimeException.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no answer: is the printer stand-in running?");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
