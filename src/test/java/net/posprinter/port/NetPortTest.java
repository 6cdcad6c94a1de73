/*
 * Tests NetPort against the fixture's server: connecting and closing, the status codes reported on
 * failures, single and timed reads, the read loop, and sync mode after connectSync. DRAWER_STATUS
 * is the request used throughout, and the server answers it with the single byte 0x12.
 */
package net.posprinter.port;

import static net.posprinter.PrinterFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.posprinter.PrinterFixture;

@RunWith(RobolectricTestRunner.class)
public class NetPortTest {
    private static final byte[] DRAWER_STATUS = {0x10, 0x04, 0x01};
    private PrinterFixture fixture;
    private final List<byte[]> data = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        fixture = new PrinterFixture();
    }

    @After
    public void tearDown() throws IOException {
        fixture.close();
    }

    @Test
    public void connectsAndClosesAndReportsAClosedPort() throws IOException {
        fixture.connect();
        assertTrue(fixture.port.isConnect());
        fixture.port.close();
        await(() -> !fixture.port.isConnect());

        int closedPort;
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            // Binding port 0 and then closing the socket leaves a local port nothing listens on,
            // so connecting to it reports -1.
            closedPort = serverSocket.getLocalPort();
        }
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        new NetPort().connect("127.0.0.1:" + closedPort, (code, info, msg) -> statuses.add(code));
        await(() -> statuses.contains(-1));
    }

    @Test
    public void writeFailureReportsStatus4AndClosesThePort() {
        fixture.connect();
        // After closePort, the next write fails with status 4 and the port reads as disconnected.
        fixture.port.closePort();
        fixture.port.sendData(DRAWER_STATUS);
        await(() -> fixture.statuses.contains(4));
        assertFalse(fixture.port.isConnect());
        // sending to the closed port asks to connect first
        fixture.port.sendData(DRAWER_STATUS);
        await(() -> fixture.statuses.contains(3));
    }

    @Test
    public void readsDataAndTimesOutAndRefusesToReadBesideTheReadLoop() throws InterruptedException {
        fixture.connect();
        fixture.port.sendData(DRAWER_STATUS);
        fixture.port.readData(data::add);
        await(() -> data.size() == 1);
        assertArrayEquals(new byte[]{0x12}, data.get(0));
        // While connected, a read that times out gives an empty array; after closeSync the same
        // call gives null.
        assertEquals(0, fixture.port.readSync(300).length);

        fixture.port.startReadLoop(data::add);
        // the loop is marked running before its thread starts
        assertThrows(IllegalArgumentException.class, () -> fixture.port.readSync(1));
        fixture.port.sendData(DRAWER_STATUS);
        await(() -> data.size() == 2);
        // started again while the stopped loop is still in its read, one loop reads
        fixture.port.stopReadLoop();
        fixture.port.startReadLoop(data::add);
        Thread.sleep(300);
        // Counts the live threads whose stack has a startReadLoop lambda frame. Exactly one means
        // the restarted loop did not run beside the stopped one.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().startsWith("lambda$startReadLoop"))).count());
        fixture.port.stopReadLoop();
        // the loop ends after the read it is in
        Thread.sleep(300);
        fixture.port.sendData(DRAWER_STATUS);
        assertArrayEquals(new byte[]{0x12}, fixture.port.readSync(2000));
        // The reply went to readSync, so the stopped loop delivered nothing more and data still
        // holds two replies.
        assertEquals(2, data.size());

        fixture.port.closeSync();
        assertNull(fixture.port.readSync(300));
    }

    @Test
    public void syncModeWritesAndReadsOnTheCallersThread() {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        assertTrue(fixture.port.connectSync(fixture.address(), (code, info, msg) -> statuses.add(code)));
        // The connected status 0 has already been reported by the time connectSync returns.
        assertEquals(Arrays.asList(0), statuses);
        fixture.port.sendData(DRAWER_STATUS);
        fixture.port.readData(2000, data::add);
        // This is read straight after readData returns, with no await, because in sync mode the
        // callback has already run.
        assertArrayEquals(new byte[]{0x12}, data.get(0));
        fixture.port.startReadLoop(data::add);
        // In sync mode, startReadLoop does not block readSync, which times out with an empty
        // array.
        assertEquals(0, fixture.port.readSync(300).length);
    }
}
