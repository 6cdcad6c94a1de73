/*
 * Runs PosFirmwareUpdate against the fixture's server with firmwareEcho set and checks the
 * progress values reported while a firmware file is sent. It also reads a printer version from
 * masked reply bytes handed straight to the updater.
 */
package net.posprinter.esc;

import static net.posprinter.PrinterFixture.await;
import static net.posprinter.PrinterFixture.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.posprinter.PrinterFixture;
import net.posprinter.port.NetPort;

@RunWith(RobolectricTestRunner.class)
public class PosFirmwareUpdateTest {

    @Test
    public void confirmsHeadAndLengthThenEndsAtTheEmptyFirstPacket() throws Exception {
        PrinterFixture fixture = new PrinterFixture();
        fixture.standIn.firmwareEcho = true;
        fixture.connect();
        File file = File.createTempFile("firmware", ".bin");
        byte[] head = bytes("HEAD", 0, 0, 0, 100);
        // An 8-byte head, HEAD followed by 0,0,0,100, padded with zeros to 108 bytes.
        Files.write(file.toPath(), Arrays.copyOf(head, 108));
        List<Integer> progress = new CopyOnWriteArrayList<>();

        new PosFirmwareUpdate(fixture.port, file.getPath(), progress::add).startUpdate();
        await(() -> progress.contains(PosFirmwareUpdate.UPDATE_FAIL));
        // 4 bytes of 108 + 8 confirmed twice
        assertEquals(Arrays.asList(0, 3, 6, PosFirmwareUpdate.UPDATE_FAIL), progress);
        // Only the 8-byte head has reached the server by the time UPDATE_FAIL is reported.
        assertArrayEquals(head, fixture.standIn.received());

        // A twelve-byte file of zeros ends in UPDATE_FMW_ERROR instead.
        Files.write(file.toPath(), new byte[12]);
        new PosFirmwareUpdate(fixture.port, file.getPath(), progress::add).startUpdate();
        await(() -> progress.contains(PosFirmwareUpdate.UPDATE_FMW_ERROR));
        fixture.close();
    }

    @Test
    public void readsThePrinterVersionAndGivesNothingForABuildThatIsNoNumber() {
        List<String> versions = new CopyOnWriteArrayList<>();
        String[] replies = {"BuildData:20231201,", "BuildData:2023-12,"};
        for (int reply = 0; reply < replies.length; reply++) {
            byte[] data = replies[reply].getBytes();
            for (int i = 0; i < data.length; i++) {
                // Each reply byte is XORed with 0x13 before it is handed in, and the expected
                // versions show that the updater removes this mask before it reads the digits.
                data[i] ^= 0x13;
            }
            // the reply is handed in, as a serial connection does
            PosFirmwareUpdate update = new PosFirmwareUpdate(new NetPort(), "", null, true);
            update.setLoopReadData(data);
            update.getGd427PrinterVersion(versions::add);
            int heard = reply + 1;
            await(() -> versions.size() == heard);
        }
        // A build field of digits comes back as those digits, while one with a dash gives an empty
        // string.
        assertEquals(Arrays.asList("20231201", ""), versions);
    }
}
