package com.alnetra.visionplus2;

import java.io.IOException;
import java.net.InetAddress;

public class NetworkUtils {

    /**
     * Round trip to the host in ms, or -1 when it cannot be resolved or does not answer within
     * 2 s.
     */
    public static int ping(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            long start = System.nanoTime();
            if (address.isReachable(2000)) {
                return (int) ((System.nanoTime() - start) / 1000000L);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
