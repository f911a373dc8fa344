package com.calrevex.app.runnables;

import android.content.Context;
import android.os.RemoteException;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.Log;

import javax.annotation.Nullable;

public class CallGroupThread extends CalrevexServiceThread {
    private int groupId = -1;
    private final Context context = CalrevexApplication.getAppContext();
    /**
     * Initializers run before the constructor, so the first stored SIP profile is read at
     * construction time. With none stored, acc stays null and run() calls nobody.
     */
    private SipProfile acc = SipProfile.getAllProfiles(context, false).isEmpty() ? null :
            SipProfile.getAllProfiles(context, false).get(0);
    private final Long accountToUse = acc == null ? -1L : acc.id;

    public CallGroupThread(@Nullable ISipService service, int groupId) {
        super(service);
        this.groupId = groupId;
    }

    public void run() {
        if (acc == null) {
            return;
        }
        // For groupId 7 this dials sip:conf_7@ followed by that profile's SIP domain.
        String toCall = "sip:conf_" + groupId + '@' + acc.getSipDomain();

        try {
            service.makeCallWithOptions(toCall, accountToUse.intValue(), null);
        } catch (RemoteException e) {
            Log.e(getClass().getName(), "Service can't be called to make the call");
        }
    }
}
