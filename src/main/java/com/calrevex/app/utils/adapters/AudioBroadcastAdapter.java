/*
 * Shows the groups whose hasPTT() is true as name-and-description rows. Each load runs on a new
 * thread. It builds a GroupManager, keeps those groups, moves names that contain the filter to the
 * front, and hands the list to show. show swaps the list in on the UI thread only if its filter is
 * still the latest one. The constructor starts a load with an empty filter, and setSelectionText
 * starts one per search text, so loads can overlap and the last requested filter wins. isReady and
 * isEmpty report the state set by whichever load finished last.
 */
package com.calrevex.app.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrevex.app.R;
import com.calrevex.app.utils.model_managers.GroupManager;
import com.calrevex.app.utils.models.Group;

import java.util.ArrayList;

public class AudioBroadcastAdapter extends BaseAdapter {

    /**
     * Holds one of the three STATE_ values below. The loading thread writes it after posting its
     * list.
     */
    private int state = 0;
    private static final int STATE_NOT_INIT = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_EMPTY = 16;

    private GroupManager groupManager;
    private ArrayList<Group> groups = null;
    /**
     * Filter of the most recently started load. It is volatile because the caller's thread writes
     * it and the UI thread compares against it in show.
     */
    private volatile String latestFilter;
    private final Activity activity;
    private Context context;

    public AudioBroadcastAdapter(Activity activity) {
        this.context = activity;
        this.activity = activity;
        getInitThread("").start();
    }

    private Thread getInitThread(final String filter){
        // Recorded before the thread is started, so a load started later overwrites it and show
        // discards the results of older loads.
        latestFilter = filter;
        return new Thread(new Runnable() {
            @Override
            public void run() {
                groupManager = new GroupManager();
                ArrayList<Group> pttGroups = new ArrayList<>();

                ArrayList<Group> tempGroups = groupManager.getGroups();
                for (Group group : tempGroups) {
                    if (group.hasPTT()) {
                        pttGroups.add(group);
                    }
                }

                if (!pttGroups.isEmpty()) {

                    // The filter reorders the list rather than dropping entries: matches come
                    // first, then the rest. With groups A, B, C and a filter matching A and C, the
                    // first loop inserts each match at index 0, giving [C, A], and the second
                    // appends B, giving [C, A, B]. The filter must not be null, since its length
                    // and lowercase form are read.
                    if (filter.length() > 0) {
                        ArrayList<Group> filteredGroups = new ArrayList<>();

                        for (Group group : pttGroups)
                            if (group.getName().toLowerCase().contains(filter.toLowerCase()))
                                filteredGroups.add(0, group);
                        for (Group group : pttGroups)
                            if (!group.getName().toLowerCase().contains(filter.toLowerCase()))
                                filteredGroups.add(filteredGroups.size(), group);

                        pttGroups = filteredGroups;
                    }
                    show(pttGroups, filter);

                    // Set only after the list is built. Until then the state stays STATE_NOT_INIT, and
                    // both isReady() and isEmpty() return false.
                    state = STATE_READY;
                } else {
                    // The empty list is still posted, so an earlier non-empty list is replaced
                    // when this load is the latest.
                    show(pttGroups, filter);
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

    @Override
    public int getCount() {
        return (groups != null) ? groups.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (groups != null) ? groups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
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
        return row ;
    }

    public void setSelectionText(String searchString) {

        getInitThread(searchString).start();
    }
}
