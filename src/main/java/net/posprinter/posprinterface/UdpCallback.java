/*
 * Single-method callback that hands one UdpDevice to its receiver.
 */
package net.posprinter.posprinterface;

import net.posprinter.model.UdpDevice;

public interface UdpCallback {
    void receive(UdpDevice udpDevice);
}
