/*
 * Checks how PacketConnection splits a POSPrinter's output into packets of at most 242 payload
 * bytes, kept in a static list that the tests read. Each packet is a marker, a length byte, the
 * payload and a closing 255, with 0xBB on a packet that another continues and 0xAA on the last.
 */
package net.posprinter.port;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import net.posprinter.POSPrinter;

@RunWith(RobolectricTestRunner.class)
public class PacketConnectionTest {
    private final POSPrinter printer = new POSPrinter(new PacketConnection());

    @Before
    public void clearPackets() {
        // The list is static and shared across connections, so it is emptied before each test.
        new PacketConnection().clearTransaction();
    }

    private static byte[] packet(int index) {
        return (byte[]) PacketConnection.getPackets().get(index);
    }

    // marker, payload length, payload, then 255
    private static void assertPacket(int index, int marker, int length) {
        byte[] packet = packet(index);
        // Masking with 0xff reads the signed byte as 0 to 255 so it can equal 0xAA.
        assertEquals(marker, packet[0] & 0xff);
        assertEquals(length, packet[1] & 0xff);
        assertEquals(255, packet[2 + length] & 0xff);
    }

    @Test
    public void shortSendFitsInOnePacket() {
        printer.initializePrinter();
        assertEquals(1, PacketConnection.getPackets().size());
        assertPacket(0, 0xAA, 2);
        assertEquals(0x1B, packet(0)[2]);
        assertEquals('@', packet(0)[3]);
    }

    @Test
    public void exactlyFilledPacketIsContinuedOnlyByTheNextSend() {
        // 242 bytes fill one packet exactly, yet it stays marked 0xAA until a later send continues
        // it.
        printer.feedLine(242);
        assertEquals(1, PacketConnection.getPackets().size());
        assertPacket(0, 0xAA, 242);
        printer.feedLine(1);
        assertEquals(2, PacketConnection.getPackets().size());
        assertPacket(0, 0xBB, 242);
        assertPacket(1, 0xAA, 1);
    }

    @Test
    public void longSendSpansThreePackets() {
        // 500 bytes split as 242 + 242 + 16, so the last byte sits at 2 + 15 = 17.
        printer.feedLine(500);
        List packets = PacketConnection.getPackets();
        assertEquals(3, packets.size());
        assertPacket(0, 0xBB, 242);
        assertPacket(1, 0xBB, 242);
        assertPacket(2, 0xAA, 16);
        assertEquals(0x0A, packet(2)[17]);
    }
}
