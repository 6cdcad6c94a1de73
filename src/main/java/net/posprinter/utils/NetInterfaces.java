package net.posprinter.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network interfaces
 */
public class NetInterfaces {

    // the first interface that is up, not loopback and supports multicast, or null
    public static NetworkInterface defaultInterface() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.supportsMulticast()) {
                return networkInterface;
            }
        }
        return null;
    }
}
