/*
 * Fragment that lists the user's stored files with a used-space bar, and lets the user open one
 * file or delete several at once. Data comes from the base class's refresh thread. That thread
 * waits for a SIP profile, then calls fetchFiles to read the list, the total size and the quota
 * from FileManager, then swaps in a new adapter on the UI thread. While multi-selection mode is
 * open, canRefresh is cleared so refresh() does nothing, and it is set again when the mode closes.
 * Opening and deleting go through the NetworkManager that fetchFiles obtains, so they skip the
 * network until a refresh has fetched it.
 */
package com.calrevex.app.ui.old.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.ui.old.RefreshableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.file_system.ExternalStorageManager;
import com.calrevex.app.utils.model_managers.FileManager;
import com.calrevex.app.utils.models.File;

import java.util.ArrayList;

public class MediastorageFragment extends RefreshableFragment {

	private ArrayList<File> files;
	private NetworkManager networkManager;
	private FileArrayAdapter adapter;
	/**
	 * Cleared while the multi-selection action mode is open. refresh() checks it before delegating
	 * to the base class.
	 */
	private boolean canRefresh = true;
	private ActionMode actionMode;
	/**
	 * Both stay at -1 until fetchFiles fills them in, so the first layout shows "-1/-1" and a bar
	 * at 99.
	 */
	private long sumSize = -1;
	private long limit = -1;

	
	public interface OnQuitListener {
		public void onQuit();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mediastorage_fragment, container, false);
		final ListView listView = (ListView) v.findViewById(android.R.id.list);
		TextView mediastorageStateInfo = (TextView) v.findViewById(R.id.mediastorageStateInfo);
		ProgressBar usedSpaceBar = (ProgressBar) v.findViewById(R.id.usedSpaceBar);
		mediastorageStateInfo.setText("Used space: "+ String.valueOf(sumSize) + "/" + String.valueOf(limit));
		// Percentage of the quota used, capped at 99 once the size reaches the limit. For example,
		// 250 of 1000 gives 25. The initial -1 and -1, or 0 and 0, give 99 without dividing.
		usedSpaceBar.setProgress(sumSize < limit ? (int)(sumSize*100/limit) : 99);
		
		
		AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				// Keeps the adapter's row highlight in step with the list's own checked state,
				// which the subtitle count is read from.
				adapter.setChecked(position, checked);
				final int checkedCount = listView.getCheckedItemCount();
				switch (checkedCount) {
				case 0:
					mode.setSubtitle(null);
					break;
				case 1:
					mode.setSubtitle("One file selected");
					break;
				default:
					mode.setSubtitle(checkedCount + " files selected");
					break;
				}
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
				int checkedItemsCount = checkedItems.size();
				ArrayList<String> checkedFiles = new ArrayList<String>();
				switch (item.getItemId()) {
				case R.id.delete_selection:
					for (int i = 0; i < checkedItemsCount; i++) {
						int pos = checkedItems.keyAt(i);
						// The checked-positions array can keep entries for rows that were
						// unchecked again, so only true values are collected.
						if (checkedItems.valueAt(i)) {
							String file = files.get(pos).getPath();
							checkedFiles.add(file);
						}
					}
					Log.d("MEDIASTORAGE", "Checked items array: " + checkedFiles);
					for (String file : checkedFiles) {
						// networkManager is set only by fetchFiles, so before a refresh has
						// reached it the deletions are skipped.
						if (networkManager != null) {
							networkManager.deleteUserFile(file);
						}
					}
					// Finishing the mode runs onDestroyActionMode, which clears the highlights and
					// starts a refresh.
					mode.finish();
					break;
				}
				// Every action item is reported as handled, including items other than delete.
				return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				for (int pos = 0; pos < ((FileArrayAdapter) listView.getAdapter()).getCount(); pos++) {
					((FileArrayAdapter) listView.getAdapter()).setChecked(pos, false);
				}
				// Refreshing was blocked while the mode was open, so it is re-enabled before the
				// refresh is requested.
				canRefresh = true;
				refresh();
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.mediastorage, menu);
				mode.setTitle("Multiple file selection mode");
				canRefresh = false;
				// Kept so onPause can close the mode.
				actionMode = mode;
				return true;
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}
		};
		
		
		listView.setVisibility(View.VISIBLE);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(multiChoiceModeListener);
		listView.setClickable(true);
		listView.setLongClickable(true);
		return v;
	}
	
	public void loadFile(final Context context, final String name) {
		Log.i(this.getClass().getName(), "Loading file: " + name);
		// Runs on a new thread, so the file lookup and the networkManager.loadFile call stay off
		// the UI thread.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				FileManager fileFetcher = new FileManager();
				ArrayList<File> files = fileFetcher.getFiles();
				for (File file : files) {
					// Only the first file whose name equals the tapped name is handled, because
					// the loop breaks after it.
					if (!file.getName().equals(name)) {
						continue;
					}
					if (networkManager != null) {
						networkManager.loadFile(file.getName(), file.getPath());
					}
					MimeTypeMap map = MimeTypeMap.getSingleton();
					String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
					String type = map.getMimeTypeFromExtension(ext);
					if (type == null) {
						// An unknown extension falls back to a wildcard type, so any viewer may
						// offer to open the file.
						type = "*/*";
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The viewer is pointed at the document media directory plus the name, not at
					// file.getPath().
					Uri data = Uri.fromFile(new java.io.File(ExternalStorageManager.getOutputMediaDirectory(ExternalStorageManager.MEDIA_DOCUMENT), name));
					intent.setDataAndType(data, type);
					// The user may have left the screen meanwhile
					Activity activity = getActivity();
					if (activity == null) {
						break;
					}
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (getView() != null) {
								getView().findViewById(R.id.uploading_progress).setVisibility(View.GONE);
							}
						}
					});
					startActivity(intent);
					break;
				}
				Thread.yield();
			}
		}).start();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refresh();
	}

	@Override
	public void onResume() {
		Log.d(this.getClass().getName(), "Resume compose message act");
		super.onResume();
	}

	@Override
	public void onPause() {
		if (actionMode != null) {
			actionMode.finish();
		}
		super.onPause();
	}
	
	@Override
	public void refresh() {
		// Skips refreshing entirely while multi-selection mode has cleared canRefresh.
		if (canRefresh)
			super.refresh();
	}
	
	@Override
	protected Thread constructRefreshThread() {
		return new Thread(new Runnable() {	
			@Override
			public void run() {
				try {
					// A detached fragment cannot reach its activity, so the run is marked broken
					// and ends without touching the UI.
					if (getActivity() == null) {
						refreshState = RefreshableFragment.STATE_REFRESH_BROKEN;
						return;
					} else {
						refreshState = RefreshableFragment.STATE_REFRESHING;
					}
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (getView() != null) {
								getView().findViewById(R.id.uploading_progress).setVisibility(View.VISIBLE);
							}
						}
					});
					// Wait until at least one SIP profile exists
						while(SipProfile.getAllProfiles(getActivity(), false).isEmpty()) {
							// Polls every 100 ms, with no upper bound on the wait.
							SystemClock.sleep(100);
						}
							try {
								fetchFiles();
							} catch (Exception e) {
								refreshState = RefreshableFragment.STATE_REFRESH_BROKEN;
							} finally {
								// The list is rebound and the progress indicator hidden even after
								// a failed fetch. In that case the list uses whatever adapter the
								// last successful fetchFiles built.
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (getView() != null) {
											ListView listView = (ListView) getView().findViewById(android.R.id.list);
											listView.setAdapter(adapter);
											ProgressBar usedSpaceBar = (ProgressBar) getView().findViewById(R.id.usedSpaceBar);
											TextView mediastorageStateInfo = (TextView) getView().findViewById(R.id.mediastorageStateInfo);
											usedSpaceBar.setProgress(sumSize < limit ? (int)(sumSize*100/limit) : 99);
											mediastorageStateInfo.setText("Used space: "+ String.valueOf(sumSize) + "/" + String.valueOf(limit));
											getView().findViewById(R.id.uploading_progress).setVisibility(View.GONE);
										}
									}
								});
							}
					refreshState = RefreshableFragment.STATE_REFRESHED;
				} catch (Exception e) {
					// Catches failures outside fetchFiles, such as a null activity when posting to
					// the UI thread.
					refreshState = RefreshableFragment.STATE_REFRESH_BROKEN;
				} finally {
					Thread.yield();
				}
			}
		});
	}
	
	private void fetchFiles() throws Exception {
		// Called on the refresh thread. The fields it sets are read on the UI thread by the
		// runnable that is posted afterwards.
		CalrevexApplication application = (CalrevexApplication) getActivity().getApplication();
		networkManager = application.getNetworkManager();
		files = new ArrayList<File>();
		FileManager fileManager = new FileManager();
		files = fileManager.getFiles();
		// The sum of getSize() over all files. It is compared with getLimit() to fill the
		// used-space bar.
		sumSize = 0;
		for (File file : files) {
			sumSize += file.getSize();
		}
		limit = fileManager.getLimit();
		// Built with this fragment, so later icon taps call back into loadFile. It is attached to
		// the list only later, on the UI thread.
		adapter = new FileArrayAdapter(this, files);
	}
}
