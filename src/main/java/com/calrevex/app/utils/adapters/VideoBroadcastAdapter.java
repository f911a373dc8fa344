/*
 * Lists the groups that have PTV, loading them off the UI thread. Each load starts a thread,
 * either from the constructor with an empty filter or from setSelectionText. The thread fetches
 * every group from a new GroupManager, keeps those with PTV and, when a filter is given, puts the
 * name matches first. show then swaps that list into groups on the UI thread, but only if its
 * filter is still the latest one. latestFilter is volatile because the caller's thread writes it
 * and the UI thread reads it.
 */
package com.calrevex.app.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevex.app.R;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.model_managers.GroupManager;
import com.calrevex.app.utils.models.Group;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoBroadcastAdapter extends BaseAdapter
{
    //region Fields

    private final Activity activity;
    private Context context;
    private GroupManager groupManager;

    /**
     * Stays null until the first load reaches the UI thread; getCount and getItem return 0 and
     * null until then.
     */
    private ArrayList<Group> groups = null;
    private volatile String latestFilter;

    /**
     * Written by the worker threads just after show is queued, so isReady or isEmpty can report a
     * state before the UI thread has swapped the list in.
     */
    private int state = STATE_NOT_INIT;

    private static final int STATE_NOT_INIT = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_EMPTY = 16;

    //endregion

    //region Constructor

    public VideoBroadcastAdapter(Activity activity)
    {
        this.context = activity;
        this.activity = activity;
        // An empty filter keeps every PTV group in source order.
        getInitThread("").start();
    }

    //endregion

    //region Adapter state

    private Thread getInitThread(final String filter)
    {
        // The filter is recorded here, before the thread starts. A later call therefore makes this
        // load stale even if this thread finishes last.
        latestFilter = filter;
        return new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each load replaces the shared groupManager field with a fresh instance.
                groupManager = new GroupManager();
                ArrayList<Group> ptvGroups = new ArrayList<Group>();

                /*Keep only groups with PTV.*/
                ArrayList<Group> tempGroups=groupManager.getGroups();
                Group group;
                Iterator<Group> it = tempGroups.iterator();

                while(it.hasNext()) {
                    group = it.next();
                    if(group.hasPTV()){
                        ptvGroups.add(group);
                    }
                }

                if(!ptvGroups.isEmpty()) {
                    // Example: with filter "ops" and PTV groups "Ops North", "Admin", "DevOps" in
                    // that order, the match loop inserts each match at index 0, giving "DevOps",
                    // "Ops North". The second loop then appends "Admin". Matching ignores case.
                    if (filter.length()>0) {
                        ArrayList<Group> filteredGroups = new ArrayList<>();

                        /*Let add name matching groups first.*/
                        it = ptvGroups.iterator();
                        while(it.hasNext()) {
                            group = it.next();
                            if(group.getName().toLowerCase().contains(filter.toLowerCase())) {
                                filteredGroups.add(0, group);
                            }
                        }

                        /*Then append groups whose name doesn't match.*/
                        it = ptvGroups.iterator();
                        while(it.hasNext()) {
                            group = it.next();
                            if(!group.getName().toLowerCase().contains(filter.toLowerCase())) {
                                // Adding at index size() is a plain append, so non-matching groups
                                // keep their source order.
                                filteredGroups.add(filteredGroups.size(), group);
                            }
                        }

                        ptvGroups = filteredGroups;
                    }
                    show(ptvGroups, filter);
                    // This is set after the list is handed on. An empty PTV list yields EMPTY
                    // whatever the filter.
                    state = STATE_READY;
                } else {
                    // ptvGroups is empty here, so a current load clears any list shown before.
                    show(ptvGroups, filter);
                    state = STATE_EMPTY;
                }
            }
        });
    }

    /**
     * Hands a loaded list to the UI thread, which reads it, with the change notice; a load that a
     * newer one has overtaken is dropped.
     */
    private void show(final ArrayList<Group> loaded, final String filter)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Lists from stale filters are dropped. Two loads with the same filter both pass,
                // so whichever reaches the UI thread last wins.
                if (filter.equals(latestFilter))
                {
                    groups = loaded;
                    notifyDataSetChanged();
                }
            }
        });
    }

    public boolean isReady()
    {
        return state == STATE_READY;
    }

    @Override
    public boolean isEmpty()
    {
        // Reports only the state where a load found no PTV groups. Before the first load finishes
        // it returns false, even though getCount is 0.
        return state == STATE_EMPTY;
    }

    //endregion

    //region Adapter overrides

    @Override
    public int getCount()
    {
        return groups!= null ? groups.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return groups != null ? groups.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable across reloads or reordering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        // A recycled row is reused as is; every field below is rewritten, so it never shows the
        // previous group's data.
        if (convertView != null)
        {
            view = convertView;
        }
        else
        {
            LayoutInflater inflaterService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflaterService.inflate(R.layout.group_list_item, parent, false);
        }

        TextView groupName = (TextView) view.findViewById(R.id.group_name);
        // Reads groups directly, so the list view must only ask for positions below getCount.
        groupName.setText(groups.get(position).getName());

        TextView groupDescription = (TextView) view.findViewById(R.id.group_description);
        groupDescription.setText(groups.get(position).getDescription());

        ImageView groupBroadcastingMode = (ImageView) view.findViewById(R.id.group_broadcasting_mode);
        // Every row gets the same camera icon.
        groupBroadcastingMode.setImageDrawable(IconsManager.getCamIcon(context,24, IconsManager.IconColor.SECONDARY));

        return view;
    }

    //endregion

    //region Contract

    public void setSelectionText(final String str)
    {
        // Starts a new load on each call. Earlier threads are not stopped; their lists are dropped.
        getInitThread(str).start();
    }

    //endregion
}
