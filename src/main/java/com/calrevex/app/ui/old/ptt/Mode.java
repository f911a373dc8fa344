/*
 * Integer mode codes; PTTFragment sends UNICAST or MULTICAST as the broadcasting operation.
 */
package com.calrevex.app.ui.old.ptt;

public class Mode {
    public static final int BROADCAST = 0x30;
    public static final int MULTICAST = 0x10;
    public static final int UNICAST = 0x20;

}
