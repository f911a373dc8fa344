/*
 * Lists all groups as checkable name-and-description rows, with the broadcasting-mode view hidden.
 * Each load runs on a new thread that builds a GroupManager, orders groups whose name contains the
 * filter first, and hands the list to show. show applies the list on the UI thread only while its
 * filter is the latest requested. getGroupContacts looks a group up by name in that manager and
 * remembers it, so getGroupId must follow a successful getGroupContacts call.
 */
package com.calrevex.app.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevex.app.R;
import com.calrevex.app.utils.model_managers.GroupManager;
import com.calrevex.app.utils.models.Group;

import java.util.ArrayList;

public class GroupsAdapter extends CheckableAdapter<Group> {

    /**
     * One of the three STATE_ values. It stays STATE_NOT_INIT until a load finishes, so isReady
     * and isEmpty are both false before then.
     */
    private int state = 0;
    private static final int STATE_NOT_INIT = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_EMPTY = 16;

    private GroupManager groupManager;
    /**
     * Set by getGroupContacts; null until then.
     */
    private Group selectedGroup = null;
    private ArrayList<Group> groups = null;
    private volatile String latestFilter;
    private final Activity activity;
    private Context context;

    public GroupsAdapter(Activity activity) {
        this.context = activity;
        this.activity = activity;
        getInitThread("").start();
    }

    private Thread getInitThread(final String filter){
        // Recorded before the thread is started, so show can drop the results of loads started
        // earlier.
        latestFilter = filter;
        return new Thread(new Runnable() {
            @Override
            public void run() {

                groupManager = new GroupManager();
                ArrayList<Group> loaded = groupManager.getGroups();

                if (!loaded.isEmpty()) {

                    if (filter.length() > 0) {
                        ArrayList<Group> tempGroups = new ArrayList<>();

                        // The filter must not be null. With groups A, B, C and a filter matching B
                        // and C, the first loop inserts at index 0 and gives [C, B], and the
                        // second appends A, giving [C, B, A].
                        for (Group group : loaded)
                            if (group.getName().toLowerCase().contains(filter.toLowerCase()))
                                tempGroups.add(0, group);
                        for (Group group : loaded)
                            if (!group.getName().toLowerCase().contains(filter.toLowerCase()))
                                tempGroups.add(tempGroups.size(), group);

                        loaded = tempGroups;
                    }
                    show(loaded, filter);

                    state = STATE_READY;
                } else {

                    // Posting the empty list lets it replace an earlier non-empty one when this
                    // load is the latest.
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
    private void show(final ArrayList<Group> loaded, final String filter) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filter.equals(latestFilter)) {
                    groups = loaded;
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

    /**
     * Needs groupManager, which exists only after the loading thread has run. The group becomes
     * the selected one, whose id getGroupId gives.
     */
    public ArrayList<String> getGroupContacts( String groupName )
    {
        selectedGroup = groupManager.getGroupForName(groupName);
        // The contact list is looked up by id through a static call, not through the manager
        // instance.
        return GroupManager.getContactsListForGroupId(selectedGroup.getId() );
    }

    public int getGroupId()
    {
        return selectedGroup.getId();
    }

    @Override
    public int getCount()
    {
        return (groups != null) ? groups.size() : 0;
    }
    @Override
    public Object getItem(int position)
    {
        return (groups != null) ? groups.get(position) : null;
    }
    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change when a new filter reorders the list. Checked positions
        // kept by CheckableAdapter are not remapped either.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        // specify the layout to use when listing each group
        int layout_id = R.layout.group_list_item;
        if (row == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService
                            ( Context.LAYOUT_INFLATER_SERVICE );
            row = inflater.inflate ( layout_id , parent,false);
        }
        TextView text;
        text = (TextView) row.findViewById( R.id.group_name ) ;
        text.setText( groups.get(position).getName() );
        text = (TextView) row.findViewById( R.id.group_description ) ;
        text.setText( groups.get(position).getDescription() );
        (row.findViewById( R.id.group_broadcasting_mode )).setVisibility(View.GONE);

        highlightCheckedState(row, position);

        return row ;
    }

    public void setSelectedText(String selectedText) {

        getInitThread(selectedText).start();
    }
}
