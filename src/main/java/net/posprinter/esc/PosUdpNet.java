/*
 * Finds and configures network printers over UDP, sending request packets to port 9000 from a
 * plain IPv4 DatagramSocket and from an IPv6 MulticastSocket. Each socket is created lazily and
 * gets its own background receive thread, which parses replies into UdpDevice objects and hands
 * each new MAC address to the UdpCallback once per search, via the main-thread executor. Sends run
 * on the background executor. Every search or config call reschedules closeNetSocket for 30
 * seconds later, which interrupts the threads, drops the callback and closes both sockets. The
 * socket fields, the callback and the device list are shared by the caller thread, the executors
 * and the receive threads.
 */
package net.posprinter.esc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import net.posprinter.POSConnect;
import net.posprinter.utils.NetInterfaces;
import net.posprinter.utils.PacketLogger;
import net.posprinter.model.UdpDevice;
import net.posprinter.posprinterface.UdpCallback;

/**
 * UDP协议网络指令
 */
public class PosUdpNet {
    /**
     * Set by searchNetDevice and cleared by closeNetSocket; a reply parsed while it is null is
     * neither reported nor added to devices, so a later search can still report that device.
     */
    private UdpCallback udpCallback;

    /**
     * Main-looper handler and the pending close task; keeping the task lets delayCloseSocket
     * cancel it, so at most one delayed close is queued.
     */
    private Handler udpHandler;
    private Runnable udpRunnable;
    /**
     * Null until getV6Socket succeeds, after a failed IPv6 setup in searchNetDevice, and after
     * closeNetSocket; the IPv6 receive loop stops once it reads null.
     */
    private MulticastSocket multicastSocket;
    private Thread receiveThread, receiveV6Thread;
    /**
     * MAC strings already reported in the current search, shared by both receive paths so a
     * printer answering on IPv4 and IPv6 is reported once; cleared at the start of each
     * searchNetDevice and added to only inside main-thread-executor tasks.
     */
    private final ArrayList<String> devices = new ArrayList<>();

    /**
     * On API 23 and later this checks the active network's capabilities for the Wi-Fi transport;
     * older versions use the legacy NetworkInfo type and connected flag. No connectivity service,
     * no active network or no capabilities all give false.
     */
    private boolean isConnectedToWifi(Context context) {
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = mConnectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        } else {
            NetworkInfo mWiFiNetworkInfo =
                    mConnectivityManager.getActiveNetworkInfo();
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }

    //接收服务
    private void receiveData() {
        // Each pass allocates a fresh 1024-byte buffer because the array is handed to a
        // main-thread task, and reusing it would let the next receive overwrite a reply before it
        // is parsed.
        receiveThread = new Thread(() -> {
            while (true) {
                if (Thread.currentThread().isInterrupted() || socket == null) {
                    break;
                }
                byte[] receiveBytes = new byte[1024];
                DatagramPacket packet = new DatagramPacket(receiveBytes, receiveBytes.length);
                try {
                    // A plain DatagramSocket receive is not woken by interrupt(); closeNetSocket
                    // closing the socket makes it throw, the exception is swallowed below, and the
                    // next pass sees socket == null and exits.
                    socket.receive(packet);
                    if (!Thread.currentThread().isInterrupted()) {
                        String receive = new String(packet.getData(), packet.getOffset(), packet.getLength());

                        if (receive.contains("")) {
                            // Parsing and the duplicate check run on the main-thread executor,
                            // keeping devices and the callback on that thread; false selects the
                            // IPv4 reply layout in UdpDevice.
                            POSConnect.mainThreadExecutor.execute(() -> {
                                UdpDevice udpDevice = new UdpDevice(packet.getData(), false);
                                if (!devices.contains(udpDevice.getMacStr() + "") && udpCallback != null) {
                                    devices.add(udpDevice.getMacStr() + "");
                                    udpCallback.receive(udpDevice);
                                }
                            });
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    // 接收失败时继续等待下一个包
                }
            }
        });
        receiveThread.start();
    }

    private void receiveV6Data() {
        // Same loop as receiveData, but it reads the multicast socket, logs every payload and
        // parses replies with the IPv6 layout.
        receiveV6Thread = new Thread(() -> {
            while (true) {
                if (Thread.currentThread().isInterrupted() || multicastSocket == null) {
                    break;
                }
                byte[] receiveBytes = new byte[1024];
                DatagramPacket packet = new DatagramPacket(receiveBytes, receiveBytes.length);
                try {
                    multicastSocket.receive(packet);
                    if (!Thread.currentThread().isInterrupted()) {
                        String receive = new String(packet.getData(), packet.getOffset(), packet.getLength());
                        PacketLogger.log("" + receive);
                        if (receive.contains("")) {
                            POSConnect.mainThreadExecutor.execute(() -> {
                                UdpDevice udpDevice = new UdpDevice(packet.getData(), true);
                                if (!devices.contains(udpDevice.getMacStr() + "") && udpCallback != null) {
                                    devices.add(udpDevice.getMacStr() + "");
                                    udpCallback.receive(udpDevice);
                                }
                            });
                        }

                    } else {
                        break;
                    }
                } catch (IOException e) {
                    // 接收失败时继续等待下一个包
                }
            }
        });
        receiveV6Thread.start();
    }

    /**
     * Creates the multicast socket only once, binds it to NetInterfaces.defaultInterface(), joins
     * the group and starts its receive thread. The field is set before the interface and join
     * calls, so a failure leaves a half-built socket that searchNetDevice closes. Checked
     * exceptions escape unchecked through sneakyThrow.
     */
    private void getV6Socket() {
        try {
            InetAddress mGroupAddress = InetAddress.getByName("");
            if (multicastSocket == null) {
                multicastSocket = new MulticastSocket();
                multicastSocket.setNetworkInterface(NetInterfaces.defaultInterface());
                multicastSocket.joinGroup(mGroupAddress);
                receiveV6Data();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * IPv4 socket shared by the receive thread and every IPv4 send; replaced directly by
     * setSocket.
     */
    private DatagramSocket socket;

    private void getV4Socket() {
        try {
            if (socket == null) {
                // Created unbound so that setReuseAddress can still take effect, since address
                // reuse must be set before binding. The field is assigned before receiveData so
                // the new thread's null check finds the socket.
                DatagramSocket socket = new DatagramSocket(null);
                this.socket = socket;
                socket.setReuseAddress(true);
                receiveData();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Cancels any pending close and posts a new one 30 * 1000 ms ahead, so the sockets stay open
     * for 30 seconds after the most recent call. The handler is rebuilt here because
     * closeNetSocket sets it to null.
     */
    private void delayCloseSocket() {
        if (udpHandler == null) {
            udpHandler = new Handler(Looper.getMainLooper());
        }
        if (udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        udpRunnable = this::closeNetSocket;
        udpHandler.postDelayed(udpRunnable, 30 * 1000);
    }

    /**
     * When a socket is set here, getV4Socket neither creates one nor starts a receive thread for
     * it; sends use it as given.
     */
    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    /**
     * 搜索所有的网络设备，并且将设备返回给{@link UdpCallback#receive(UdpDevice)}
     *
     * @param udpCallback 设备返回
     */
    public void searchNetDevice(UdpCallback udpCallback) {
        // Needs POSConnect.appCtx, or it throws NullPointerException, and an active Wi-Fi network,
        // or it throws RuntimeException. IPv6 is optional: if its setup fails the search goes on
        // over IPv4 only, while an IPv4 failure propagates.
        final Context appCtx = POSConnect.appCtx;
        if (appCtx != null) {
            if (!isConnectedToWifi(appCtx)) {
                throw new RuntimeException("Please turn on WiFi");
            }
            //获取连接
            try {
                getV6Socket();
            } catch (Exception e) {
                // Discards a multicast socket left half-configured by getV6Socket so that later
                // calls start over.
                if (multicastSocket != null) multicastSocket.close();
                multicastSocket = null;
            }
            try {
                getV4Socket();
                // Clearing before the callback is set starts the new search with no devices marked
                // as reported.
                devices.clear();
                this.udpCallback = udpCallback;
                //发送搜索包
                POSConnect.backgroundThreadExecutor.execute(() -> {
                    // Both sends share one try, so an IOException on the multicast send also skips
                    // the IPv4 send, and either failure is only logged.
                    try {
                        byte[] searchStrArray = "".getBytes();
                        InetAddress inetAddress = InetAddress.getByName("");
                        DatagramPacket packet = new DatagramPacket(searchStrArray, searchStrArray.length, inetAddress, 9000);

                        if (multicastSocket != null) {
                            byte[] searchStrArraySec = "".getBytes();
                            InetAddress inetAddressSec = InetAddress.getByName("");
                            DatagramPacket packetSec = new DatagramPacket(searchStrArraySec, searchStrArraySec.length, inetAddressSec, 9000);
                            multicastSocket.send(packetSec);
                        }
                        socket.send(packet);
                    } catch (IOException e) {
                        PacketLogger.logWithTag("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
                    }
                });
            } finally {
                // Runs even when getV4Socket threw, so a failed search still closes whatever was
                // opened.
                delayCloseSocket();
            }
        } else {
            throw new NullPointerException("Please call init method first");
        }
    }

    /**
     * ipAddress must resolve to an IPv6 address, because the cast to Inet6Address fails for an
     * IPv4 result. It is resolved before getV6Socket so a bad address fails before any socket is
     * opened. Resolution and socket errors reach the catch below and escape unchecked.
     */
    public void udpNetV6Config(byte[] macAddress, boolean isDhcp, String ipAddress) {
        try {
            if (!isConnectedToWifi(POSConnect.appCtx)) {
                throw new RuntimeException("Please turn on WiFi");
            }

            try {
                final byte[] ipByteArray = ((Inet6Address) Inet6Address.getByName(ipAddress)).getAddress();
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                getV6Socket();

                // Packet layout: prefix, MAC, two marker bytes, a two-byte DHCP flag, 16 zero
                // bytes, the 16-byte new address, then 32 zero bytes.
                outputStream.write("".getBytes());
                outputStream.write(macAddress);
                byte[] keyWord = new byte[2];
                keyWord[0] = (byte) 0x8c;
                keyWord[1] = (byte) 0x23;
                outputStream.write(keyWord);
                // DHCP on is sent as 01 00 and off as 00 00.
                if (isDhcp) {
                    byte[] dhcpArray = new byte[2];
                    dhcpArray[0] = 0x01;
                    dhcpArray[1] = 0x00;
                    outputStream.write(dhcpArray);
                } else {
                    // 离开关键字 8c 23 走了这个Y判断之后，unuse 默认为 0
                    byte[] unuseDhcpArray = new byte[2];
                    unuseDhcpArray[0] = 0x00;
                    unuseDhcpArray[1] = 0x00;
                    outputStream.write(unuseDhcpArray);
                }
                outputStream.write(new byte[]{});
                outputStream.write(new byte[16]);
                outputStream.write(ipByteArray);
                outputStream.write(new byte[32]);//32*0
                // The packet goes out on the multicast socket from the background executor and is
                // read from the stream only then; send failures are logged, not thrown.
                POSConnect.backgroundThreadExecutor.execute(() -> {
                    try {
                        final byte[] byteArray = outputStream.toByteArray();
                        InetAddress inetAddress = InetAddress.getByName("");
                        DatagramPacket packet = new DatagramPacket(byteArray, byteArray.length, inetAddress, 9000);
                        multicastSocket.send(packet);
                    } catch (IOException e) {
                        PacketLogger.logWithTag("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
                    }
                });
            } finally {
                delayCloseSocket();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 通过UDP配置设备的IPv4网络参数
     *
     * @param macAddress 物理地址，搜索获得
     * @param ip         新IP
     * @param subnet     掩码
     * @param gateway    网关
     * @param isDhcp     动态
     */
    public void udpNetConfig(byte[] macAddress, byte[] ip, byte[] subnet, byte[] gateway, boolean isDhcp) {
        // ip, subnet and gateway are written as given with no length check, so each must already
        // be the 4-byte form. Unlike udpNetV6Config, stream or socket errors here are only logged.
        if (!isConnectedToWifi(POSConnect.appCtx)) {
            throw new RuntimeException("Please turn on WiFi");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            getV4Socket();

            // Packet layout: prefix, MAC, IP, subnet, gateway, two marker bytes, then one DHCP
            // byte.
            outputStream.write("".getBytes());
            outputStream.write(macAddress);
            outputStream.write(new byte[]{});
            outputStream.write(ip);
            outputStream.write(subnet);
            outputStream.write(gateway);
            byte[] bytes = new byte[2];
            bytes[0] = (byte) 0x8c;
            bytes[1] = (byte) 0x23;
            outputStream.write(bytes);
            // write(int) keeps only the low byte, giving 1 for DHCP and 0 for static.
            outputStream.write(isDhcp ? 1 : 0);

            // The array is copied out on the caller's thread, so the background task sends a fixed
            // packet.
            final byte[] byteArray = outputStream.toByteArray();
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    final InetAddress inetAddress = InetAddress.getByName("");
                    final DatagramPacket packet = new DatagramPacket(byteArray, byteArray.length,
                            inetAddress, 9000);
                    socket.send(packet);
                } catch (IOException e) {
                    PacketLogger.logWithTag("PosUdpNet", e.getMessage());
                }
            });
        } catch (IOException e) {
            PacketLogger.logWithTag("PosUdpNet", "udpNetConfig" + e.getMessage());
        } finally {
            delayCloseSocket();
        }

    }

    /**
     * Public, and also the task posted by delayCloseSocket. Clearing the callback first means
     * main-thread tasks still queued stop reporting devices. Every step checks for null first, so
     * a second call finds nothing left to cancel or close.
     */
    public void closeNetSocket() {
        if (udpHandler != null && udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        if (receiveThread != null && !receiveThread.isInterrupted()) {
            receiveThread.interrupt();
        }
        if (receiveV6Thread != null && !receiveV6Thread.isInterrupted()) {
            receiveV6Thread.interrupt();
        }
        udpCallback = null;
        udpHandler = null;
        udpRunnable = null;
        // Closing the sockets is what wakes the blocked receive calls so both threads can exit.
        if (socket != null) {
            socket.close();
            socket = null;
        }

        if (multicastSocket != null) {
            multicastSocket.close();
            multicastSocket = null;
        }

    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
