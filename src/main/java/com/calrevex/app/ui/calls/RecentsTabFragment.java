/*
 * Shows the SIP call log in a list and redials the number of a tapped entry. The list's cursor
 * comes from a loader that queries the call log; it is restarted with a LIKE filter on the number
 * whenever search text arrives, and with no filter when the view is built or the search is empty.
 * The SIP service is bound while the fragment is attached and is used for the redial with the
 * first SIP profile.
 */
package com.calrevex.app.ui.calls;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.ui.SearchableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.RecentsAdapter;

public class RecentsTabFragment extends Fragment implements OpenableFragment, SearchableFragment {

    private static RecentsTabFragment singleton;

    private ListView listView;

    private RecentsAdapter recentsAdapter;

    public static RecentsTabFragment getInstance() {
        if (singleton != null) {
            return singleton;
        } else {
            singleton = new RecentsTabFragment();
            return singleton;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab that the pager restores when the screen is recreated is the one it shows
        singleton = this;
    }

    protected ISipService service;
    /**
     * Used to bind to sip service
     */
    protected ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            service = ISipService.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, null);

        listView = (ListView) view.findViewById(R.id.list);

        // The adapter starts without a cursor; loadRecents fills it when the query finishes.
        recentsAdapter = new RecentsAdapter(CalrevexHome.getInstance(), null);
        listView.setAdapter(recentsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor logItem = (Cursor) recentsAdapter.getItem(position);
                // Reads the number from the adapter's cursor row at the tapped position, so the
                // row matches what is shown.
                String number = logItem.getString(logItem.getColumnIndex(CallLog.Calls.NUMBER));
                try {
                    // Any failure while picking the profile or calling, such as an empty profile
                    // list or a null service, is logged by the outer catch.
                    SipProfile acc = SipProfile.getAllProfiles(getActivity(), false).get(0);
                    Long accountToUse = acc.id;
                    // A negative profile id skips the call.
                    if (accountToUse >= 0) {
                        try {
                            service.makeCallWithOptions(number, accountToUse.intValue(), null);
                        } catch (RemoteException e) {
                            Log.e(getClass().getName(), "Service can't be called to make the call");
                        }
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Problem placing a call", e);
                }
            }
        });

        // Loads the unfiltered log right away so the list has rows when first shown.
        loadRecents(null);

        return view;

    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        Intent intent = new Intent("com.normetix.service.SipService");
        intent.setPackage(activity.getPackageName());
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        try {
            getActivity().unbindService(connection);
        } catch (Exception e) {
            Log.w(getClass().getName(), "Unable to unbind", e);
        }
        super.onDetach();
    }

    public void loadRecents(String filter) {
        final String queryString = filter;
        // Loader id 0 is reused, so each call replaces the previous query; the selection comes
        // from the captured filter, not from the arguments bundle.
        getLoaderManager().restartLoader(0, this.getArguments(), new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Requests these columns from the SIP call log; a null selection returns every
                // row, sorted by DEFAULT_SORT_ORDER, newest first.
                return new CursorLoader(CalrevexApplication.getAppContext(), SipManager.CALLLOG_URI,
                        new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
                                CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE,
                                CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.NEW,
                                CallLog.Calls.NUMBER, CallLog.Calls.TYPE, "account_id"},
                        queryString, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // swapCursor hands back the old cursor without closing it; the loader owns and
                // closes the cursors it delivers.
                recentsAdapter.swapCursor(data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Drops the reference before the loader closes the cursor, so the list never reads
                // a closed one.
                recentsAdapter.swapCursor(null);
            }
        });
    }

    @Override
    public void onFragmentOpened(Activity activity) {
        // Opening this tab only resets the floating action button by passing null; the list is not
        // reloaded here.
        CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(null);
    }

    @Override
    public void searchForText(String searchString) {
        // Search text abc becomes the selection number LIKE '%abc%', with sqlEscapeString adding
        // the single quotes and doubling any quote inside. Empty text reloads every row.
        if (searchString.length() > 0) {
            // Quote the search text so it cannot break out of the LIKE pattern
            loadRecents(CallLog.Calls.NUMBER + " LIKE " + DatabaseUtils.sqlEscapeString("%" + searchString + "%"));
        } else {
            loadRecents(null);
        }
    }
}
