/*
 * Lists groups for video broadcasting and, on a tap, has BroadcastingManager show its PTV chooser
 * for that group. One shared instance serves the pager through getInstance until onCreate replaces
 * it with the instance Android creates. Opening the tab runs a background thread that checks for
 * SIP accounts, builds the adapter and waits for it to fill. That thread then attaches the adapter
 * to the list on the UI thread and hides the activity's progress bar. Search text is passed to the
 * same adapter.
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
import com.calrevex.app.utils.adapters.VideoBroadcastAdapter;
import com.calrevex.app.utils.models.Group;

import java.util.List;

public class VideoBroadcastingTabFragment extends Fragment implements OpenableFragment, SearchableFragment
{
    /**
     * Written by the population thread and read on the UI thread; null until the tab has been
     * opened with an account present.
     */
    private VideoBroadcastAdapter videoBroadcastAdapter;
    /**
     * Set in onCreateView and only touched from the population thread through runOnUiThread.
     */
    private ListView listView;
    private static VideoBroadcastingTabFragment singleton;

    /**
     * Creates the instance on the first call and returns it on later calls, but onCreate can swap
     * in another object, so two calls may return different fragments.
     */
    public static VideoBroadcastingTabFragment getInstance()
    {
        if (singleton != null)
        {
            return singleton;
        }

        singleton = new VideoBroadcastingTabFragment();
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
        View view = inflater.inflate(R.layout.list_fragment, null);
        Log.i(getClass().getName(), "view layout inflated");

        listView = (ListView) view.findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The tapped position indexes the adapter attached at that moment, whose items are
            // cast to Group.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // PTV
                BroadcastingManager.showPTVChooser((Group) videoBroadcastAdapter.getItem(position));
            }
        });

        return view;
    }

    @Override
    public void onFragmentOpened(final Activity activity)
    {

        // A new thread and a new adapter on every open, so returning to the tab after a swipe
        // reloads the list from scratch.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.d(VideoBroadcastingTabFragment.class.getName(), "Entered population thread");

                    // SHOW PROGRESS BAR

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Shown on the UI thread through the activity, because the progress
                            // view is outside this fragment's layout.
                            activity.findViewById(R.id.uploading_progress).setVisibility(View.VISIBLE);
                        }
                    });

                    Log.d(VideoBroadcastingTabFragment.class.getName(), "Progress bar is shown");

                    // Only whether any profile exists matters; the list itself is not used
                    // further.
                    List<SipProfile> accounts = SipProfile.getAllProfiles(activity, false);

                    // CHECK IF ACCOUNT EXIST

                    if (accounts.isEmpty())
                    {
                        // No account leaves the list empty; the progress bar goes.
                        Log.d(VideoBroadcastingTabFragment.class.getName(), "No actual account available");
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
                        Log.d(VideoBroadcastingTabFragment.class.getName(), "Passed account check");

                        // CREATE ADAPTERs

                        try
                        {
                            // Supersedes the adapter from any earlier open; the old one stays on
                            // screen until the runnable below replaces it.
                            videoBroadcastAdapter = new VideoBroadcastAdapter(activity);

                            // Checks readiness, then sleeps 500 ms and tests for emptiness; an
                            // empty adapter triggers relogin and ends the wait, while a non-empty
                            // one keeps the loop going until it reports ready.
                            while (!videoBroadcastAdapter.isReady())
                            {
                                Log.d(getClass().getName(), "Groups adapter not ready, waiting");
                                SystemClock.sleep(500);

                                if (videoBroadcastAdapter.isEmpty())
                                {
                                    Log.d(getClass().getName(), "Groups adapter empty, commencing relogin");
                                    CalrevexApplication.relogin();
                                    break;
                                }
                            }
                        }

                        catch (NullPointerException e)
                        {
                            // Only logged; execution continues and the list receives whatever the
                            // field holds at that point.
                            Log.e(VideoBroadcastingTabFragment.class.getName(), "Null pointer exception while setting up adapters", e);
                        }

                        Log.d(VideoBroadcastingTabFragment.class.getName(), "GroupsAdapter created");

                        // SET ADAPTERs TO LISTVIEWs

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Attached once the wait ends, whether the adapter became ready or
                                // the loop broke off on empty.
                                listView.setAdapter(videoBroadcastAdapter);
                                // HIDE PROGRESS BAR
                                activity.findViewById(R.id.uploading_progress).setVisibility(View.GONE);
                            }
                        });

                        Log.d(VideoBroadcastingTabFragment.class.getName(), "Progress bar is hidden");
                    }

                }

                catch (Exception e)
                {
                    // Logged and the thread ends; this path does not hide the progress bar.
                    Log.e(VideoBroadcastingTabFragment.class.getName(), e.getMessage(), e);
                }
            }
        }).start();
    }

    @Override
    public void searchForText(String searchString)
    {
        // Passes the text on unchanged; the adapter decides how groups are matched.
        videoBroadcastAdapter.setSelectionText(searchString);
    }
}
