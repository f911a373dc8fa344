/*
 * Fetches the user list from the network manager once, parses its JSON array into Contact objects
 * and serves lookups over that cached list. The constructor runs the request and the parsing on
 * the calling thread, so only a new instance sees fresh data. readJsonStream, readArray,
 * readObject and readFromJson each consume one level of the JSON, from the top-level array down to
 * a single object's fields. getSelf ties the list to the device's first SIP profile, and
 * getContacts uses it to leave the current user out.
 */
package com.calrevex.app.utils.model_managers;

import android.util.JsonReader;
import android.util.JsonToken;

import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.models.Contact;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ContactsManager {

    //---------------------------------------------------------------
    // region Private Data Section
    //---------------------------------------------------------------

    private ArrayList<Contact> contacts;

    // endregion Private Data Section


    //---------------------------------------------------------------
    // region Basic Methods
    //---------------------------------------------------------------

    public ContactsManager(){
        ByteArrayInputStream contactsInputStream = CalrevexApplication.getNetworkManager().viewUsers();

        // readJsonStream never returns null, so contacts is at least an empty list. A null stream,
        // a top level that isn't an array, or a parse error all leave it empty.
        contacts = readJsonStream(contactsInputStream);
    }

    // endregion Basic Methods

    //---------------------------------------------------------------
    // region Private Methods Section
    //---------------------------------------------------------------

    private ArrayList<Contact> readJsonStream(ByteArrayInputStream streamToParse) {
        ArrayList<Contact> resultContactsList = new ArrayList<>();
        if (streamToParse == null) return resultContactsList;

        try {
            JsonReader contactsReader = new JsonReader(new InputStreamReader(streamToParse, "UTF-8"));
            JsonToken nextToken = contactsReader.peek();

            if (nextToken.equals(JsonToken.BEGIN_ARRAY)) {
                // The result is assigned only after the whole array is read, so an exception part
                // way through drops every contact parsed before it.
                resultContactsList = readArray(contactsReader);
            }
            contactsReader.close();
        } catch (Exception ex) {
            // malformed data leaves the list as parsed so far
        }

        return resultContactsList;
    }

    private ArrayList<Contact> readArray(JsonReader reader) throws IOException {
        ArrayList<Contact> contactList = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            Contact currentContact = readObject(reader);
            // Objects without an id, user or domain come back null and are skipped rather than
            // stored.
            if (currentContact != null) contactList.add(currentContact);
        }

        reader.endArray();
        return contactList;
    }

    private Contact readObject(JsonReader reader) throws IOException {
        Contact jsonContact = null;

        if (reader.hasNext()) {
            jsonContact = readFromJson(reader);
        }
        return jsonContact;
    }

    private Contact readFromJson(JsonReader reader) throws IOException {
        int uId = -1;
        String uName = ""; String uDomain = ""; String uPreview = null;
        boolean uDialOutPermission = false;
        String fieldName = null;
        Contact jsonContact = null;

        JsonToken nextToken = reader.peek();

        // readObject already checks hasNext, so inside an array this branch is not taken during
        // normal reading.
        if (nextToken.equals(JsonToken.END_DOCUMENT) || nextToken.equals(JsonToken.END_ARRAY)) {
            return jsonContact;
        }

        reader.beginObject();

        while (reader.hasNext()) {
            fieldName = reader.nextName();

            switch (fieldName) {
                case "id":
                    uId = reader.nextInt();
                    break;
                case "user":
                    uName = reader.nextString();
                    break;
                case "domain":
                    uDomain = reader.nextString();
                    break;
                case "dial_out_permission":
                    // Only the integer 1 grants permission; 0, 2 or any other number reads as
                    // false.
                    uDialOutPermission = reader.nextInt() == 1;
                    break;
                case "image":
                    uPreview = reader.nextString();
                    break;
                default:
                    // Unknown keys are skipped, so extra server fields don't stop parsing.
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();

        // For example, {"id":7,"user":"u1"} has no domain, so it yields null and is dropped; an id
        // of -1 also counts as missing.
        if (uId != -1 && !uName.equals("") && !uDomain.equals("")) {
            jsonContact = new Contact(uId, uName, uDomain, uPreview, uDialOutPermission);
        }

        return jsonContact;
    }

    // endregion Private Methods Section


    //---------------------------------------------------------------
    // region Convenience Methods Section
    //---------------------------------------------------------------

    public ArrayList<Contact> getContacts() {
        ArrayList<Contact> contactsList;

        // ArrayList.clone is shallow, so removing self leaves the cached list intact, but the
        // Contact objects are shared with it.
        if (contacts != null) contactsList = (ArrayList<Contact>)contacts.clone();
        else contactsList = new ArrayList<>();

        // remove(Object) drops only the first element equal to self by Contact.equals. When
        // getSelf returns null, nothing is removed, because the parser never stores nulls.
        contactsList.remove(getSelf());
        return contactsList;
    }

    public Contact getContactForUserName(String userName) {
        Contact resultContact = null;

        // Linear scan that returns the first contact whose name matches exactly, case included, or
        // null if none does.
        for (Contact c : contacts) {
            if (c.getName().equals(userName)) {
                resultContact = c;
                break;
            }
        }

        return resultContact;
    }

    public Contact getContactForUserNumber(String number) {
        Contact resultContact = null;

        for (Contact c : contacts) {
            if (c.getNumber().equals(number)) {
                resultContact = c;
                break;
            }
        }

        return resultContact;
    }

    public Contact getSelf() {
        List<SipProfile> accounts = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false);
        // The first SIP profile is taken as the current account. With no profiles there is no
        // self, as for a user name that isn't listed.
        if (accounts.isEmpty()) {
            return null;
        }
        // Only the first profile counts, even when several accounts are configured.
        String userName = accounts.get(0).getSipUserName();
        return getContactForUserName(userName);
    }

    // endregion Convenience Methods Section
}
