/*
 * Stand-in for the SIP library's account registration state (com.normetix).
 */
package com.normetix.api;

public class SipProfileState {
    private final boolean validForCall;

    public SipProfileState(boolean validForCall) {
        this.validForCall = validForCall;
    }

    public boolean isValidForCall() {
        return validForCall;
    }
}
