package com.raltemex.ceramahustadzpopuleroffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether any network is up, without a Context: from the interfaces the system lists.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is skipped. Any other interface that is up counts, even one without
                // internet reach.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // No interface could be read, so no network
        }
        return false;
    }
}
