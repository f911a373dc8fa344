package com.calrevex.app;

/**
 * Holds the names of the two SIP permissions as string constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
        public static final String USE_SIP = "android.permission.USE_SIP";
    }
}
