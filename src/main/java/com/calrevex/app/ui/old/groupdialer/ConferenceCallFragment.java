/*
 * Screen for starting a conference call or a group message, either from contacts the user checks
 * in a list or from a whole group picked in a second list. onAttach binds the SIP service and
 * onViewCreated starts the inherited refresh. The refresh thread waits for a SIP profile, builds
 * both adapters off the UI thread, then attaches them on the UI thread. The dial and message
 * handlers read shared state (service, usersState, usersFromGroup, mSipProfile, actionMode) to
 * decide whom to address. Opening multi-select sets canRefresh to false, which holds off refreshes
 * until the action mode closes.
 */
package com.calrevex.app.ui.old.groupdialer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.runnables.ContactsThread;
import com.calrevex.app.runnables.InstantCallMultipleThread;
import com.calrevex.app.ui.old.RefreshableFragment;
import com.calrevex.app.ui.old.messages.ConferenceMessagingActivity;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.ContactsAdapter;
import com.calrevex.app.utils.adapters.GroupsAdapter;
import com.calrevex.app.utils.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ConferenceCallFragment extends RefreshableFragment 
{
	/**
	 * Contextual action mode opened by long-press multi-select, stored in onCreateActionMode so
	 * that group picks, refresh, pause, detach and both buttons can finish it.
	 */
	private ActionMode actionMode;
	/**
	 * Remote SIP service set by the connection callbacks; it is null until binding completes and
	 * again after a disconnect, and both button handlers do nothing while it is null.
	 */
	private ISipService service;
	private ContactsAdapter groupsUsersAdapter;
	private GroupsAdapter groupsAdapter;
	/**
	 * SIP user names of the group picked in the group list, filled by pickGroup; null means no
	 * group is picked, and it is reset to null when multi-select starts or a refresh completes.
	 */
	private ArrayList<String> usersFromGroup;
	/**
	 * First SIP profile found by the refresh thread; its domain is used to build every SIP URI on
	 * this screen.
	 */
	private SipProfile mSipProfile;
	/**
	 * Cleared while the action mode is open so that refresh() does not swap adapters under the
	 * user's checked items; onDestroyActionMode sets it again.
	 */
	private boolean canRefresh = true;
	
	private NetworkManager networkManager;
	
	/**
	 * Selects the dial path: USERS_STATE_PICKED_LIST calls the checked contacts, and any other
	 * value dials the group conference when usersFromGroup is set.
	 */
	private int usersState = USERS_STATE_NOT_PICKED;
	
	private static final int USERS_STATE_NOT_PICKED = 0;
	private static final int USERS_STATE_PICKED_GROUP = 1;
	private static final int USERS_STATE_PICKED_LIST = 2;
	
	/**
	 * Lets the anonymous runnables in pickGroup reach the fragment and its activity.
	 */
	private Fragment fragment = this;
	
	/**
	 * Generic listener holder whose events are delivered through a FireHandler callback.
	 */
	class ListenerList<L> 
	{
		private List<L> listenerList = new ArrayList<L>();

		public void add(L listener) {
			listenerList.add(listener);
		}

		public void fireEvent(FireHandler<L> fireHandler) {
			// Iterating over a copy lets a handler add or remove listeners during dispatch without
			// a ConcurrentModificationException on the live list.
			List<L> copy = new ArrayList<L>(listenerList);
			for (L l : copy) {
				fireHandler.fireEvent(l);
			}
		}

		public void remove(L listener) {
			listenerList.remove(listener);
		}

		public List<L> getListenerList() {
			return listenerList;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Enables the options menu
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Populate adapters and network manager
	 */
	private void setupAdapters() throws NullPointerException
	{
		// If construction below throws, both fields are left null instead of holding the previous
		// adapters.
		groupsUsersAdapter = null;
		groupsAdapter = null;
		
		// Set networkManager for further use
		CalrevexApplication application = (CalrevexApplication) getActivity().getApplication();
		networkManager = application.getNetworkManager();
		
		// General adapter
		groupsUsersAdapter = new ContactsAdapter(getActivity());
		groupsAdapter = new GroupsAdapter(getActivity());
		
		
		while(!groupsUsersAdapter.isReady())
		{
			SystemClock.sleep(100);
			if(groupsUsersAdapter.isEmpty()) {
				CalrevexApplication applicationInner = (CalrevexApplication) getActivity().getApplication();
				applicationInner.relogin();
				break;
			}
		}
		while(!groupsAdapter.isReady())
		{
			SystemClock.sleep(100);
			if(groupsAdapter.isEmpty()) {
				CalrevexApplication applicationInner = (CalrevexApplication) getActivity().getApplication();
				applicationInner.relogin();
				break;
			}
		}
		
		// An empty filter string shows every entry in both lists.
		groupsUsersAdapter.setSelectedText("");
		groupsAdapter.setSelectedText("");
	}

	/**
	 * Builds the view and sets up its listeners
	 */
	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) 
	{
		// Load proper layout
		final View v = inflater.inflate(R.layout.conference_call_fragment, container, false);
		
		// Main list view
		final ListView usersFromGroupsList = (ListView) v.findViewById(android.R.id.list);
		final ListView groupList = (ListView) v.findViewById(R.id.groupList);
		
		// Buttons
		final ImageButton dialButton = (ImageButton) v.findViewById(R.id.dialButton);
		final ImageButton messageButton = (ImageButton) v.findViewById(R.id.messageButton);
		
		// Edittext watchers
		EditText editText = (EditText) v.findViewById(R.id.contact_search);
		// Only afterTextChanged does any work. Non-empty text enables the search button and
		// installs a fresh click listener, and that listener reads the live Editable when clicked,
		// so it filters by the text present at click time.
		TextWatcher textWatcher = new TextWatcher(){
		    	@Override
		    	public void onTextChanged(CharSequence s, int start, int before, int count){}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				/**
				 * Method for controlling search button
				 */
				@Override
				public void afterTextChanged(final Editable s) 
				{
					// Looked up through the activity, so the search button is searched for in the
					// whole activity window rather than only in this fragment's view.
					ImageButton button = (ImageButton) getActivity().findViewById(R.id.searchButton);
					if(s.toString().length() > 0)
					{
						button.setEnabled(true);
						button.setOnClickListener(new View.OnClickListener()
			    		{
			    			@Override
					        public void onClick(View v) 
			    			{
			    				// Filter contents of lists
			    				if(groupsUsersAdapter != null)
									groupsUsersAdapter.setSelectedText(s.toString());
								if(groupsAdapter != null)
									groupsAdapter.setSelectedText(s.toString());
					    		
			    				// Hide keyboard
					    		getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										View view = getActivity().getCurrentFocus();
								        if (view != null) 
								        {
								            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								        }
									}
								});
			    			}
			    		});
					}
					else
					{
						// Clearing the field removes the filters at once, without a click on
						// search.
						button.setEnabled(false);
						// A cleared field shows the lists unfiltered again
						if(groupsUsersAdapter != null)
							groupsUsersAdapter.setSelectedText("");
						if(groupsAdapter != null)
							groupsAdapter.setSelectedText("");
					}
				}
			};
		editText.addTextChangedListener(textWatcher);
		

		
		// Edit mode listener
		AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener()
		{

			@Override
			public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked)
			{
				// Here you can perform updates to the CAB due to an item being selected or de-selected
				int selectedCount = usersFromGroupsList.getCheckedItemCount();
				switch(selectedCount)
				{
					case 0:
						mode.setSubtitle(null);
						dialButton.setEnabled(false);
						messageButton.setEnabled(false);
						usersState = USERS_STATE_NOT_PICKED;
						// Finishing runs onDestroyActionMode, which disables the buttons and
						// allows refreshes again.
						mode.finish();
						break;
					case 1:
						mode.setSubtitle("One contact selected");
						dialButton.setEnabled(true);
						messageButton.setEnabled(true);
						usersState = USERS_STATE_PICKED_LIST;
						break;
					default:
						mode.setSubtitle(selectedCount + " contacts selected");
						dialButton.setEnabled(true);
						messageButton.setEnabled(true);
						usersState = USERS_STATE_PICKED_LIST;
						break;
				}
				
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) 
			{
				// Respond to clicks on the actions in the CAB
				return true;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode mode)
			{
				//DISABLE BUTTONS
				dialButton.setEnabled(false);
				messageButton.setEnabled(false);
				
				// Here you can make any necessary updates to the activity when the CAB is removed. By default, selected items are deselected/unchecked.
				for (int i = 0; i < groupsUsersAdapter.getCount(); i++) 
				{
				} 
				canRefresh = true;
			}

			@Override
			public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) 
			{
				// ENABLE BUTTONS
				dialButton.setEnabled(true);
				messageButton.setEnabled(true);
				// Starting multi-select drops any picked group, so the buttons act on checked
				// contacts; the group highlight is cleared below for the same reason.
				usersFromGroup = null;
				actionMode = mode;
				// Blocks refresh() while contacts are being checked, because a refresh would
				// replace the list adapters.
				canRefresh = false;
				mode.getMenuInflater().inflate(R.menu.conf_call_action_mode, menu);
				mode.setTitle("Pick contacts for conference call");
				usersState = USERS_STATE_PICKED_LIST;
				// Clear highlight of groups list
				for(int i=0; i<groupList.getChildCount(); ++i)
				{
					View mView = groupList.getChildAt(i);
					mView.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
				// Here you can perform updates to the CAB due to an invalidate() request 
				return true; //false if nothing is done
			}
			
		};
		
		// Dial Button
		View.OnClickListener dialClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// After service is connected
				if(service != null)
				{
					String toCall = "";
					
					// Add numbers to call from checked items list
					SparseBooleanArray checked = usersFromGroupsList.getCheckedItemPositions();
					// The checked positions are adapter positions, but only the visible rows exist
					// as child views. For example, with first visible position 10 and 6 children,
					// last is 15: position 12 is read from child 2, and position 20 is rebuilt
					// through the adapter's getView.
					int count = checked.size();
					int firstListItemPosition = usersFromGroupsList.getFirstVisiblePosition();
			        int lastListItemPosition = firstListItemPosition + usersFromGroupsList.getChildCount() - 1;
					if(usersState == USERS_STATE_PICKED_LIST)
					{
						ArrayList<Contact> addressedUsers = new ArrayList<Contact>();
						
						for(int i = 0; i < count; i++)
						{	 
							int pos = checked.keyAt(i);
							// The array can keep entries with the value false for items that were
							// unchecked, so each value is tested.
							boolean ischecked = checked.valueAt(i);
		                        
							if (ischecked) 
							{
	                            // Add numbers to call
		                        if(pos < firstListItemPosition || pos > lastListItemPosition)
		                        {
		                        	View mView = usersFromGroupsList.getAdapter().getView(pos, null, usersFromGroupsList);
		                            toCall = (String) ((TextView)mView.findViewById(R.id.number)).getText();
		                        }
		                        else 
		                        {
		                            int childIndex = pos - firstListItemPosition;
		                            View mView = usersFromGroupsList.getChildAt(childIndex);
		                            toCall = (String) ((TextView)mView.findViewById(R.id.number)).getText();
		                        }
								
								// The number shown in the row is mapped back to a Contact through
								// the adapter's contacts manager.
								addressedUsers.add(groupsUsersAdapter.getContactsManager().getContactForUserNumber(toCall));
							}
						}
						InstantCallMultipleThread t;
						// The calls are placed on their own thread, so the click handler returns
						// at once.
						t = new InstantCallMultipleThread(service, addressedUsers);
                        t.start();
                        if(actionMode != null)
                        	actionMode.finish();
					}
					else if (usersFromGroup != null) 
					{
						// Set account used for calling conferences
						Long accountToUse = -1L;
				        SipProfile acc = mSipProfile;
                        if(acc != null)
                        {
                        	// The conference URI is built from the group id of groupsAdapter,
                        	// which pickGroup replaced with the ContactsThread adapter. For
                        	// example, group id 7 and domain d give sip:conf_7@d.
                        	toCall = "sip:conf_" + groupsAdapter.getGroupId() + "@" + acc.getSipDomain();
                    		accountToUse = acc.id;
        					try {
        						Log.e("CONFCALL", "Calling: " + toCall);
								service.makeCallWithOptions(toCall, accountToUse.intValue(), null);
							} catch (RemoteException e) 
							{
								Log.e(getClass().getName(), "Service can't be called to make the call");
							}
                        }
					}
				}
			}
		};
		// Starts disabled; it is enabled by opening the action mode or by a completed group pick.
		dialButton.setEnabled(false);
		dialButton.setOnClickListener(dialClick);
		
		// Message Button
		View.OnClickListener messageClick = new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// After service is connected
				if(service != null)
				{
					// Add numbers to message from checked items list
					ArrayList<String> numberList = new ArrayList<String>();
					SparseBooleanArray checked = usersFromGroupsList.getCheckedItemPositions();
					int count = checked.size();
					int firstListItemPosition = usersFromGroupsList.getFirstVisiblePosition();
			        int lastListItemPosition = firstListItemPosition + usersFromGroupsList.getChildCount() - 1;
			        for(int i = 0; i < count; i++)
					{	 
						int pos = checked.keyAt(i);
						boolean ischecked = checked.valueAt(i);
	                        
						if (ischecked) 
						{
	                        // Add numbers to message
	                        if(pos < firstListItemPosition || pos > lastListItemPosition)
	                        {
	                        	View mView = usersFromGroupsList.getAdapter().getView(pos, null, usersFromGroupsList);
	                            numberList.add( (String) ((TextView)mView.findViewById(R.id.number)).getText() );
	                        }
	                        else 
	                        {
	                            int childIndex = pos - firstListItemPosition;
	                            View mView = usersFromGroupsList.getChildAt(childIndex);
	                            numberList.add( (String) ((TextView)mView.findViewById(R.id.number)).getText() );
	                        }
						}
					}
			        
					// A picked group replaces the checked numbers with one SIP URI per group
					// member. For example, user 101 with domain d gives sip:101@d. This step reads
					// mSipProfile without a null check.
					if(usersFromGroup != null)
					{
						numberList = new ArrayList<String>();
						for(int i = 0; i < usersFromGroup.size(); i++)
						{
							numberList.add("sip:" + usersFromGroup.get(i) + "@" + mSipProfile.getSipDomain());
						}
					}
					
					// Disable action mode
					if(actionMode != null)
						actionMode.finish();
					
					// Intent to send messages
					Intent intent = new Intent(getActivity(), ConferenceMessagingActivity.class);
					intent.putExtra("recepients", numberList);
					// Request code 1; onActivityResult only passes the result to the superclass.
					startActivityForResult(intent, 1);
					
					// Finishing the action mode above runs onDestroyActionMode, which sets
					// canRefresh back to true, so this refresh is not skipped.
					refresh();
				}
			}
		};
		messageButton.setEnabled(false);
		messageButton.setOnClickListener(messageClick);
		
		// Configure lists
		if(usersFromGroupsList != null)
		{
			// Adapters are not set yet, they are assigned on refresh
			usersFromGroupsList.setFastScrollEnabled(false);
			usersFromGroupsList.setVisibility(View.VISIBLE);
			// With the modal multiple choice mode, a long press starts the contextual action mode
			// and reports each check change to multiChoiceModeListener.
			usersFromGroupsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			usersFromGroupsList.setMultiChoiceModeListener(multiChoiceModeListener);
		}
		
		// Picked group listener
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
		{
			/**
		     * Disables edit mode and start thread for contact refreshing
		     * 
		     * @param position Position of picked group
		     */
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		    {
		    	// Disable action mode
		    	if(actionMode != null)
					actionMode.finish();
		    	
		    	// The group name comes from the row's name view. usersState is set as soon as
		    	// pickGroup returns, while the group members are still loading in the background.
		    	String groupName = (String) ((TextView)view.findViewById(R.id.name)).getText();
		    	pickGroup(groupName, position, view);
		    	
		    	usersState = USERS_STATE_PICKED_GROUP;
		    }
		};
		if(groupList != null)
		{
			groupList.setFastScrollEnabled(false);
			groupList.setVisibility(View.VISIBLE);
			// Single choice with long click turned off, so the group list can never start
			// multi-select.
			groupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			groupList.setLongClickable(false);
			groupList.setOnItemClickListener(itemClickListener);
		}	

		return v;
	}
	
	/**
     * Starts thread loading the users of the picked group
     * 
     * @param groupName Name of picked group
     * @param position Position of picked group
     * @param groupElement View of picked group
     */
	protected void pickGroup(final String groupName, final int position, final View groupElement)
	{
		// Run in other thread for giving current thread rest
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run() {
				
				final ListView groupList = (ListView) getView().findViewById(R.id.groupList);
				// get buttons from view to activate them
				final ImageButton dialButton = (ImageButton) getView().findViewById(R.id.dialButton);
				final ImageButton messageButton = (ImageButton) getView().findViewById(R.id.messageButton);
				// show progress-bar and clear highlight of groups
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(getView() != null)
						{
							getView().findViewById(R.id.uploading_progress).setVisibility(View.VISIBLE);
							groupList.setSelection(position);
							for(int i=0; i<groupList.getChildCount(); ++i)
							{
								View mView = groupList.getChildAt(i);
								mView.setBackgroundColor(Color.TRANSPARENT);
							}
						}
					}
				});
						
				//create thread to actually refresh users in picked group
				final ContactsThread contactsThread = new ContactsThread(
						fragment.getActivity(), 
						null,
						groupName, 
						networkManager);
				try {
					contactsThread.start();
					do
					{
						// Readiness is checked before emptiness, so a thread that is ready and
						// empty still ends the wait through the first break.
						if (contactsThread.isReady()) 
						{
							break;
						}
						SystemClock.sleep(100);
						if (contactsThread.isEmpty()) 
						{
							break;
						}
					}while (true);
				} catch (NullPointerException ne){
					Log.e(getClass().getName(), "Contacts thread exception", ne);
				}
				final ArrayList<String> contacts = contactsThread.getContacts();
				
				// mark group and store its users
				if(contacts != null){
					fragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(getView() != null)
							{
								// Set selected as from XML
					        	groupElement.setBackgroundColor(getResources().getColor(R.color.list_selector_calrevex));
					        	// Set proper users list
					        	groupsAdapter = contactsThread.getAdapter();
					        	// Get set of users to use in contact
								usersFromGroup = contacts;
								
								// Activate buttons
								dialButton.setEnabled(true);
								messageButton.setEnabled(true);
							}
						}
					});
				}
				//hide progress-bar
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(getView() != null)
						{
							getView().findViewById(R.id.uploading_progress).setVisibility(View.GONE);
						}
					}
				});
				
			}
		});
		t.start();
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	
		// The intent action names the SIP service, and the package restriction keeps the binding
		// to a service inside this app.
		Intent serviceIntent = new Intent("com.normetix.service.SipService");
		// Ensure the service of this package is used
		serviceIntent.setPackage(activity.getPackageName());
		// BIND_AUTO_CREATE creates the service if needed. The service field is only set later, in
		// onServiceConnected, so the buttons do nothing until then.
		getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);	
	}
	
	@Override
	public void onDetach() 
	{
		if(actionMode != null)
			actionMode.finish();
		try {
			// A failed unbind is logged and detaching still continues.
			getActivity().unbindService(connection);
		 } catch (Exception e) {
			 Log.w(getClass().getName(), "Unable to un bind", e);
		 }
		super.onDetach();
	}
	
	private ServiceConnection connection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder arg1) 
	    {
	        // Wraps the raw binder in the AIDL proxy used for calls.
	        service = ISipService.Stub.asInterface(arg1);
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {
	        service = null;
	    }
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// Closing the action mode on pause drops the checked items and runs onDestroyActionMode.
		if(actionMode != null)
			actionMode.finish();
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void refresh()
	{
		// Skipped while the action mode is open, so checked items survive.
		if(canRefresh)
			super.refresh();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		// The first load of the lists starts once the view hierarchy exists, because the refresh
		// steps look their views up through getView().
		refresh();
	}
	
	/**
	 * Builds the thread that loads the SIP profile and the adapters
	 * 
	 * @return refresh thread
	 */
	@Override
	public Thread constructRefreshThread()
	{
		// Builds the thread run by the inherited refresh. It marks refreshState, shows progress,
		// waits for a SIP profile, builds the adapters through setupAdapters, and then, on the UI
		// thread, attaches them, disables the buttons, closes the action mode, clears any group
		// pick and hides progress.
		return new Thread(new Runnable() 
		{

			@Override
			public void run() 
			{
				try
				{
					// Check if activity still available
					if(getActivity() == null)
					{
						refreshState = STATE_REFRESH_BROKEN;
						return;
					}
					
					refreshState = STATE_REFRESHING;
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							if(getView() != null)
							{
								//show uploading progress-bar
								((View)getView().findViewById(R.id.uploading_progress)).setVisibility(View.VISIBLE);
							}
						}
					});
					// Set SIP Profile anyway
					while(SipProfile.getAllProfiles(getActivity(), false).isEmpty())
					{
						SystemClock.sleep(100);
					}
					mSipProfile = SipProfile.getAllProfiles(getActivity().getApplicationContext(), false).get(0);
							
					// Prepare adapters 
					try
					{
						setupAdapters();
					}
					catch(NullPointerException e)
					{
						// The adapter failure is recorded, but the UI step below still runs with
						// whatever the fields hold.
						refreshState = STATE_REFRESH_BROKEN;
						Log.e(getClass().getName(), "Null pointer exception while setting up adapters", e);
					}
							
					// Assign created adapters to lists
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							if(getView() != null)
							{
								//get views from layout
								ListView usersFromGroupsList = (ListView) getView().findViewById(android.R.id.list);
								ListView groupList = (ListView) getView().findViewById(R.id.groupList);
								ImageButton dialButton = (ImageButton) getView().findViewById(R.id.dialButton);
								ImageButton messageButton = (ImageButton) getView().findViewById(R.id.messageButton);
							
								// Main list view
								if(usersFromGroupsList != null)
								{
									usersFromGroupsList.setAdapter(groupsUsersAdapter);
								}
								if(groupList != null)
								{
									groupList.setAdapter(groupsAdapter);
								}
								
								// Disable Buttons
								dialButton.setEnabled(false);
								messageButton.setEnabled(false);
								
								// Hide Action mode
								if(actionMode != null)
									actionMode.finish();
								
								// Set list with users to use (when using regular list)
								usersFromGroup = null;
							
								//hide progress-bar
								((View)getView().findViewById(R.id.uploading_progress)).setVisibility(View.GONE);
							}
						}
					});
					
					// Set once the UI step has been posted, not once it has run.
					refreshState = STATE_REFRESHED;
				}
				catch(Exception e)
				{
					// Any other exception, including a null activity during the profile wait,
					// marks the refresh as broken.
					refreshState = STATE_REFRESH_BROKEN;
				}
				finally
				{
					Thread.yield();
				}
			}
			
		});
	}

	/**
	 * Callback that ListenerList.fireEvent invokes once for each listener.
	 */
	public interface FireHandler<L>
	{
		void fireEvent(L l);
	}
	  
	public interface OnQuitListener
	{
	    void onQuit();
	}
}
