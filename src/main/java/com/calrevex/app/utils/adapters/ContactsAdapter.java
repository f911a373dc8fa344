/*
 * Lists contacts as checkable rows showing name, number, picture and a mail icon. The icon's
 * colour comes from a number-to-boolean map supplied by setConversations. Each load runs on a new
 * thread: it builds a ContactsManager, puts contacts whose number contains the filter first, and
 * hands the list to show. show applies the list on the UI thread only if that filter is still the
 * latest. The constructor starts an unfiltered load and setSelectedText starts one per search
 * text. getContactsManager returns the manager most recently created by a load.
 */
package com.calrevex.app.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.network.VolleySingleton;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.model_managers.ContactsManager;
import com.calrevex.app.utils.models.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import xaf.clean.materialbadge.BadgedView;

public class ContactsAdapter extends CheckableAdapter<Contact> {

    private int state = 0;
    private static final int STATE_NOT_INIT = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_EMPTY = 16;

    private ContactsManager contactsManager;
    /**
     * Starts as an empty list so getCount is 0 before the first load is applied. Afterwards it
     * holds the list object built by the latest applied load.
     */
    private ArrayList<Contact> contacts;
    private volatile String latestFilter;
    private final Activity activity;
    private Context context;
    /**
     * Keyed by contact number. The value picks the mail icon's colour, and a missing key hides the
     * icon.
     */
    private HashMap<String, Boolean> conversations = new HashMap<>();

    public ContactsAdapter(Activity activity) {

        this.context = activity;
        this.activity = activity;

        contacts = new ArrayList<>();
        getInitThread("").start();
    }

    /**
     * Each call builds a new ContactsManager and replaces the whole contacts list, on the UI
     * thread with the change notification.
     */
    private Thread getInitThread(final String filter) {

        latestFilter = filter;
        return new Thread(new Runnable() {

            @Override
            public void run() {
                contactsManager = new ContactsManager();
                ArrayList<Contact> loaded = contactsManager.getContacts();

                if(!loaded.isEmpty()) {
                    // reorder list if a filter has been used
                    if (filter.length() > 0) {
                        ArrayList<Contact> tempContacts = new ArrayList<>();
                        for (Contact contact : loaded) {
                            // Matching is on the number, not the name. Each match is inserted at
                            // index 0, so matches end up in reverse load order, ahead of the
                            // non-matching contacts, which keep their order. Loading X, Y, Z with
                            // Y and Z matching gives [Z, Y, X].
                            if (contact.getNumber().toLowerCase().contains(filter.toLowerCase())) {
                                tempContacts.add(0, contact);
                            }
                        }
                        for (Contact contact : loaded) {
                            if (!contact.getNumber().toLowerCase().contains(filter.toLowerCase())) {
                                tempContacts.add(tempContacts.size(), contact);
                            }
                        }
                        loaded = tempContacts;
                    }
                    show(loaded, filter);
                    state = STATE_READY;
                } else {
                    // The empty list is still posted so that it replaces an earlier result when
                    // this load is the latest.
                    show(loaded, filter);
                    state = STATE_EMPTY;
                }
            }
        });
    }

    /**
     * Hands a loaded list to the UI thread, which reads it, with the change notice; a load that a
     * newer one has overtaken is dropped.
     */
    private void show(final ArrayList<Contact> loaded, final String filter) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filter.equals(latestFilter)) {
                    contacts = loaded;
                    notifyDataSetChanged();
                }
            }
        });
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    @Override
    public boolean isEmpty() {

        return state == STATE_EMPTY;
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no contacts this returns null. getCount is 0 in that case, so the list does not ask
        // for rows.
        if (contacts != null && !contacts.isEmpty()) {

            View row = convertView;
            int layout_id = R.layout.user_list_item;
            if (row == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layout_id, parent, false);
            }
            TextView text;
            text = (TextView) row.findViewById(R.id.profile_name);
            text.setText(contacts.get(position).getName());
            ((TextView) row.findViewById(R.id.number)).setText(contacts.get(position).getNumber());

            CircleImageView userImage = (CircleImageView) row.findViewById(R.id.profile_image);
            // One image request is queued on every bind, including rebinds of a recycled row.
            VolleySingleton.getInstance(CalrevexApplication.getAppContext()).addToRequestQueue(contacts.get(position).getPreviewRequest(userImage));

            BadgedView userMessages = (BadgedView) row.findViewById(R.id.profile_messages_badge);
            // true selects the SECONDARY mail icon and false the ACCENT one. The other branch uses
            // INVISIBLE rather than GONE, which keeps the icon's space in the layout.
            if (conversations.containsKey(contacts.get(position).getNumber())) {
                if (conversations.get(contacts.get(position).getNumber())) {
                    ((ImageView) row.findViewById(R.id.profile_messages)).setImageDrawable(IconsManager.getMailIcon(context, 24, IconsManager.IconColor.SECONDARY));
                } else {
                    ((ImageView) row.findViewById(R.id.profile_messages)).setImageDrawable(IconsManager.getMailIcon(context, 24, IconsManager.IconColor.ACCENT));
                }
                Log.d(getClass().getName(), "conversation read for number: " + String.valueOf(conversations.get(contacts.get(position).getNumber())));

                row.findViewById(R.id.profile_messages).setVisibility(View.VISIBLE);
            } else {
                Log.d(getClass().getName(), "no conversation found for number: " + contacts.get(position).getNumber());
                row.findViewById(R.id.profile_messages).setVisibility(View.INVISIBLE);
            }
            // The message badge is hidden on every row, whatever the map holds.
            userMessages.setBadgeVisible(false);

            highlightCheckedState(row, position);

            return row;
        } else {
            return null;
        }
    }

    public void setSelectedText(String selectedText) {

        getInitThread(selectedText).start();
    }

    /**
     * Null until the first load thread has run. Each later load replaces it.
     */
    public ContactsManager getContactsManager() {

        return contactsManager;
    }

    public void setConversations(HashMap<String, Boolean> conversations) {

        // The caller's map is kept, not copied, so truncateConversations clears that same map.
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    public void truncateConversations() {

        conversations.clear();
        notifyDataSetChanged();
    }
}
