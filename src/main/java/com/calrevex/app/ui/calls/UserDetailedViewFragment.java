/*
 * Shows one contact, read from the "contact" argument, in a dialog with buttons to call or message
 * them. Attaching the fragment binds to the SIP service, the connection callbacks store or clear
 * `service`, and detaching unbinds. A call takes the id of the first SIP profile as the account
 * and asks the service to dial the contact's number. Messaging opens a ContactMessagingFragment as
 * a child dialog, and activity results are passed on to whichever messaging fragments currently
 * exist.
 */
package com.calrevex.app.ui.calls;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.network.VolleySingleton;
import com.calrevex.app.ui.messages.ContactMessagingFragment;
import com.calrevex.app.ui.messages.GroupMessagingFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.models.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserDetailedViewFragment extends DialogFragment {

    /**
     * Set only by the connection callbacks, so it is null until the bind completes and again after
     * a disconnect; a call click in that window throws a NullPointerException that callContact's
     * outer catch logs.
     */
    protected ISipService service;
    private Contact contact;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The service is found by its action and limited to this app's package; BIND_AUTO_CREATE
        // starts it if it is not already running.
        final Intent serviceIntent = new Intent("com.normetix.service.SipService");
        serviceIntent.setPackage(activity.getPackageName());
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // and the catch turns that into a warning so super.onDetach still runs.
            getActivity().unbindService(connection);
        } catch (Exception e) {
            // Just ignore that
            Log.w(getClass().getName(), "Unable to unbind", e);
        }
        super.onDetach();
    }

    protected ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName arg0, final IBinder arg1) {
            service = ISipService.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            service = null;
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Callers must put a Serializable Contact under "contact", as UsersTabFragment does;
        // without an arguments bundle this line throws.
        contact = (Contact) getArguments().getSerializable("contact");
        AlertDialog.Builder builder;
        // Use the Builder class for convenient dialog construction
        builder = new AlertDialog.Builder(getActivity());

        View view =
                getActivity().getLayoutInflater().inflate(R.layout.user_detailed_view_fragment, null);

        final CircleImageView circleImageView = (CircleImageView) view
                .findViewById(R.id.profile_image);
        // The preview request is queued from a separate thread and is handed the image view that
        // it fills.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VolleySingleton.getInstance(CalrevexApplication.getAppContext())
                        .addToRequestQueue(contact.getPreviewRequest(circleImageView));
            }
        }).start();

        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        TextView contactUri = (TextView) view.findViewById(R.id.contact_uri);
        TextView sipUri = (TextView) view.findViewById(R.id.sip_uri);

        contactName.setText(contact.getName());
        contactUri.setText(contact.getNumber());

        sipUri.setText(contact.getNumber());

        final ImageButton callContact = (ImageButton) view.findViewById(R.id.call_contact);
        final ImageButton messageContact = (ImageButton) view.findViewById(R.id.message_contact);
        callContact.setImageDrawable(IconsManager
                .getPhoneIcon(getContext(), 24, IconsManager.IconColor.ACCENT));
        messageContact.setImageDrawable(IconsManager
                .getMessageIcon(getContext(), 24, IconsManager.IconColor.ACCENT));
        callContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callContact();
                Log.d(getClass().getName(), "call contact clicked");
            }
        });
        messageContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageContact();
                Log.d(getClass().getName(), "message contact clicked");
            }
        });

        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void messageContact() {
        DialogFragment newFragment = new ContactMessagingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contact);
        newFragment.setArguments(bundle);
        newFragment.show(getChildFragmentManager(), "contact_messaging");
    }

    private void callContact() {
        try {
            // Uses the first profile only, so with no profiles get(0) throws, the outer catch logs
            // it, and no call is placed.
            SipProfile acc = SipProfile.getAllProfiles(getActivity(), false).get(0);
            Long accountToUse = acc.id;

            // Only a non-negative account id is passed on, and it is narrowed to int because the
            // service takes an int account.
            if (accountToUse >= 0) {
                try {
                    service.makeCallWithOptions(contact.getNumber(), accountToUse.intValue(), null);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "Service can't be called to make the call");
                }
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), "Problem placing a call", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getName(), "on activity result called with intent: " + (data != null ? data
                .toString() : "null"));
        // Both messaging singletons are checked separately, so when both exist they each receive
        // the same result.
        if (ContactMessagingFragment.getInstance() != null) {
            ContactMessagingFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (GroupMessagingFragment.getInstance() != null) {
            GroupMessagingFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
