/*
 * Stand-in for the SIP library's address helpers (com.normetix).
 */
package com.normetix.api;

import android.net.Uri;

public final class SipUri {

    private SipUri() {
    }

    /**
     * Escapes the characters that may not stand in the user part of a SIP address.
     */
    public static String encodeUser(String user) {
        return Uri.encode(user, "-_.!~*'()&=+$,;?/");
    }

    /**
     * The plain "sip:user@host" of an address written as "Name <sip:user@host>", "<sip:user@host>",
     * "sip:user@host" or "user@host".
     */
    public static String getCanonicalSipContact(String address) {
        String contact = address.trim();
        int open = contact.indexOf('<');
        if (open >= 0) {
            int close = contact.indexOf('>', open);
            contact = contact.substring(open + 1, close < 0 ? contact.length() : close);
        }
        return contact.startsWith("sip:") ? contact : "sip:" + contact;
    }
}
