/*
 * Stand-in for the SIP library's notification keeper (com.normetix): it knows whose thread is on
 * screen, so that the service does not notify of a message that is already shown.
 */
package com.normetix.service;

import android.content.Context;

public class SipNotifications {
    private static volatile String viewingMessageFrom;

    public SipNotifications(Context context) {
    }

    public void setViewingMessageFrom(String remoteContact) {
        viewingMessageFrom = remoteContact;
    }

    static boolean isViewingMessageFrom(String remoteContact) {
        return remoteContact.equals(viewingMessageFrom);
    }
}
