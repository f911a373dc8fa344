package com.calrevex.app.broadcasting;

import java.net.InetAddress;

/**
 * The multicast groups of the running PTT and PTV sessions, set by the activities that start or
 * join them and read by the threads that send and receive, with the AES/CBC IV both sides share.
 */
public final class BroadcastingPreferences {

    public static final byte[] ENCRYPTION_IV = {
            0x43, 0x61, 0x6c, 0x72, 0x65, 0x76, 0x65, 0x78, 0x2d, 0x62, 0x72, 0x6f, 0x61, 0x64, 0x63, 0x73
    };

    private static volatile InetAddress pttMulticastAddress;
    private static volatile InetAddress ptvMulticastAddress;

    private BroadcastingPreferences() {
    }

    public static InetAddress getPTTMulticastAddress() {
        return pttMulticastAddress;
    }

    public static void setPTTMulticastAddress(InetAddress address) {
        pttMulticastAddress = address;
    }

    public static InetAddress getPTVMulticastAddress() {
        return ptvMulticastAddress;
    }

    public static void setPTVMulticastAddress(InetAddress address) {
        ptvMulticastAddress = address;
    }
}
