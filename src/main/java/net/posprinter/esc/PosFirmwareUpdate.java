/*
 * Runs a printer firmware upgrade on a background thread. startUpdate loads the file into chunks
 * through getFileBytes, which picks the GD427 layout or the other layout by the four header bytes.
 * It then sends the header frame and the length frame, checking the printer's echo of each with
 * readDataAndCmp, sends every chunk, and waits for the file's last four bytes as the final reply.
 * Progress percentages and negative status codes reach the caller's IStatusCallback through
 * POSConnect.mainThreadExecutor. Replies come from readSync on the connection or, in loop-read
 * mode, from a buffer that setLoopReadData fills and the read methods drain under readLock.
 */
package net.posprinter.esc;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;
import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.utils.ByteUtils;
import net.posprinter.utils.PacketLogger;

/**
 * Printer firmware upgrade serial port communication
 */
public class PosFirmwareUpdate {
    private static final String TAG = "PosFirmwareUpdate";

    /**
     * First four bytes of the file; isGd427 tests them, and startUpdate sends them and expects
     * them echoed back.
     */
    private final byte[] head = new byte[4];
    /**
     * Four bytes read after the header (other layout) or after the info block (GD427 layout); sent
     * as the second frame and expected as its echo.
     */
    private final byte[] length = new byte[4];
    /**
     * Last four bytes of the file content, which may straddle the last two chunks; the printer
     * must return these after the upload.
     */
    private final byte[] crc = new byte[4];
    private final String filePath;

    /**
     * Taken from available() when the file is opened and used as the progress total.
     */
    private int fileSize;

    /**
     * Progress denominator in addCount; startUpdate sets it to fileSize on both paths.
     */
    private int allProgress;
    private final IStatusCallback progress;
    /**
     * Running sum of counted bytes and steps; startUpdate resets it to 0 before sending.
     */
    private int count = 0;
    private IDeviceConnection curConnect;
    /**
     * When true, readSync is not used and replies arrive only through setLoopReadData.
     */
    private boolean isLoopRead = false;
    /**
     * Accumulates pushed reply bytes; readers swap it for an empty array under readLock, so each
     * byte is handed out once.
     */
    private byte[] loopReadData = new byte[0];
    private final String readLock = "readLock";
    /**
     * Chunk list built by getFileBytes. Index 0 holds an empty array. Once set it is reused, so a
     * later startUpdate resends the same chunks without rereading the file.
     */
    List<byte[]> allBytes;

    /**
     * Printer Firmware Upgrade
     *
     * @param deviceConnection current connection
     * @param filePath         file path
     * @param progress         progress callback
     */
    public PosFirmwareUpdate(IDeviceConnection deviceConnection, String filePath, IStatusCallback progress) {
        this.curConnect = deviceConnection;
        this.filePath = filePath;
        this.progress = progress;
    }

    /**
     * Printer Firmware Upgrade
     *
     * @param deviceConnection    current connection
     * @param filePath            file path
     * @param progress            progress callback
     * @param notifySerialConnect whether read data is supplied manually through setLoopReadData
     */
    public PosFirmwareUpdate(IDeviceConnection deviceConnection, String filePath, IStatusCallback progress, boolean notifySerialConnect) {
        this.curConnect = deviceConnection;
        this.filePath = filePath;
        this.progress = progress;
        // With true, the caller must push every printer reply through setLoopReadData, or reads
        // come back empty.
        this.isLoopRead = notifySerialConnect;
    }


    /**
     * In loop-read mode it sleeps the full timeout and then takes whatever has accumulated.
     * Otherwise it waits in readSync for up to the timeout. An interrupt is rethrown as
     * RuntimeException, which startUpdate reports as UPDATE_FAIL.
     */
    private byte[] readData(int timeout) {
        byte[] bytes;
        if (isLoopRead) {
            try {
                Thread.sleep(timeout);
                synchronized (readLock) {
                    bytes = loopReadData;
                    loopReadData = new byte[0];
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            bytes = curConnect.readSync(timeout);
        }
        return bytes;
    }

    // Status codes reported through the progress callback besides percentages
    public static final int UPDATE_SUCCESS = -2;
    /**
     * Negative, so these can be told apart from the 0 to 100 percentages sent through the same
     * callback.
     */
    public static final int UPDATE_FAIL = -1;
    public static final int UPDATE_FMW_ERROR = -3;
    public static final int UPDATE_QUERY_FAIL = -4;

    /**
     * Runs after a GD427 upload. It advances progress through 14 one-second waits, then makes up
     * to five reconnect attempts. On a connection it queries the printer and closes the link. The
     * reported BuildData value counts as success only if it appears in the info string read from
     * the file.
     */
    private void gd427WaitCheck() throws InterruptedException {
        // For example, a fileSize of 200000 gives 10000 per tick, so the 14 waits alone add 140000
        // to count.
        int unitCount = fileSize / 20;
        for (int i = 0; i < 14; i++) {
            addCount(unitCount);
            Thread.sleep(1000);
        }
        for (int i = 0; i < 5; i++) {
            addCount(unitCount);
            String info = "";
            // For connect type 1 the info keeps its initial value; other types reuse
            // getConnectInfo so the reconnect targets the same device.
            if (curConnect.getConnectType() != 1)
                info = curConnect.getConnectInfo();
            // A failed connect waits two seconds before the next of the five attempts; when all
            // attempts fail, the code after the loop reports UPDATE_QUERY_FAIL.
            if (!curConnect.connectSync(info, null)) {
                Thread.sleep(2000);

            } else {
                addCount(unitCount);
                byte[] readData = new byte[]{};
                curConnect.sendSync(readData);
                readData = readData(1000);
                if (readData == null || readData.length == 0) {
                    notifyProgress(UPDATE_QUERY_FAIL);
                    return;
                }
                addCount(unitCount);
                // A second short read collects the rest of a reply that arrived in two pieces,
                // before the connection is closed.
                byte[] readData2 = readData(300);
                curConnect.closeSync();
                if (readData2 != null && readData2.length > 0) {
                    PacketLogger.logWithTag(TAG, "gd427WaitCheck read next");
                    readData = ByteUtils.concat(readData, readData2);
                }
                // Each reply byte is XORed with 0x13 before being read as text, as startUpdate and
                // getGd427PrinterVersion also do.
                for (int j = 0; j < readData.length; j++) {
                    readData[j] ^= 0x13;
                }
                String readStr = new String(readData);
                if (!readStr.contains("")) {
                    PacketLogger.logWithTag(TAG, "gd427WaitCheck fail no GD32F427");
                    notifyProgress(UPDATE_QUERY_FAIL);
                    return;
                }
                if (readStr.contains("BuildData:") && readStr.contains(",")) {
                    // Takes the text between the first "BuildData:" and the next comma; for
                    // example "BuildData:12345,Model" gives "12345".
                    String newInfoStr = readStr.split("BuildData:")[1].split(",")[0];
                    PacketLogger.logWithTag(TAG, "gd427WaitCheck success:" + newInfoStr);
                    if (gd427FmwInfo.contains(newInfoStr)) {
                        notifyProgress(100);
                        notifyProgress(UPDATE_SUCCESS);
                    } else {
                        notifyProgress(UPDATE_QUERY_FAIL);
                    }
                    return;
                } else {
                    PacketLogger.logWithTag(TAG, "gd427WaitCheck fail no BuildData");
                    notifyProgress(UPDATE_QUERY_FAIL);
                    break;
                }
            }
        }
        notifyProgress(UPDATE_QUERY_FAIL);
    }

    /**
     * Returns null for files of 12 bytes or fewer, or for a GD427 file whose first block fails
     * readGd427Len; startUpdate reports either case as UPDATE_FMW_ERROR. After the header is read,
     * the layout reader fills length and the chunks. crc is then taken from the end of the chunk
     * data.
     */
    private List<byte[]> getFileBytes() throws IOException {
        FileInputStream fileInputStream = new FileInputStream(filePath);
        this.fileSize = fileInputStream.available();
        if (fileSize <= 12) {
            fileInputStream.close();
            return null;
        }

        List<byte[]> list = new ArrayList<>();
        // The empty first element is sent first by startUpdate and gives the crc step a previous
        // element to borrow from.
        list.add(new byte[]{});
        fileInputStream.read(head);
        PacketLogger.logWithTag(TAG, "getFileBytes head:" + ByteUtils.toHex(head));
        if (isGd427()) {
            if (!readGd427Len(fileInputStream, list)) {
                fileInputStream.close();
                return null;
            }
        } else {
            readBee(fileInputStream, list);
        }
        // If the last chunk has at least four bytes, crc is its tail. If, say, it has 2 bytes, crc
        // takes the last 2 bytes of the previous chunk followed by those 2.
        byte[] lastByteResult = list.get(list.size() - 1);
        if (lastByteResult.length >= 4)
            System.arraycopy(lastByteResult, lastByteResult.length - 4, crc, 0, 4);
        else {
            byte[] lastByteUp = list.get(list.size() - 2);
            System.arraycopy(lastByteUp, lastByteUp.length - 4 + lastByteResult.length, crc, 0, 4 - lastByteResult.length);
            System.arraycopy(lastByteResult, 0, crc, 4 - lastByteResult.length, lastByteResult.length);

        }
        PacketLogger.logWithTag(TAG, "" + ByteUtils.toHex(crc));
        fileInputStream.close();
        return list;
    }

    /**
     * Reads the four length bytes straight after the header, then reads the rest in pieces of up
     * to 256 bytes, each stored as its own array. Returns true in all cases.
     */
    private boolean readBee(FileInputStream fileInputStream, List<byte[]> list) throws IOException {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[256];
        int read;
        fileInputStream.read(length);
        PacketLogger.logWithTag(TAG, "getFileBytes len:" + ByteUtils.toHex(length));
        // Each piece is copied to an array of exactly the bytes read, so a short final read is not
        // padded.
        while ((read = fileInputStream.read(data)) != -1) {
            arrayOutputStream.write(data, 0, read);
            byte[] dataPack = arrayOutputStream.toByteArray();
            list.add(dataPack);
            arrayOutputStream.reset();
        }
        return true;
    }

    /**
     * Compares the header with a fixed four-byte signature. Meaningful only after getFileBytes has
     * filled head.
     */
    private boolean isGd427() {
        return head[0] == 88 && head[1] == 80 && head[2] == 82 && head[3] == 84;
    }

    /**
     * Decoded info text from the GD427 file, set by readGd427Len; null until such a file has been
     * read.
     */
    private String gd427FmwInfo;

    /**
     * Removes every '*' and splits on ':'; for example "*Model:A1" becomes ("Model", "A1").
     * Callers pass only entries that contain ':'.
     */
    private Pair<String, String> getKeyValue(String infoStr) {
        infoStr = infoStr.replace("*", "");
        String[] keyValue = infoStr.split(":");
        return new Pair<>(keyValue[0], keyValue[1]);
    }

    /**
     * Uses the first entry in desc with the same key and returns whether the values match. It
     * returns false when no entry has that key. Stars are removed on both sides, so "*Ver:2"
     * matches "Ver:2" but not "Ver:3".
     */
    private boolean gd427Cmp(String keyValue, String[] desc) {
        Pair<String, String> pair = getKeyValue(keyValue);
        for (String descKeyValue : desc) {
            if (!descKeyValue.contains(":")) continue;
            Pair<String, String> descPair = getKeyValue(descKeyValue);
            if (pair.first.equals(descPair.first)) {
                return pair.second.equals(descPair.second);
            }
        }
        return false;
    }

    private boolean isGd427Available(String readStr) {
        PacketLogger.logWithTag(TAG, "isGd427Available");
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(readStr);
        if (!matcher.find()) return false;
        PacketLogger.logWithTag(TAG, "isGd427Available printerInfo:" + readStr);
        PacketLogger.logWithTag(TAG, gd427FmwInfo + "");
        if ((readStr.contains("") && !gd427FmwInfo.contains("")) || (!readStr.contains("") && gd427FmwInfo.contains("")))
            return false;
        String group = matcher.group(1);
        if (group == null) return false;
        // The check runs both ways. Every starred key:value in the file info must appear with the
        // same value in the printer reply, and every starred entry in the reply must appear with
        // the same value in the file info.
        String[] keyValues = gd427FmwInfo.split(",");
        String[] realDesc = group.split(",");
        for (String keyValue : keyValues) {
            if (keyValue.contains("*") && keyValue.contains(":")) {
                if (!gd427Cmp(keyValue, realDesc)) {
                    return false;
                }
            }
        }
        for (String s : realDesc) {
            if (s.contains("*") && s.contains(":")) {
                if (!gd427Cmp(s, keyValues)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses the GD427 layout from a first block of 0x1C20 bytes. A shorter first read returns
     * false. The block holds the info length at 0x2C, the XOR-encoded info text from 0x34, and the
     * four length bytes after the text. The rest of the first block becomes the first chunk, and
     * later reads of up to 0x1C20 bytes each become further chunks.
     */
    private boolean readGd427Len(FileInputStream fileInputStream, List<byte[]> list) throws IOException {
        byte[] data = new byte[0x1C20];
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

        int read = fileInputStream.read(data);
        // If the first reading is not enough, return false
        if (read < 0x1C20) {
            return false;
        }
        // Length of the firmware info block that starts at 0x34
        int uiLen = data[0x2c] ^ ((data[0x2d] ^ 0x13) * 256 + 19 + (data[0x2e] ^ 0x13) * (256 * 256) + (data[0x2f] ^ 0x13) * (256 * 256 * 256));
        // Rejects a negative length, or one whose info text plus the four length bytes would run
        // past the first read.
        if (uiLen < 0 || uiLen > read - 0x34 - 4) {
            return false;
        }
        byte[] fmwInfoBytes = new byte[uiLen];
        for (int i = 0; i < uiLen; i++) {
            fmwInfoBytes[i] = (byte) (data[i + 0x34] ^ 0x13);
        }
        String fmwInfo = new String(fmwInfoBytes);
        fmwInfo = fmwInfo.replace("AppM0000", "");
        String[] fmwInfos = fmwInfo.split("");
        this.gd427FmwInfo = fmwInfos[0];
        // With uiLen 32, the info text spans 0x34 to 0x53 and the length bytes sit at 0x54 to
        // 0x57. The first chunk therefore runs from 0x58, 7200 minus 88, giving 7112 bytes.
        int lenIndex = 0x34 + uiLen;
        int lenEndIndex = lenIndex + 4;
        System.arraycopy(data, lenIndex, length, 0, 4);
        PacketLogger.logWithTag(TAG, "getFileBytes len:" + ByteUtils.toHex(length));
        int packLen = read - lenEndIndex;
        arrayOutputStream.write(data, lenEndIndex, packLen);
        byte[] dataPack = arrayOutputStream.toByteArray();
        list.add(dataPack);
        arrayOutputStream.reset();
        while ((read = fileInputStream.read(data)) != -1) {
            arrayOutputStream.write(data, 0, read);

            dataPack = arrayOutputStream.toByteArray();
            list.add(dataPack);
            arrayOutputStream.reset();
        }
        return true;
    }

    /**
     * Default of three reads of about 300 ms each.
     */
    private boolean readDataAndCmp(byte[] cmpData) {
        return readDataAndCmp(cmpData, 3);
    }

    /**
     * Empty reads are skipped, and a reply shorter than cmpData is kept and joined with the next
     * read. The first reply long enough decides the result: true if its hex contains the expected
     * hex. For example, while expecting 4 bytes, replies of 2 and then 3 bytes are merged into 5
     * and checked.
     */
    private boolean readDataAndCmp(byte[] cmpData, int timeOutCount) {
        if (cmpData == null || cmpData.length == 0) return false;
        String expectedHex = ByteUtils.toHex(cmpData);
        byte[] cacheArr = new byte[0];
        byte[] readBytes;
        for (int i = 0; i < timeOutCount; i++) {
            if (isLoopRead) {
                try {
                    Thread.sleep(300);
                    synchronized (readLock) {
                        readBytes = loopReadData;
                        loopReadData = new byte[0];
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                readBytes = curConnect.readSync(300);
            }
            PacketLogger.logWithTag(TAG, "" + ByteUtils.toHex(readBytes));
            // An empty read still uses up one of the timeOutCount attempts.
            if (readBytes.length == 0) continue;
            if (cacheArr.length != 0) {
                byte[] merged = ByteUtils.concat(cacheArr, readBytes);
                PacketLogger.log("merger:" + ByteUtils.toHex(readBytes));
                readBytes = merged;
            }
            if (readBytes.length < cmpData.length) {
                cacheArr = readBytes;
                continue;
            }
            String readStr = ByteUtils.toHex(readBytes);
            if (readStr.contains(expectedHex)) {
                return true;
            } else {
                // A reply that is long enough but does not match ends the wait at once; no more
                // attempts are made.
                return false;
            }
        }
        return false;
    }

    /**
     * A negative count reports UPDATE_FAIL and leaves this.count unchanged. The +8 covers the two
     * addCount(4) calls for header and length. For example, a fileSize of 10000 in the other
     * layout ends the upload at 10000 * 100 / 10008, which is 99, and startUpdate then sends 100
     * itself.
     */
    private void addCount(int count) {
        if (count < 0) {
            notifyProgress(UPDATE_FAIL);
        } else {
            this.count += count;
            notifyProgress(this.count * 100 / (allProgress + 8));
        }
    }

    /**
     * Moves every callback onto POSConnect.mainThreadExecutor, so progress.receive does not run on
     * the worker thread.
     */
    private void notifyProgress(int count) {
        POSConnect.mainThreadExecutor.execute(() -> progress.receive(count));
    }


    /**
     * Writes a fixed prefix followed by headData; if the IOException branch is taken, an empty
     * frame is returned.
     */
    private byte[] updateHead(byte[] headData) {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        try {
            arrayOutputStream.write(new byte[]{});
            arrayOutputStream.write(headData);
            return arrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Builds the length frame the same way: fixed prefix, then the four length bytes.
     */
    private byte[] updateLength(byte[] lenData) {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        try {
            arrayOutputStream.write(new byte[]{});
            arrayOutputStream.write(lenData);
            return arrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }


    /**
     * Each call starts a new thread. It loads the file, then on the GD427 path checks that the
     * printer accepts the firmware, and then runs the header, length, data and crc steps in order.
     * A failure at any step reports its status and ends the thread.
     */
    public void startUpdate() {
        new Thread(() -> {
            try {
                if (allBytes == null) allBytes = getFileBytes();
                if (allBytes == null) {
                    PacketLogger.logWithTag(TAG, "FMW File err!");
                    notifyProgress(UPDATE_FMW_ERROR);
                    return;
                }
            } catch (Exception e) {
                notifyProgress(UPDATE_FAIL);
                return;
            }

            try {
                // For GD427, the printer's decoded reply is compared with the file's info before
                // any upgrade data is sent; a mismatch reports UPDATE_FMW_ERROR.
                boolean isGd427 = isGd427();
                if (isGd427) {
                    allProgress = fileSize;
                    byte[] readData = new byte[]{};
                    curConnect.sendSync(readData);
                    readData = readData(1000);
                    if (readData == null || readData.length == 0) {
                        PacketLogger.logWithTag(TAG, "startUpdate read err!");
                        notifyProgress(UPDATE_FAIL);
                        return;
                    }
                    byte[] readData2 = readData(300);
                    if (readData2 != null && readData2.length > 0) {
                        PacketLogger.logWithTag(TAG, "startUpdate read next");
                        readData = ByteUtils.concat(readData, readData2);
                    }
                    for (int i = 0; i < readData.length; i++) {
                        readData[i] ^= 0x13;
                    }
                    boolean available = isGd427Available(new String(readData));
                    if (!available) {
                        notifyProgress(UPDATE_FMW_ERROR);
                        return;
                    }
                } else {
                    allProgress = fileSize;
                }
                PacketLogger.logWithTag(TAG, "startUpdate:" + filePath);
                // Resetting count lets a repeated call start again from 0 percent.
                count = 0;
                notifyProgress(count);
                PacketLogger.logWithTag(TAG, "startUpdate head:" + ByteUtils.toHex(head));
                curConnect.sendSync(updateHead(head));
                // 1. Verification Start-head
                if (readDataAndCmp(head)) {
                    // Each echoed four-byte frame adds 4, matching the +8 in the addCount
                    // denominator.
                    addCount(4);

                    // 2. Upload file length
                    PacketLogger.logWithTag(TAG, "startUpdate len:" + ByteUtils.toHex(length));
                    curConnect.sendSync(updateLength(length));
                    if (readDataAndCmp(length)) {
                        addCount(4);

                        // 3. Upload file
                        PacketLogger.logWithTag(TAG, "startUpdate Update file, file length:" + fileSize);
                        for (int i = 0; i < allBytes.size(); i++) {
                            // Chunks are sent in list order. A non-positive send count stops with
                            // UPDATE_FAIL; otherwise the bytes sent advance progress.
                            int send = curConnect.sendSync(allBytes.get(i));
                            if (send <= 0) {
                                addCount(-1);
                                return;
                            }
                            addCount(send);
                        }
                        // 4. Verification data
                        if (readDataAndCmp(crc, 10)) {
                            // a GD427 printer restarts; its check reports the result
                            if (isGd427) {
                                gd427WaitCheck();
                                return;
                            }
                            notifyProgress(100);
                            notifyProgress(UPDATE_SUCCESS);
                        } else {
                            notifyProgress(UPDATE_FAIL);
                        }
                    } else {
                        // A wrong length echo, like a wrong header echo, is reported as a firmware
                        // error rather than UPDATE_FAIL.
                        notifyProgress(UPDATE_FMW_ERROR);
                    }

                } else {
                    notifyProgress(UPDATE_FMW_ERROR);
                }
            } catch (Exception e) {
                notifyProgress(UPDATE_FAIL);
            }

        }).start();
    }

    /**
     * Get GD427 printer version number
     *
     * @param callback version number
     */
    public void getGd427PrinterVersion(IStrCallback callback) {
        // On a background thread, calls onReady when the connection is an AbstractPrinterPort,
        // queries the printer, and reads the reply plus any continuation. On the main executor it
        // decodes the reply and passes the parsed BuildData number as text. For example,
        // "BuildData:0012," yields "12" because Long.parseLong drops leading zeros. Each failure
        // path passes an empty string instead.
        new Thread(() -> {
            if (curConnect instanceof AbstractPrinterPort) {
                AbstractPrinterPort port = (AbstractPrinterPort) curConnect;
                port.onReady();
            }
            byte[] readData = new byte[]{};
            curConnect.sendSync(readData);
            readData = readData(1000);
            if (readData != null && readData.length > 0) {
                byte[] readData2 = readData(300);
                if (readData2 != null && readData2.length > 0) {
                    PacketLogger.logWithTag(TAG, "getGd427PrinterVersion read next");
                    readData = ByteUtils.concat(readData, readData2);
                }
            }
            // Copied to an effectively final local so the main-thread lambda can use it; the XOR
            // decoding happens inside that lambda.
            byte[] finalReadData = readData;
            POSConnect.mainThreadExecutor.execute(() -> {
                if (finalReadData == null || finalReadData.length == 0) {
                    PacketLogger.logWithTag(TAG, "getGd427PrinterVersion fail: read err");
                    callback.receive("");
                } else {
                    for (int j = 0; j < finalReadData.length; j++) {
                        finalReadData[j] ^= 0x13;
                    }
                    String readStr = new String(finalReadData);
                    if (!readStr.contains("")) {
                        PacketLogger.logWithTag(TAG, "getGd427PrinterVersion fail no GD32F427");
                        callback.receive("");
                        return;
                    }
                    if (readStr.contains("BuildData:") && readStr.contains(",")) {
                        String newInfoStr = readStr.split("BuildData:")[1].split(",")[0];
                        long version;
                        try {
                            version = Long.parseLong(newInfoStr);
                        } catch (NumberFormatException e) {
                            PacketLogger.logWithTag(TAG, "getGd427PrinterVersion fail: BuildData " + newInfoStr);
                            callback.receive("");
                            return;
                        }
                        PacketLogger.logWithTag(TAG, "getGd427PrinterVersion success:" + version);
                        callback.receive(String.valueOf(version));
                    } else {
                        PacketLogger.logWithTag(TAG, "getGd427PrinterVersion fail no BuildData");
                        callback.receive("");
                    }
                    PacketLogger.logWithTag(TAG, "versionInfo:" + readStr);
                }
            });
        }).start();
    }

    /**
     * Manually notify serial port reading
     *
     * @param data Callback data
     */
    public void setLoopReadData(byte[] data) {
        // Appends rather than replaces, so pieces that arrive between reads build up until the
        // next readData or readDataAndCmp drains them.
        synchronized (readLock) {
            loopReadData = ByteUtils.concat(loopReadData, data);
        }
    }
}
