/*
 * Places one SIP call to a contact on the first stored SIP profile's domain. The constructor works
 * out the target address and the account id once. run() dials only when a profile was found, and
 * it logs a failed remote call instead of throwing.
 */
package com.calrevex.app.runnables;

import android.content.Context;
import android.os.RemoteException;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.utils.Log;

public class CallOneThread extends CalrevexServiceThread {
    private Long accountToUse = -1L;
    private String toCall;

    public CallOneThread(Context context, ISipService service, String contact) {
        super(service);
        // With no profile stored, accountToUse stays -1 and run() skips the call
        if (SipProfile.getAllProfiles(context, false).isEmpty()) {
            return;
        }
        // For example, contact "1001" becomes "1001@" followed by the profile's SIP domain.
        this.toCall = contact + '@' + SipProfile.getAllProfiles(context, false).get(0).getSipDomain();
        this.accountToUse = SipProfile.getAllProfiles(context, false).get(0).id;
    }

    public void run() {
        if (accountToUse >= 0L) {
            try {
                Log.d(getClass().getName(), "Calling: " + this.toCall);
                service.makeCallWithOptions(toCall, accountToUse.intValue(), null);
            } catch (RemoteException e) {
                Log.e(getClass().getName(), "Service can't be called to make the call");
            }
        }
    }
}
