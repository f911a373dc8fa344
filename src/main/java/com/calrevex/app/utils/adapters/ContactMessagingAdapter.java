/*
 * Binds message rows from a cursor, one SipMessage per row, into the message_list_item_new layout.
 * The constructor creates a ContactsManager on a background thread, then asks the list to rebind
 * through CalrevexHome's UI thread so the rows can use it. newView caches each row's child views
 * in a ContactMessagingTagView tag, which bindView reads back. bindView fills the text fields
 * directly and colours the background by message direction. It also starts one thread per bind to
 * queue a Volley request for the sender's picture.
 */
package com.calrevex.app.utils.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.network.VolleySingleton;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.model_managers.ContactsManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactMessagingAdapter extends ResourceCursorAdapter {

    private ContactsManager contactsManager;
    /**
     * Static and shared by all instances. Its only user is bindView, which the adapter calls on
     * the UI thread.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");

    public ContactMessagingAdapter(Context context, Cursor cursor) {

        super(context, R.layout.message_list_item_new, cursor, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(getClass().getName(), "contacts manager initiation");
                contactsManager = new ContactsManager();
                Log.d(getClass().getName(), "contacts manager created");
                // must be run in UI
                CalrevexHome.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final View view = super.newView(context, cursor, parent);

        // Looking up the children once per new view lets recycled rows skip findViewById on every
        // bind.
        ContactMessagingTagView tagView = new ContactMessagingTagView();
        tagView.messageBackground = (RelativeLayout) view.findViewById(R.id.message_background);
        tagView.messageSenderImage = (CircleImageView) view.findViewById(R.id.message_sender_image);
        tagView.messageSenderName = (TextView) view.findViewById(R.id.message_sender_name);
        tagView.messageDate = (TextView) view.findViewById(R.id.message_date);
        tagView.messageText = (TextView) view.findViewById(R.id.message_text);
        view.setTag(tagView);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ContactMessagingTagView tagView = (ContactMessagingTagView) view.getTag();

        final SipMessage msg = new SipMessage(cursor);
        final String number = msg.getRemoteNumber();
        final long date = msg.getDate();
        String body = msg.getBodyContent();
        String mimeType = msg.getMimeType();
        int type = msg.getType();

        String dateString;

        // Messages older than one day show a relative time span with minute resolution and
        // abbreviated units. Newer ones show the clock time in 24-hour hour:minute:second form.
        if (System.currentTimeMillis() - date > DateUtils.DAY_IN_MILLIS) {
            dateString = (String) DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        } else {
            dateString = dateFormatter.format(new Date(date));
        }

        // Examples: sip:1001@host gives 1001, sip:1001 gives 1001, 1001@host gives 1001, and 1001
        // is kept as is.
        String textNumber;
        // Strip the "sip:" prefix and the domain from the remote number
        if(number.contains("sip:")) {
            if (number.contains("@")) {
                textNumber = number.substring(4, number.indexOf("@"));
            } else {
                textNumber = number.substring(4);
            }
        } else {
            // if no protocol has been specified then just show substring to "@"
            if (number.contains("@")) {
                textNumber = number.substring(0, number.indexOf("@"));
            } else {
                textNumber = number;
            }
        }

        tagView.messageDate.setText(dateString);
        tagView.messageText.setText(msg.getBodyContent());
        if (msg.isOutgoing()) {

            // Outgoing rows name the sender with the user name of the first SIP profile, so at
            // least one profile must exist or get(0) throws.
            tagView.messageSenderName.setText(SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0).getSipUserName());
            // The request is built and queued off the UI thread. Any exception from the lookup or
            // the queueing is logged, and the picture is left unchanged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(getClass().getName(), "volley request added");
                    try {
                        VolleySingleton.getInstance(CalrevexApplication.getAppContext()).addToRequestQueue(contactsManager.getSelf().getPreviewRequest(tagView.messageSenderImage));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "exception caught", e);
                    }
                }
            }).start();
            // Outgoing rows get the selector colour and incoming rows get white, so a recycled
            // view always has its colour reset.
            tagView.messageBackground.setBackgroundColor(context.getResources().getColor(R.color.colorPrimarySelector));
        } else {

            // Incoming rows show the stripped number, which is also the user name used to look up
            // the picture.
            tagView.messageSenderName.setText(textNumber);
            final String contactName = textNumber;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(getClass().getName(), "volley request added");
                        VolleySingleton.getInstance(CalrevexApplication.getAppContext()).addToRequestQueue(contactsManager.getContactForUserName(contactName).getPreviewRequest(tagView.messageSenderImage));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "exception caught", e);
                    }
                }
            }).start();
            tagView.messageBackground.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
        }
    }

    /**
     * View holder stored as each row's tag. Its fields are package-visible and are filled once in
     * newView.
     */
    public static final class ContactMessagingTagView {

        RelativeLayout messageBackground;
        CircleImageView messageSenderImage;
        TextView messageSenderName;
        TextView messageDate;
        TextView messageText;
    }
}
