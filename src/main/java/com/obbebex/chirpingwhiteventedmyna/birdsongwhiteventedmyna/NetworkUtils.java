package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when some network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Reflects interface state only; an interface that is up does not prove a remote
                // host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
