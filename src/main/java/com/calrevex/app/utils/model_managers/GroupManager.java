/*
 * Loads the group list from the network manager on construction, parses it into Group objects with
 * duplicate ids removed, and answers lookups by name or id over that list. Separately, the static
 * getContactsListForGroupId makes its own request for one group's members. It returns their user
 * names without the user of the device's first SIP profile. The instance and static paths share no
 * state: the group list is read once, while member lists are fetched anew on every call. All the
 * JSON reading follows one pattern, an array of objects whose unknown keys are skipped.
 */
package com.calrevex.app.utils.model_managers;

import android.annotation.SuppressLint;
import android.util.JsonReader;
import android.util.JsonToken;

import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.models.Group;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GroupManager {
    //---------------------------------------------------------------
    // region Private Data Section
    //---------------------------------------------------------------

    private ArrayList<Group> groupsList;

    // endregion Private Data Section


    //---------------------------------------------------------------
    // region Basic Methods
    //---------------------------------------------------------------

    public GroupManager(){
        ByteArrayInputStream groupsInputStream = CalrevexApplication.getNetworkManager().viewGroups();

        // Never null after this, since readGroupsJsonStream always returns a list.
        groupsList = readGroupsJsonStream(groupsInputStream);
    }

    // endregion Basic Methods


    //---------------------------------------------------------------
    // region Private Methods Section
    //---------------------------------------------------------------

    @SuppressLint("NewApi")
    private ArrayList<Group> readGroupsJsonStream(ByteArrayInputStream streamToParse) {
        ArrayList<Group> groups = new ArrayList<Group>();
        if (streamToParse == null) return groups;

        try {
            JsonReader groupsReader = new JsonReader(new InputStreamReader(streamToParse, "UTF-8"));
            JsonToken nextToken = groupsReader.peek();

            // A top level that isn't an array leaves the list empty instead of failing.
            if (nextToken.equals(JsonToken.BEGIN_ARRAY)) {
                groups = readArray(groupsReader);
            }
            groupsReader.close();
        } catch (Exception ex) {
            // groups is reassigned only once readArray finishes, so a parse error returns the
            // empty list created above.
            return groups;
        }

        return groups;
    }

    @SuppressLint("NewApi")
    private ArrayList<Group> readArray(JsonReader reader) throws IOException {
        ArrayList<Group> jsonGroups = new ArrayList<Group>();
        reader.beginArray();

        while (reader.hasNext()) {
            Group currentGroup = readObject(reader);

            if (currentGroup != null) {
                boolean currentGroupExists = false;

                // Compares with every group kept so far, so the first group with a given id wins;
                // for example, ids 3, 5, 3 give 3 and 5.
                for (Group g : jsonGroups) if (g.getId() == currentGroup.getId()) currentGroupExists = true;

                if (!currentGroupExists) jsonGroups.add(currentGroup);
            }
        }

        reader.endArray();
        return jsonGroups;
    }

    @SuppressLint("NewApi")
    private Group readObject(JsonReader reader) throws IOException {
        Group jsonGroup = null;

        if (reader.hasNext()) {
            jsonGroup = readFromJson(reader);
        }
        return jsonGroup;
    }

    @SuppressLint("NewApi")
    private Group readFromJson(JsonReader reader) throws IOException {
        int grId = -1;
        String grName = "";
        String grDescription = "";
        boolean isPttEnabled = false;
        boolean isPtvEnabled = false;
        String fieldName = null;
        Group jsonGroup = null;

        reader.beginObject();

        while (reader.hasNext()) {
            fieldName = reader.nextName();

            if (fieldName.equals("id")) grId = reader.nextInt();
            else if (fieldName.equals("name")) grName = reader.nextString();
            else if (fieldName.equals("description")) grDescription = reader.nextString();
            else if (fieldName.equals("has_ptt")) isPttEnabled = (reader.nextInt() == 1);
            else if (fieldName.equals("has_ptv")) isPtvEnabled =  (reader.nextInt() == 1);
            else reader.skipValue();
        }

        reader.endObject();

        // Only the id is required: a group without a name or description keeps empty strings.
        // has_ptt and has_ptv count as enabled only when they equal 1.
        if (grId != -1) jsonGroup = new Group(grId, grName, grDescription, isPttEnabled, isPtvEnabled);
        return jsonGroup;
    }

    // endregion Private Methods Section


    //---------------------------------------------------------------
    // region Convenience Methods Section
    //---------------------------------------------------------------

    private static ByteArrayInputStream getInputStreamForGroup(int groupId) {
        return CalrevexApplication.getNetworkManager().viewUsersForGroup(groupId);
    }

    public ArrayList<Group> getGroups() {
        return groupsList != null ? groupsList : new ArrayList<Group>();
    }

    /**
     * groupId is unboxed for the comparison, so a null id throws NullPointerException. -1 returns
     * null without a request; any other id returns a list, which is empty when the request gives
     * no stream.
     */
    public static ArrayList<String> getContactsListForGroupId(Integer groupId) {
        ArrayList<String> contactsList = null;

        if (groupId != -1) {
            ByteArrayInputStream groupContactsStream = getInputStreamForGroup(groupId);
            contactsList = readGroupContactsFromJson(groupContactsStream);
        }

        return contactsList;
    }

    @SuppressLint("NewApi")
    private static ArrayList<String> readGroupContactsFromJson(ByteArrayInputStream streamToParse) {
        // A failed request gives no stream and so no members
        if (streamToParse == null) {
            return new ArrayList<String>();
        }
        JsonReader contactReader = null;

        try {
            contactReader = new JsonReader(new InputStreamReader(streamToParse, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            Log.e("GROUPS", "Can't create JSON reader for an input stream");
            ex.printStackTrace();
        }

        ArrayList<String> contactsList = readContactArray(contactReader);

        // drop the current account's own entry from the group members
        for (int i = 0; i < contactsList.size();i++ ) {
            try {
                List<SipProfile> accounts = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false);
                String userName = accounts.get(0).getSipUserName();

                if (contactsList.get(i).equals(userName)) {
                    contactsList.remove(i);
                    break;
                }
            } catch (Exception e) {
                Log.e(GroupManager.class.getName(), "", e);
            }
        }

        try {
            // Closed only after the removal loop; a failure to close is logged and the list is
            // still returned.
            contactReader.close();
        } catch (Exception ex) {
            Log.e("GROUPS", "Can't close JSON reader");
            ex.printStackTrace();
        }

        return contactsList;
    }

    @SuppressLint("NewApi")
    private static ArrayList<String> readContactArray(JsonReader reader)  {
        ArrayList<String> jsonGroupContacts = new ArrayList<String>();

        try {
            // Each step has its own try, so a failure is logged and reading continues; members
            // added before an error stay in the result.
            reader.beginArray();
        } catch (IOException ex) {
            Log.e("GROUPS", "Can't begin JSON array");
            ex.printStackTrace();
        }

        String contact = null;
        try {
            while (reader.hasNext()) {
                contact = readContactObject(reader);
                // A member object without a user key adds an empty string, which is kept.
                jsonGroupContacts.add(contact);
            }
        } catch (IOException ex) {
            Log.e("GROUPS", String.format("Can't read next JSON object\nContact: %s", contact != null ? contact : "NULL"));
            ex.printStackTrace();
        }

        try {
            reader.endArray();
        } catch (IOException ex) {
            Log.e("GROUPS", "Can't end JSON array");
            ex.printStackTrace();
        }

        return jsonGroupContacts;
    }

    @SuppressLint("NewApi")
    private static String readContactObject(JsonReader reader) throws IOException {
        String uName = "";
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if (fieldName.equals("user")) uName = reader.nextString();
            else reader.skipValue();
        }

        reader.endObject();
        return uName;
    }

    public Group getGroupForName(String groupName) {
        Group resultGroup = null;

        // Returns the first group whose name matches exactly, or null when none does.
        for (Group g : groupsList) {
            if (g.getName().equals(groupName)) {
                resultGroup = g;
                break;
            }
        }

        return resultGroup;
    }

    public Group getGroupForId(int groupId) {
        Group resultGroup = null;

        for (Group g : groupsList) {
            // Ids in groupsList are unique because readArray drops duplicates, so the first match
            // is the only one.
            if (g.getId() == groupId) {
                resultGroup = g;
                break;
            }
        }

        return resultGroup;
    }

    // endregion Convenience Methods Section
}
