/*
 * Reports whether the device has a network interface up other than loopback, by scanning the
 * interfaces the JVM lists and stopping at the first match.
 */
package fr.pellalix.rap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
    /**
     * True when a network interface other than the loopback is up.
     */
    static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces exist, which the loop treats
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
