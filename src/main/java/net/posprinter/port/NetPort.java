/*
 * Implements the port operations over a blocking TCP Socket. openPort parses the connect info,
 * connects within 3 s, sets a 100 ms read timeout and sets the inherited running flag. The write
 * and read methods then use that socket, and they report IOExceptions as PortResult codes instead
 * of throwing. The field is volatile, so a socket opened on one thread is seen by threads that
 * later write, read or check isConnect.
 */
package net.posprinter.port;

import static net.posprinter.result.PortResultCode.OpenPortFailed;
import static net.posprinter.result.PortResultCode.OpenPortSuccess;
import static net.posprinter.result.PortResultCode.ReadDataFailed;
import static net.posprinter.result.PortResultCode.ReadDataSuccess;
import static net.posprinter.result.PortResultCode.WriteDataFailed;
import static net.posprinter.result.PortResultCode.WriteDataSuccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.posprinter.result.PortResult;

/**
 * A TCP connection to a network printer; connectInfo is "host" or "host:port", port 9100 by default
 */
public class NetPort extends AbstractPrinterPort {

    private static final int CONNECT_TIMEOUT = 3000;
    // a read waits this long, so that the read loop does not spin
    private static final int READ_TIMEOUT = 100;

    private volatile Socket socket;

    @Override
    public PortResult openPort(String connectInfo) {
        String[] hostPort = connectInfo.split(":");
        try {
            int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 9100;
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(hostPort[0], port), CONNECT_TIMEOUT);
            // With the timeout, a read returns "no data" after 100 ms instead of blocking forever.
            socket.setSoTimeout(READ_TIMEOUT);
            // The field is assigned only once connect has succeeded, so a failed attempt leaves it
            // unchanged.
            this.socket = socket;
            running = true;
            return new PortResult(OpenPortSuccess, connectInfo, 0);
        } catch (IOException | RuntimeException e) {
            return new PortResult(OpenPortFailed, "open " + connectInfo + " failed: " + e.getMessage(), 0);
        }
    }

    @Override
    public PortResult writeChunk(byte[] data, int pos, int len) {
        try {
            socket.getOutputStream().write(data, pos, len);
            // The whole range goes out in one write, so the result's length is len.
            return new PortResult(WriteDataSuccess, "send " + len + " bytes.\n", len);
        } catch (IOException e) {
            return new PortResult(WriteDataFailed, "write failed: " + e.getMessage(), 0);
        }
    }

    @Override
    public PortResult readChunk() {
        try {
            byte[] buffer = new byte[1024];
            int read = socket.getInputStream().read(buffer);
            // read returns -1 at end of stream, which is reported as the printer closing the
            // connection; a timeout gives the same code with the message "no data".
            if (read > 0) {
                return new PortResult(ReadDataSuccess, "read " + read + " bytes.", Arrays.copyOf(buffer, read));
            }
            return new PortResult(ReadDataFailed, "connection closed by the printer", 0);
        } catch (SocketTimeoutException e) {
            return new PortResult(ReadDataFailed, "no data", 0);
        } catch (IOException e) {
            return new PortResult(ReadDataFailed, "read failed: " + e.getMessage(), 0);
        }
    }

    @Override
    public byte[] readRaw() {
        try {
            InputStream inputStream = socket.getInputStream();
            // Reads only what is already buffered, without waiting; with nothing available the
            // array is empty, and Math.max turns a -1 into an empty result.
            byte[] data = new byte[inputStream.available()];
            int read = inputStream.read(data);
            return Arrays.copyOf(data, Math.max(read, 0));
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Override
    public void closePort() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getConnectType() {
        return 3;
    }

    @Override
    public boolean isConnect() {
        return socket != null && !socket.isClosed();
    }
}
