/*
 * Renders a PTable through a POSPrinter on a PacketConnection and checks the joined payloads of
 * the collected packets against the expected text lines and barcode commands.
 */
package net.posprinter.model;

import static net.posprinter.PrinterFixture.bytes;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import net.posprinter.POSPrinter;
import net.posprinter.port.PacketConnection;

@RunWith(RobolectricTestRunner.class)
public class PTableTest {

    // the payloads of the collected packets, joined
    private static byte[] sent() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (Object o : PacketConnection.getPackets()) {
            byte[] packet = (byte[]) o;
            // Byte 1 of each packet is its payload length, and the payload starts at byte 2.
            outputStream.write(packet, 2, packet[1] & 0xff);
        }
        return outputStream.toByteArray();
    }

    @Test
    public void printsHeaderThenRowsWrappedToColumnWidthsInCharsetBytes() {
        // The collected packets are reached statically, so they are cleared first to keep earlier
        // packets out of the result.
        new PacketConnection().clearTransaction();
        PTable table = new PTable(new String[]{"Item", "Qty"}, new int[]{8, 4})
                .addRow(new String[]{"苹果汁很好喝", "2"})
                .addRow("Drinks", new String[]{"Tea", "10"}, "no sugar",
                        new TableBarcode("123", 73, 2, 80, 1, 2));
        new POSPrinter(new PacketConnection()).printTable(table);

        // Columns are 8 and 4 bytes wide. Four of the six characters take two bytes each and fill
        // the first column, so the other two wrap to a second line padded to 12.
        assertArrayEquals(bytes("Item    Qty \n",
                "苹果汁很2   \n",
                "好喝        \n",
                "Drinks\n",
                "Tea     10  \n",
                "no sugar\n",
                bytes(0x1B, 'a', 1, 0x1D, 'H', 2, 0x1D, 'w', 2, 0x1D, 'h', 80, 0x1D, 'k', 73, 3), "123",
                bytes(0x1B, 'a', 0)), sent());
    }
}
