/*
 * Lists groups for audio broadcasting and starts push-to-talk for the tapped group. One shared
 * instance is handed to the pager through getInstance, and onCreate replaces it with whichever
 * instance Android creates. Opening the tab starts a background thread that checks for SIP
 * accounts, builds the adapter and waits for it to fill. That thread then attaches the adapter to
 * the list on the UI thread and hides the progress bar owned by the host activity. Search text
 * goes straight to that adapter.
 */
package com.calrevex.app.ui.broadcasting;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingManager;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.ui.SearchableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.AudioBroadcastAdapter;
import com.calrevex.app.utils.models.Group;

import java.util.List;

public class AudioBroadcastingTabFragment extends Fragment implements OpenableFragment, SearchableFragment
{
    /**
     * Written by the population thread and read on the UI thread by the click listener, the posted
     * runnable and searchForText; it stays null until the tab has been opened once with an account
     * present.
     */
    private AudioBroadcastAdapter audioBroadcastAdapter;
    /**
     * Set in onCreateView; the population thread only touches it inside a runOnUiThread runnable,
     * so the view must exist before that runnable runs.
     */
    private ListView listView;
    /**
     * Static, so it outlives the fragment's view and is the object BroadcastingFragment's tab
     * adapter hands to the pager.
     */
    private static AudioBroadcastingTabFragment singleton;

    /**
     * The first call creates the instance, and later calls return that same object, including
     * calls from the tab adapter, until the pager restores one of its own (onCreate).
     */
    public static AudioBroadcastingTabFragment getInstance()
    {
        if (singleton != null)
        {
            return singleton;
        }

        singleton = new AudioBroadcastingTabFragment();
        return singleton;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The tab that the pager restores when the screen is recreated is the one it shows
        singleton = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so no layout params from the pager's container are applied;
        // the video tab inflates the same layout.
        View view = inflater.inflate(R.layout.list_fragment, null);
        Log.i(getClass().getName(), "view layout inflated");

        listView = (ListView) view.findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The position indexes whichever adapter is attached at the time of the tap, and
                // the item is cast to Group, so the adapter may only hold groups.
                BroadcastingManager.startPTT((Group) audioBroadcastAdapter.getItem(position));
            }
        });

        return view;
    }

    @Override
    public void onFragmentOpened(final Activity activity)
    {
        // Each open starts a fresh thread and builds a new adapter, so opening the tab again
        // reloads the list instead of reusing the old one; the parent fragment calls this every
        // time paging settles.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.d(AudioBroadcastingTabFragment.class.getName(), "Entered population thread");

                    // SHOW PROGRESS BAR

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress view belongs to the activity, not this fragment, so it
                            // is looked up through the activity and changed on the UI thread.
                            activity.findViewById(R.id.uploading_progress).setVisibility(View.VISIBLE);
                        }
                    });

                    Log.d(AudioBroadcastingTabFragment.class.getName(), "Progress bar is shown");

                    // Looked up on this background thread before any adapter work; only whether
                    // the returned list is empty is used.
                    List<SipProfile> accounts = SipProfile.getAllProfiles(activity, false);

                    // CHECK IF ACCOUNT EXIST

                    if (accounts.isEmpty())
                    {
                        // With no account, the list is not filled; the progress bar goes.
                        Log.d(AudioBroadcastingTabFragment.class.getName(), "No actual account available");
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                activity.findViewById(R.id.uploading_progress).setVisibility(View.GONE);
                            }
                        });
                    }

                    else
                    {
                        Log.d(AudioBroadcastingTabFragment.class.getName(), "Passed account check");

                        // CREATE ADAPTERs

                        try
                        {
                            // Replaces any adapter from an earlier open; the list keeps showing
                            // the old one until the runnable below swaps this one in.
                            audioBroadcastAdapter = new AudioBroadcastAdapter(activity);

                            // Polls every 500 ms and has no upper bound on the wait while the
                            // adapter is not ready and not empty. Example: not ready at the first
                            // check, sleep, holding items, loop again; not ready, sleep, now
                            // empty, so it relogs in and stops waiting.
                            while (!audioBroadcastAdapter.isReady())
                            {
                                Log.d(AudioBroadcastingTabFragment.class.getName(), "Groups adapter not ready, waiting");
                                SystemClock.sleep(500);

                                // Emptiness is only checked after a sleep, so an adapter that is
                                // ready at the first check skips relogin even if it holds no
                                // groups.
                                if (audioBroadcastAdapter.isEmpty())
                                {
                                    Log.d(AudioBroadcastingTabFragment.class.getName(), "Groups adapter empty, commencing relogin");
                                    CalrevexApplication.relogin();
                                    break;
                                }
                            }
                        }

                        catch (NullPointerException e)
                        {
                            // A NullPointerException from building or polling the adapter is only
                            // logged; the code then goes on to attach whatever the field holds at
                            // that point.
                            Log.e(AudioBroadcastingTabFragment.class.getName(), "Null pointer exception while setting up adapters", e);
                        }

                        Log.d(AudioBroadcastingTabFragment.class.getName(), "GroupsAdapter created");

                        // SET ADAPTERs TO LISTVIEWs

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs after the wait ends either way, so the list shows the
                                // adapter whether it became ready or was found empty.
                                listView.setAdapter(audioBroadcastAdapter);
                                // HIDE PROGRESS BAR
                                activity.findViewById(R.id.uploading_progress).setVisibility(View.GONE);
                            }
                        });

                        Log.d(AudioBroadcastingTabFragment.class.getName(), "Progress bar is hidden");
                    }

                }

                catch (Exception e)
                {
                    // Any exception on this thread ends it after logging; on this path the
                    // progress bar is not hidden by this method.
                    Log.e(AudioBroadcastingTabFragment.class.getName(), e.getMessage(), e);
                }
            }
        }).start();
    }

    @Override
    public void searchForText(String searchString)
    {
         // Forwards straight to the adapter, which is only set once the tab has been opened with
         // an account; the filtering itself is done by the adapter.
         audioBroadcastAdapter.setSelectionText(searchString);
    }
}
