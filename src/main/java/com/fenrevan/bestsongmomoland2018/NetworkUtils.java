package com.fenrevan.bestsongmomoland2018;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** What the device's state allows the audio cache to do. */
public class NetworkUtils {
    // Room the cache leaves free on its disk
    private static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

    /** Whether a network interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()
                        && network.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        return false;
    }

    /** Whether the cache folder's disk has room for cached files. */
    public static boolean isCacheAllowed() {
        return new File(AudioCacheMap.EMPTY.getCacheDirectory()).getParentFile().getUsableSpace()
                > MIN_FREE_BYTES;
    }

    public static boolean isDownloadAllowed() {
        return isConnected() && isCacheAllowed();
    }
}
