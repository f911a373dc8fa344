/*
 * Hosts the activity's shared XWalkView and loads the map page into it. In onAttach it checks for
 * a Wi-Fi, WiMAX or mobile connection, then builds an http URL on the first SIP profile's domain
 * from that profile's user name and the text of storage.txt, and loads it. onCreateView inflates
 * the layout and moves that same XWalkView into its mapView container, detaching it from any
 * previous parent. Android calls onAttach before onCreateView, which relies on xWalkView having
 * been set there.
 */
package com.calrevex.app.ui.map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetix.api.SipProfile;
import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.fab.FloatingActionMenuWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xwalk.core.XWalkView;

public class MapFragment extends Fragment
{
    private ViewGroup mapHolder;
    /**
     * Taken from the hosting CalrevexHome in onAttach rather than created here, so the same view
     * instance moves between containers.
     */
    private XWalkView xWalkView;
    private FloatingActionMenuWrapper floatingActionMenuWrapper;

    /**
     * Holds the first SIP profile found when the page is loaded.
     */
    private SipProfile mSipProfile;

    /**
     * Reports true if any of the three network types is connected. A null NetworkInfo, for example
     * on a device without WiMAX, counts as not connected for that type.
     */
    private boolean hasConnection()
    {
        boolean connected = false;

        ConnectivityManager connManager = (ConnectivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi   = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mWiMax  = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((mWifi  != null && mWifi.isConnected())  ||
                (mWiMax != null && mWiMax.isConnected()) ||
                (mMobile!= null && mMobile.isConnected()))
        {
            connected = true;
        }
        else
        {
            Log.i(this.getClass().getName(), "Network settings unsupported");
        }

        return connected;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must be a CalrevexHome; any other activity makes this cast throw
        // ClassCastException.
        xWalkView = ((CalrevexHome) getActivity()).getXWalk();

        // Without a connection or a view, nothing is loaded, and the view keeps whatever page it
        // last showed.
        if (hasConnection() && xWalkView != null)
        {
            // Needs at least one stored profile, because get(0) throws on an empty list.
            mSipProfile = SipProfile.getAllProfiles(
                    getActivity().getApplicationContext(), false).get(0);

            String sipStringSipDomain = mSipProfile.getSipDomain();
            String sipStringUsername = mSipProfile.getSipUserName();

            // Reads the file at <files dir>/Calrevex/storage.txt.
            File file = new File(getActivity().getFilesDir() + "/Calrevex/", "storage.txt");

            StringBuilder text = new StringBuilder();

            try
            {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                // Every line is appended with a trailing '\n'. A file holding just abc therefore
                // yields "abc\n", newline included.
                while ((line = br.readLine()) != null)
                {
                    text.append(line);
                    text.append('\n');
                }
            }
            catch(IOException e)
            {
                //You'll need to add proper error handling here
            }

            // If reading stopped on an IOException, this holds whatever was read before the error,
            // possibly an empty string.
            String sipStringPassword = text.toString();

            xWalkView.load("http://" + sipStringSipDomain + "/index.php?user=" + sipStringUsername +
                    "&passw=" + sipStringPassword, null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.map_fragment, null);

        CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(null);

        mapHolder = (ViewGroup) view.findViewById(R.id.mapView);

        // The holder comes from a freshly inflated layout, so the view is added whenever it has no
        // children yet.
        if(mapHolder.getChildCount() == 0)
        {
            // A view may have only one parent, and addView throws IllegalStateException if it
            // still has one. removeAllViews clears every child of the old parent, not only the map
            // view.
            if(xWalkView.getParent() != null)
            {
                ((ViewGroup) xWalkView.getParent()).removeAllViews();
            }

            mapHolder.addView(xWalkView);
        }
        return view;
    }
}
