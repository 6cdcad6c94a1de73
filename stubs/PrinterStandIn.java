/*
 * Stand-in for a network printer (a device, not part of the library), for the tests and the example.
 * Run it with: java stubs/PrinterStandIn.java [--port 9100] [--drawer-open] [--paper-near-end] [--firmware]
 *
 * It listens on 127.0.0.1 only: TCP on the given port (9100 by default) and UDP on port 9000.
 * TCP: prints each piece it receives and answers as a printer does: DLE EOT n with one status byte
 * built from its state, and TSPL's SET RESPONSE ... BATCH with the response after the next PRINT.
 * With --firmware it echoes each write back instead, as a printer taking a firmware update does.
 * UDP: answers a search with one device record and takes a configuration sent to its MAC.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterStandIn {

    private static final Pattern RESPONSE = Pattern.compile("SET RESPONSE (\\d+),\"([^\"]*)\",BATCH");

    public volatile boolean drawerOpen;
    public volatile boolean paperNearEnd;
    public volatile boolean firmwareEcho;

    private final ServerSocket serverSocket;
    private final DatagramSocket udpSocket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    // the device record's settings, changed by a configuration datagram
    private final byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    private byte[] ip = {127, 0, 0, 1};
    private byte[] mask = {(byte) 255, 0, 0, 0};
    private byte[] gateway = {127, 0, 0, 1};
    private boolean dhcp;
    private final String modelName = "Printer stand-in";

    public PrinterStandIn(int tcpPort, int udpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(tcpPort, 50, loopback);
        udpSocket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        start(this::acceptLoop);
        start(this::udpLoop);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9100;
        boolean drawerOpen = false, paperNearEnd = false, firmwareEcho = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--drawer-open": drawerOpen = true; break;
                case "--paper-near-end": paperNearEnd = true; break;
                case "--firmware": firmwareEcho = true; break;
                default: throw new IllegalArgumentException("unknown setting " + args[i]);
            }
        }
        PrinterStandIn standIn = new PrinterStandIn(port, 9000);
        standIn.drawerOpen = drawerOpen;
        standIn.paperNearEnd = paperNearEnd;
        standIn.firmwareEcho = firmwareEcho;
        System.out.println("printer stand-in on 127.0.0.1, TCP " + standIn.tcpPort() + ", UDP 9000");
        Thread.currentThread().join();
    }

    public int tcpPort() {
        return serverSocket.getLocalPort();
    }

    // all bytes received over TCP so far
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        udpSocket.close();
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                start(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        byte[] buffer = new byte[4096];
        StringBuilder line = new StringBuilder();
        int dleState = 0;
        String[] pendingResponse = null;
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                synchronized (received) {
                    received.write(buffer, 0, read);
                }
                System.out.println("<- " + describe(buffer, read));
                if (firmwareEcho) {
                    reply(out, Arrays.copyOf(buffer, read));
                    continue;
                }
                for (int i = 0; i < read; i++) {
                    int b = buffer[i] & 0xff;
                    // DLE EOT n, also when split between pieces
                    if (dleState == 2 && b >= 1 && b <= 4) {
                        reply(out, new byte[]{status(b)});
                    }
                    dleState = b == 0x10 ? 1 : dleState == 1 && b == 0x04 ? 2 : 0;
                    if (b == '\n') {
                        String text = line.toString().trim();
                        Matcher matcher = RESPONSE.matcher(text);
                        if (matcher.find()) {
                            pendingResponse = new String[]{matcher.group(1), matcher.group(2)};
                        } else if (text.startsWith("PRINT ") && pendingResponse != null) {
                            reply(out, String.format(pendingResponse[1], 0, Integer.parseInt(pendingResponse[0]))
                                    .getBytes(StandardCharsets.US_ASCII));
                            pendingResponse = null;
                        }
                        line.setLength(0);
                    } else if (line.length() < 1024) {
                        line.append((char) b);
                    }
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    // one status byte of DLE EOT n; bits 1 and 4 are always set
    private byte status(int n) {
        int status = 0x12;
        if (n == 1 && drawerOpen) {
            status |= 0x04;
        }
        if (n == 4 && paperNearEnd) {
            status |= 0x0C;
        }
        return (byte) status;
    }

    private static void reply(OutputStream out, byte[] data) throws IOException {
        System.out.println("-> " + describe(data, data.length));
        out.write(data);
        out.flush();
    }

    private static String describe(byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(length, 256); i++) {
            int b = data[i] & 0xff;
            hex.append(String.format("%02X ", b));
            text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
        }
        return hex + "| " + text + (length > 256 ? " ... (" + length + " bytes)" : "");
    }

    private void udpLoop() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                System.out.println("udp <- " + describe(data, data.length));
                if (isConfiguration(data)) {
                    configure(data);
                } else {
                    byte[] record = record();
                    udpSocket.send(new DatagramPacket(record, record.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    // MAC, IPv4 address, mask, gateway, 8C 23, DHCP flag
    private boolean isConfiguration(byte[] data) {
        return data.length >= 21 && (data[18] & 0xff) == 0x8C && data[19] == 0x23
                && Arrays.equals(Arrays.copyOf(data, 6), mac);
    }

    private synchronized void configure(byte[] data) {
        ip = Arrays.copyOfRange(data, 6, 10);
        mask = Arrays.copyOfRange(data, 10, 14);
        gateway = Arrays.copyOfRange(data, 14, 18);
        dhcp = data[20] == 1;
        System.out.println("configured: ip " + Arrays.toString(ip) + ", dhcp " + dhcp);
    }

    // the device record: MAC at 11, version at 17, IPv4 address at 19, mask at 23, gateway at 27,
    // DHCP flag at 33, model name from 34 ending in 0
    private synchronized byte[] record() {
        byte[] record = new byte[66];
        System.arraycopy(mac, 0, record, 11, 6);
        record[17] = 66;
        System.arraycopy(ip, 0, record, 19, 4);
        System.arraycopy(mask, 0, record, 23, 4);
        System.arraycopy(gateway, 0, record, 27, 4);
        record[33] = (byte) (dhcp ? 1 : 0);
        byte[] name = modelName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, record, 34, name.length);
        return record;
    }
}
