/*
 * Tests discovery and address setup over UDP. Each test initialises POSConnect with the
 * Robolectric application and marks the active network as WiFi through shadowed
 * ConnectivityManager capabilities, then searches with POSPrinter.searchNetDevice. The teardown
 * clears the static appCtx so no later test starts initialised.
 */
package net.posprinter.esc;

import static net.posprinter.PrinterFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;
import net.posprinter.model.UdpDevice;
import stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PosUdpNetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        POSConnect.init(context);
        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void forget() {
        POSConnect.appCtx = null;
    }

    /**
     * Replaces the capabilities of the active network with ones carrying only the given transport
     * type, so that a test can show the search WiFi or cellular.
     */
    private void setTransport(int transport) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static UdpDevice search() {
        List<UdpDevice> devices = new CopyOnWriteArrayList<>();
        // Devices are reported through the callback, and this helper takes the first one that
        // arrives within await's ten seconds.
        POSPrinter.searchNetDevice(devices::add);
        await(() -> devices.size() == 1);
        return devices.get(0);
    }

    @Test
    public void findsThePrinterAndSetsItsAddress() throws Exception {
        PrinterStandIn standIn = new PrinterStandIn(0, 9000);
        try {
            UdpDevice device = search();
            assertEquals("Printer stand-in", device.getModelName());
            assertEquals("127.0.0.1", device.getIpV4Str());

            // The device's MAC address selects which printer takes the new IP, mask, gateway and
            // DHCP flag, and a second search reads them back.
            POSPrinter.udpNetConfig(device.getMacAddress(), new byte[]{10, 0, 0, 9},
                    new byte[]{(byte) 255, (byte) 255, 0, 0}, new byte[]{10, 0, 0, 1}, true);
            UdpDevice configured = search();
            assertEquals("10.0.0.9", configured.getIpV4Str());
            assertEquals("255.255.0.0", configured.getMaskStr());
            assertEquals("10.0.0.1", configured.getGatewayStr());
            assertEquals(true, configured.isDhcp());
        } finally {
            standIn.close();
        }
    }

    @Test
    public void refusesWithoutWifiOrInit() {
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        // With only cellular transport, the search throws instead of searching.
        assertEquals("Please turn on WiFi",
                assertThrows(RuntimeException.class, () -> POSPrinter.searchNetDevice(device -> { })).getMessage());
        // With appCtx cleared, the init message is thrown even though the transport is still
        // cellular.
        POSConnect.appCtx = null;
        assertEquals("Please call init method first",
                assertThrows(NullPointerException.class, () -> POSPrinter.searchNetDevice(device -> { })).getMessage());
    }
}
