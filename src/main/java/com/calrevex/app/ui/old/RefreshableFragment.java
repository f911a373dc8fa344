/*
 * Base fragment that gives subclasses one background refresh job, started by calling refresh() or
 * from a "Refresh" action bar item. Subclasses build the job in constructRefreshThread() and
 * report progress by writing refreshState. The nested factory reads that state to decide whether
 * to reuse the running thread or replace it, and refresh() checks it again so a second run is not
 * started. A ServiceConnection holds the SIP service interface in a field while connected.
 */
package com.calrevex.app.ui.old;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.normetix.api.ISipService;
import com.calrevex.app.R;
import com.calrevex.app.utils.Log;

public abstract class RefreshableFragment extends Fragment {
	protected ISipService service;
	
	public static final int STATE_NOT_REFRESHED = 0;
	public static final int STATE_REFRESHED = 1;
	public static final int STATE_REFRESHING = 16;
	public static final int STATE_REFRESH_BROKEN = 256;
	
	/**
	 * Written by the subclass's refresh thread and read on the calling thread by refresh() and the
	 * factory.
	 */
	protected int refreshState = STATE_NOT_REFRESHED;
	
	protected ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	
	protected RefreshThreadFactory refreshThreadFactory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshThreadFactory = new RefreshThreadFactory();
	}
	
	public void refresh() {
		Thread refreshThread = refreshThreadFactory.getRefreshThread();
		// A thread the factory has just built is never alive, so this passes unless a run is still
		// marked as refreshing, in which case the factory handed back that same running thread.
		if (refreshState != STATE_REFRESHING && !refreshThread.isAlive()) {			
			try {
				refreshThread.start();
			} catch (IllegalThreadStateException ex) {
				Log.d(this.getClass().getName(), "Refresh thread exception caught", ex);
			}
		}
	}
	
	protected abstract Thread constructRefreshThread();
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem delMenu = menu.add("Refresh");
		delMenu.setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		delMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					refresh();
				} catch (Exception e) {
					// Exceptions from refresh are swallowed, and the click is reported as handled
					// either way.
					return true;
				}
				return true;
			}
		});
	}
	
	public final class RefreshThreadFactory {
		private Thread refreshThread;
		
		public synchronized Thread getRefreshThread() {
			if (refreshThread != null) {
				// While a run is in progress the running thread is returned, so refresh() sees it
				// is alive and skips. In any other state the old thread is interrupted and dropped
				// before a new one is built.
				if (refreshState == STATE_REFRESHING) {
					return refreshThread;
				} else {
					refreshThread.interrupt();
					refreshThread = null;
				}
			}
			refreshThread = constructRefreshThread();
			return refreshThread;
		}
	}
	
}
