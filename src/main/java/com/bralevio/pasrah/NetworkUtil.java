/*
 * Decides network availability from the device's interfaces alone, so it needs no Context or
 * permission check.
 */
package com.bralevio.pasrah;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network connection up.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when some network interface other than the loopback one is up.
     */
    public static boolean isAvailable() {
        // A SocketException from listing the interfaces or from isUp ends the scan and yields
        // false.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface is found, which also yields
            // false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface being up shows that a link exists, not that any host can be reached
                // through it.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
