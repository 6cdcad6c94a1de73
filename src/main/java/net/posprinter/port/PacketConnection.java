package net.posprinter.port;

import java.util.ArrayList;
import java.util.List;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

//collects the sent data into a list of 245-byte packets instead of writing it to a device
public class PacketConnection implements IDeviceConnection {

    @Override
    public void connect(String connectInfo, IConnectListener connectListener) {

    }

    @Override
    public boolean connectSync(String connectInfo, IConnectListener connectListener) {
        return false;
    }

    @Override
    public void setConnectInfo(String connectInfo) {

    }

    @Override
    public void setSendCallback(IStatusCallback sendCallback) {

    }

    @Override
    public void closeSync() {

    }

    @Override
    public void close() {

    }

    @Override
    public int getConnectType() {
        return 5;
    }

    @Override
    public String getConnectInfo() {
        return null;
    }

    @Override
    public boolean isConnect() {
        return false;
    }

    @Override
    public boolean transactionPrint() {
        return false;
    }

    @Override
    public void setTransaction(boolean transaction) {

    }

    //DATA IS STORED HERE, SHARED BY ALL INSTANCES//

    //returns the collected packets
    public static List<byte[]> getPackets() {
        return packets;
    }

    /**
     * Static, so every instance appends to the same list and index; getPackets returns this live
     * list, not a copy.
     */
    private static ArrayList<byte[]> packets = new ArrayList<>();
    private static int index = 0;

    //START OF EACH PACKET: 0xAA MARKER, LENGTH BYTE, DATA FROM INDEX 2//
    private static void startPacket() {
        // Layout: byte 0 is the marker, byte 1 the payload length, payload at 2..243 (at most 242
        // bytes), then a 255 byte after the payload.
        byte[] chunk = new byte[245];
        chunk[0] = (byte) 0xAA;
        packets.add(chunk);
        index = 2;
    }

    //FILLING THE CURRENT PACKET UP TO 244 BYTES AND CONTINUING IN NEW PACKETS//
    private static void appendChunks(byte[] bytes, int pos) {
        byte[] chunk = packets.get(packets.size() - 1);
        // Fills the rest of the current packet. For example, 500 bytes into an empty list give
        // packets carrying 242, 242 and 16 bytes, and the first two are marked 0xBB.
        int len = 244 - index;
        System.arraycopy(bytes, pos, chunk, index, len);
        chunk[244] = (byte) 255;
        index += len;
        // 242, 255, 0xAA and 0xBB exceed Java's signed byte range and are stored as negative
        // values, so readers must treat these bytes as unsigned.
        chunk[1] = (byte) 242;
        int lenRemain = bytes.length - pos - len;
        if (lenRemain > 0) {
            // 0xBB marks a packet that is continued in the next one
            chunk[0] = (byte) 0xBB;
            startPacket();
            if (bytes.length - pos - len >= 242) {
                appendChunks(bytes, pos + len);
            } else {
                appendTail(bytes, pos + len);
            }
        }
    }

    //APPENDING DATA THAT FITS INTO THE CURRENT PACKET//
    private static void appendTail(byte[] bytes, int pos) {
        byte[] chunk = packets.get(packets.size() - 1);
        System.arraycopy(bytes, pos, chunk, index, bytes.length - pos);
        index = index + bytes.length - pos;
        chunk[1] = (byte) (index - 2);
        chunk[index] = (byte) 255;
    }

    //GETTING BYTES INTO A BUFFER//
    @Override
    public void sendData(byte[] data) {
        if (packets.isEmpty()) {
            startPacket();
        } else {
            // A packet filled exactly to 244 is only marked as continued once more data arrives.
            if (index == 244){
                byte[] chunk = packets.get(packets.size() - 1);
                chunk[0] = (byte) 0xBB;
                startPacket();
            }
        }
        // Data that exactly fills the packet (index + length == 244) takes the chunk path, which
        // fills it without opening a new packet.
        if (index + data.length >= 244) {
            appendChunks(data, 0);
        } else {
            appendTail(data, 0);
        }
    }

    @Override
    public void sendData(List<byte[]> dataList) {
        for (byte[] data : dataList){
            sendData(data);
        }
    }

    @Override
    public byte[] readSync(int timeOutMill) {
        return new byte[0];
    }

    @Override
    public void readData(int timeOutMill, IDataCallback dataCallback) {

    }

    @Override
    public void readData(IDataCallback dataCallback) {

    }

    @Override
    public void startReadLoop(IDataCallback dataCallback) {

    }

    @Override
    public void stopReadLoop() {

    }

    @Override
    public int sendSync(byte[] data) {
        sendData(data);
        // Always reports the full length as sent.
        return data.length;
    }

    @Override
    public void clearTransaction(){
        // index is not reset here; the next sendData sees the empty list, and startPacket resets
        // index to 2.
        packets.clear();
    }

}
