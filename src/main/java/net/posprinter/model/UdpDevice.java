/*
 * Parses a device's UDP reply into MAC, IPv4 or IPv6 addressing, DHCP flag and model name, using
 * fixed byte offsets that differ by protocol. It keeps the raw byte arrays and formats them as
 * text on request. Setters store the given arrays themselves.
 */
package net.posprinter.model;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.posprinter.utils.PacketLogger;

/**
 * UDP设备，存放了设备的连接参数
 */
public class UdpDevice implements Serializable {
    /**
     * Sized for the parser's fixed copy lengths: 6 bytes for the MAC, 4 for each IPv4 field and 16
     * for each IPv6 address.
     */
    private byte[] macAddress = new byte[6];

    //ipv4
    private byte[] ipAddress = new byte[4];
    private byte[] mask = new byte[4];
    private byte[] gateway = new byte[4];

    //ipv6
    private final byte[] ipv6Local = new byte[16];
    private final byte[] ipv6User = new byte[16];


    private boolean dhcp;

    private String modelName = "";

    public boolean isIpV6;

    /**
     * The IPv6 layout has the MAC at offset 13, the DHCP flag at 21, the local address at 25 and
     * the user address at 41. The IPv4 layout has the MAC at 11, then IP at 19, mask at 23,
     * gateway at 27 and the DHCP flag at 33. A DHCP byte of exactly 1 means true. bytes must reach
     * the last offset read; the 1024-byte receive buffers do.
     */
    public UdpDevice(byte[] bytes, boolean isIpv6) {
        this.isIpV6 = isIpv6;
        if (isIpv6) {
            System.arraycopy(bytes, 13, macAddress, 0, 6);
            dhcp = bytes[21] == 1;
            System.arraycopy(bytes, 25, ipv6Local, 0, 16);
            System.arraycopy(bytes, 41, ipv6User, 0, 16);
        } else {
            System.arraycopy(bytes, 11, macAddress, 0, 6);
            System.arraycopy(bytes, 19, ipAddress, 0, 4);
            System.arraycopy(bytes, 23, mask, 0, 4);
            System.arraycopy(bytes, 27, gateway, 0, 4);
            dhcp = bytes[33] == 1;
            // Byte 17 is compared as a signed Java byte. When it is 66 or more, the model name is
            // read from offset 34 up to the first zero byte, with at most 32 bytes, using the
            // platform charset. A zero at offset 34 leaves the name as "".
            if (bytes[17] >= 66) {
                int i = 0;
                for (; i < 32; i++) {
                    if (bytes[34 + i] == 0) {
                        break;
                    }
                }
                if (i > 0) {
                    byte[] modelNameBytes = new byte[i];
                    System.arraycopy(bytes, 34, modelNameBytes, 0, i);

                    modelName = new String(modelNameBytes);
                    PacketLogger.log(modelName);
                }
            }
        }
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public String getIpv6LocalStr() throws UnknownHostException {
        return InetAddress.getByAddress(ipv6Local).getHostAddress();
    }

    public String getIpv6UserStr() throws UnknownHostException {
        return InetAddress.getByAddress(ipv6User).getHostAddress();
    }

    /**
     * Each byte is masked to 0–255 and zero-padded to two hex digits, and the final colon is cut
     * off; bytes 0A 1B 2C 3D 4E 5F give "0a:1b:2c:3d:4e:5f". This string is the key PosUdpNet uses
     * to skip duplicates.
     */
    public String getMacStr() {
        StringBuilder builder = new StringBuilder();
        for (byte b : macAddress) {
            String s = Integer.toHexString(b & 0xff);
            if (s.length() < 2) {
                builder.append(0);
            }
            builder.append(s);
            builder.append(":");
        }
        return builder.substring(0, builder.length() - 1);
    }

    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    public byte[] getIpAddress() {
        return ipAddress;
    }

    /**
     * The & 0xff masks stop bytes of 128 or more from printing as negative numbers, so byte (byte)
     * 0xC0 prints as 192.
     */
    public String getIpV4Str() {
        return "" + (ipAddress[0] & 0xff) + "." + (ipAddress[1] & 0xff) + "." + (ipAddress[2] & 0xff) + "." + (ipAddress[3] & 0xff);
    }

    /**
     * Picks the IPv6 link-local text for IPv6 replies and the dotted IPv4 text otherwise.
     */
    public String getIpStr() throws UnknownHostException {
        if (isIpV6) {
            return getIpv6LocalStr();
        } else {
            return getIpV4Str();
        }
    }

    public String getModelName() {
        return modelName;
    }

    public void setIpAddress(byte[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public byte[] getMask() {
        return mask;
    }

    public String getMaskStr() {
        return "" + (mask[0] & 0xff) + "." + (mask[1] & 0xff) + "." + (mask[2] & 0xff) + "." + (mask[3] & 0xff);
    }

    public void setMask(byte[] mask) {
        this.mask = mask;
    }

    public byte[] getGateway() {
        return gateway;
    }

    public String getGatewayStr() {
        return "" + (gateway[0] & 0xff) + "." + (gateway[1] & 0xff) + "." + (gateway[2] & 0xff) + "." + (gateway[3] & 0xff);
    }

    public void setGateway(byte[] gateway) {
        this.gateway = gateway;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

}
