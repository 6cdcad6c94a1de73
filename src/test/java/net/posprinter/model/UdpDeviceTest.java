/*
 * Builds raw 1024-byte discovery records by hand and checks the fields UdpDevice parses from its
 * IPv4 and IPv6 layouts.
 */
package net.posprinter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class UdpDeviceTest {

    @Test
    public void readsIpv4RecordWithModelNameFromVersion66() {
        byte[] record = new byte[1024];
        // In the IPv4 layout, the MAC sits at 11, a version byte at 17, IP, mask and gateway at
        // 19, 23 and 27, the DHCP flag at 33, and the model name from 34 on.
        System.arraycopy(new byte[]{0x00, 0x1A, (byte) 0xBC, 0x03, 0x04, 0x05}, 0, record, 11, 6);
        record[17] = 66;
        System.arraycopy(new byte[]{(byte) 192, (byte) 168, 1, 87}, 0, record, 19, 4);
        System.arraycopy(new byte[]{(byte) 255, (byte) 255, (byte) 255, 0}, 0, record, 23, 4);
        System.arraycopy(new byte[]{(byte) 192, (byte) 168, 1, 1}, 0, record, 27, 4);
        record[33] = 1;
        System.arraycopy("Model-80".getBytes(), 0, record, 34, 8);

        UdpDevice device = new UdpDevice(record, false);
        assertEquals("00:1a:bc:03:04:05", device.getMacStr());
        assertEquals("192.168.1.87", device.getIpV4Str());
        assertEquals("255.255.255.0", device.getMaskStr());
        assertEquals("192.168.1.1", device.getGatewayStr());
        assertTrue(device.isDhcp());
        assertEquals("Model-80", device.getModelName());

        // With version 65 instead, the same bytes give an empty model name.
        record[17] = 65;
        assertEquals("", new UdpDevice(record, false).getModelName());
    }

    @Test
    public void readsIpv6Record() throws Exception {
        byte[] record = new byte[1024];
        // The IPv6 layout moves the MAC to 13 and holds two 16-byte addresses at 25 and 41. The
        // rest of the record stays zero, and DHCP reads false.
        System.arraycopy(new byte[]{1, 2, 3, 4, 5, 6}, 0, record, 13, 6);
        System.arraycopy(InetAddress.getByName("fe80::1").getAddress(), 0, record, 25, 16);
        System.arraycopy(InetAddress.getByName("2001:db8::5").getAddress(), 0, record, 41, 16);

        UdpDevice device = new UdpDevice(record, true);
        assertEquals("01:02:03:04:05:06", device.getMacStr());
        assertFalse(device.isDhcp());
        // Addresses come back in full form, with each zero group written as 0 rather than
        // compressed to ::.
        assertEquals("fe80:0:0:0:0:0:0:1", device.getIpStr());
        assertEquals("2001:db8:0:0:0:0:0:5", device.getIpv6UserStr());
    }
}
