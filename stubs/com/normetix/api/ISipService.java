/*
 * Stand-in for the SIP library's service interface (com.normetix). The library itself is not
 * served by any registry; this in-process interface has the calls the app makes.
 */
package com.normetix.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface ISipService {

    void makeCall(String callee, int accountId) throws RemoteException;

    void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

    void sendMessage(String message, String callee, long accountId) throws RemoteException;

    SipProfileState getSipProfileState(int accountId) throws RemoteException;

    void sipStop() throws RemoteException;

    void forceStopService() throws RemoteException;

    /**
     * The binder of the service; the service runs in the app's process, so the binder is the
     * interface itself.
     */
    abstract class Stub extends Binder implements ISipService {
        public static ISipService asInterface(IBinder binder) {
            return binder instanceof ISipService ? (ISipService) binder : null;
        }
    }
}
