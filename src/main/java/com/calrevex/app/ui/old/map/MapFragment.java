/*
 * Shows a shared web view that the host activity owns and points it at a page on the SIP server,
 * built from the first SIP profile's domain and user name plus the text of a file in app storage.
 * The fragment lifecycle calls onAttach before onCreateView, so the view fetched and loaded in
 * onAttach is the one later placed into the layout's holder. The page is loaded only when a
 * network is connected and the host returns a view.
 */
package com.calrevex.app.ui.old.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetix.api.SipProfile;
import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xwalk.core.XWalkView;

@TargetApi(19)
public class MapFragment extends Fragment
{
	private ViewGroup mapHolder;
	private XWalkView xWalkView;
	
	private SipProfile mSipProfile;

	@Override
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) 
	{
        View v = inflater.inflate(R.layout.map_fragment, container, false);
        mapHolder = (ViewGroup) v.findViewById(R.id.mapView);
        // The shared view is added only when the holder is empty, so an already filled holder is
        // left as it is.
        if (mapHolder.getChildCount() == 0)
        {
	        // A View can have only one parent, so the shared view is taken out of whatever
	        // container held it before.
	        if (xWalkView.getParent() != null) 
	        {
	        	((ViewGroup)xWalkView.getParent()).removeAllViews();
			} 
	        mapHolder.addView(xWalkView);
        }
        return v;
    }
	
	/**
	 * Returns true if any of Wi-Fi, WiMAX or mobile reports connected; it is false only when all
	 * three are missing or disconnected.
	 */
	private boolean hasConnection()
	{
		boolean connected = true;
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mWiMax = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if (mWifi == null || !mWifi.isConnected())
		{
			if (mWiMax == null || !mWiMax.isConnected())
			{
				if (mMobile == null || !mMobile.isConnected())
				{
					connected = false;
					Log.i(getClass().getName(), "Network settings unsupported");
				}
			}
		}
		return connected;
	}
	
	@Override
	public void onAttach (Activity a)
	{
		super.onAttach(a);
		// The host activity must be that home class, or the cast throws.
		xWalkView = ((CalrevexHome)getActivity()).getXWalk();
		if (hasConnection() && xWalkView != null)
		{
			// Uses the first profile; get(0) throws if there is none.
			mSipProfile = SipProfile.getAllProfiles(getActivity().getApplicationContext(), false).get(0);
			
    		String server = mSipProfile.getSipDomain();
    		String user = mSipProfile.getSipUserName();
    		
    		File file = new File(getActivity().getFilesDir() + "/Calrevex/", "storage.txt");
		    StringBuilder text = new StringBuilder();
		    
		    try
		    {
		        BufferedReader br = new BufferedReader(new FileReader(file));
		        String line;
	
		        // Each line gets a trailing newline, so a file with lines "ab" and "cd" yields
		        // "ab\ncd\n". A read failure is ignored and leaves the text empty.
		        while ((line = br.readLine()) != null) 
		        {
		            text.append(line);
		            text.append('\n');
		        }
		    }
		    catch (IOException e)
		    {
		    }
		    
		    String passw = text.toString();
		    
    		xWalkView.load("http://" + server + "/index.php?user=" + user + "&passw=" + passw, null);
		}
	}
}
