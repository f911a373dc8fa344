/*
 * Shows a dialog where a number or address is typed and dialled through the SIP service. The
 * service is bound when the fragment is created and unbound when it is destroyed, and the binding
 * callbacks fill and clear the service field. The Dial Out button reads the typed text and places
 * the call with the first SIP profile's id.
 */
package com.calrevex.app.ui.calls;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.R;
import com.calrevex.app.utils.Log;

public class DialOutDialogFragment extends DialogFragment {

    /**
     * Null until the binding connects and again after a disconnect; binding is asynchronous, so it
     * can still be null right after onCreate returns.
     */
    protected ISipService service;

    protected ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The explicit package limits the bind to the service inside this app, and
        // BIND_AUTO_CREATE starts that service if it is not running.
        Intent intent = new Intent("com.normetix.service.SipService");
        intent.setPackage(getActivity().getPackageName());
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Pairs with the bind in onCreate; the same connection object has to be passed for the
        // unbind to match.
        getActivity().unbindService(connection);
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_dialout, null);
        builder
                .setView(view)
                .setNeutralButton("Dial Out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception in this block, such as get(0) on an empty profile list, is
                        // caught by the outer handler and only logged.
                        try {
                            if (service == null) {
                                Log.e(getClass().getName(), "Service is null!");
                                dismiss();
                            }
                            SipProfile acc = SipProfile.getAllProfiles(getActivity(), false).get(0);
                            if (acc == null) {
                                Log.e(getClass().getName(), "Account is null!");
                                dismiss();
                            }
                            Long accountToUse = acc.id;
                            EditText editText = (EditText) view.findViewById(R.id.contact_search);
                            if (editText == null || editText.isEnabled()) {
                                Log.e(getClass().getName(), "EditText is null!");
                                dismiss();
                            }
                            String toCall = editText.getText().toString();
                            // A negative profile id skips the call without any log entry.
                            if (accountToUse >= 0) {
                                try {
                                    // The profile id is narrowed to int for the service call.
                                    service.makeCall(toCall, accountToUse.intValue());
                                } catch (RemoteException e) {
                                    Log.e(getClass().getName(), "Service can't be called to make the call");
                                }
                            }
                        } catch (Exception e) {
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialOutDialogFragment.this.dismiss();
                    }
                });

        Dialog result = builder.create();
        // A touch outside the dialog does not close it; it closes through its buttons or the back
        // key.
        result.setCanceledOnTouchOutside(false);
        return result;
    }
}
