/*
 * Shows the user's stored files in a multi-choice list, opens a tapped file in an outside viewer,
 * and lets a long press start a selection mode whose action deletes the checked files.
 * onFragmentOpened and searchForText each build a fresh FileListAdapter on a background thread and
 * attach it on the UI thread. The list listeners read the shared actionMode field to choose
 * between opening a file and toggling its check. itemCheck keeps the mode's subtitle in step with
 * the checked count and ends the mode at zero, and onDestroyActionMode clears the checks and
 * resets actionMode. onCreateView must run before the other methods, since their threads use
 * listView and progressBar.
 */
package com.calrevex.app.ui.filestorage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.ui.SearchableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.FileListAdapter;
import com.calrevex.app.utils.file_system.ExternalStorageManager;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.models.File;

import java.util.ArrayList;

/**
 * Fragment containing list of files.
 * <p>
 * Implements {@link OpenableFragment} to populate/update list after tab was opened,
 * when {@link FileStorageFragment.TabAdapter#getItem(int)} is called for this fragment type and returned instance is of that type.
 * <p>
 * Implements {@link SearchableFragment} to update list with search results.
 */
public class FileListTabFragment extends Fragment implements OpenableFragment, SearchableFragment {
    /**
     * Set up in onCreateView in multi-choice mode; its adapter is replaced by every population
     * thread.
     */
    private ListView listView;

    /**
     * Shown while the list loads, files are deleted or a file is being opened, and hidden again on
     * the UI thread.
     */
    private View progressBar;

    /**
     * Instance handed out by getInstance; onCreate overwrites it with whichever instance the
     * framework creates.
     */
    private static FileListTabFragment singleton;
    /**
     * Creates an instance on the first call and returns the stored one afterwards, so the pager
     * adapter and searches reach the same object.
     */
    public static FileListTabFragment getInstance() {
        if (singleton != null) {
            return singleton;
        } else {
            singleton = new FileListTabFragment();
            return singleton;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab that the pager restores when the screen is recreated is the one it shows
        singleton = this;
    }

    /**
     * Null while no selection mode is running; set by the first long press and reset in
     * onDestroyActionMode, and every list listener branches on it.
     */
    private ActionMode actionMode = null;

    /**
     * Builds the selection menu, runs the delete action and clears the selection state when the
     * mode ends.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            Log.d(getClass().getName(), "onCreateActionMode entered");

            actionMode.getMenuInflater().inflate(R.menu.file_tab_action_mode, menu);

            menu.findItem(R.id.delete_selection).setIcon(IconsManager.getDeleteIcon(CalrevexApplication.getAppContext(), 24, IconsManager.IconColor.WHITE));

            actionMode.setTitle("Pick files");

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            Log.d(getClass().getName(), "onPrepareActionMode entered");

            // The menu is never changed after creation, so false tells the mode nothing needs
            // redrawing.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            Log.d(getClass().getName(), "onActionItemClicked entered");

            if (menuItem.getItemId() == R.id.delete_selection) {
                Log.d(getClass().getName(), "delete_selection item clicked");

                progressBar.setVisibility(View.VISIBLE);

                // The checks are read here, as finishing the mode below clears them
                final ArrayList<File> checkedFiles = fileListAdapter.getCheckedItems();

                // For each checked file, deletes it on the server by path and removes the local
                // copy of the same name from the document media directory, then hides the progress
                // bar and reloads the full list.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (File file : checkedFiles) {
                            CalrevexApplication.getNetworkManager().deleteUserFile(file.getPath());

                            java.io.File output = new java.io.File(ExternalStorageManager.getOutputMediaDirectory(ExternalStorageManager.MEDIA_DOCUMENT), file.getName());
                            // The result is ignored, so a file with no local copy just leaves
                            // nothing to remove.
                            output.delete();
                        }

                        CalrevexHome.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        // An empty search string rebuilds the unfiltered list, the same value
                        // onFragmentOpened uses; it runs only after every deletion in the loop has
                        // returned.
                        searchForText("");
                    }
                }).start();

                // Finishing runs onDestroyActionMode at once, while the delete thread may still be
                // working on its own copy of the list.
                if (FileListTabFragment.this.actionMode != null) {
                    FileListTabFragment.this.actionMode.finish();
                }

                return true;
            }

            // Any item other than delete is left unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            Log.d(getClass().getName(), "onDestroyActionMode entered");

            // Without this the checks would remain and the next tap outside selection mode would
            // start from stale state.
            fileListAdapter.uncheckAll();
            FileListTabFragment.this.actionMode = null;
        }
    };

    /**
     * Replaced whole on each population; it holds the checked state that itemCheck and the delete
     * action read.
     */
    private FileListAdapter fileListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, null);

        Log.d(getClass().getName(), "view layout inflated");

        listView = (ListView) view.findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        progressBar = view.findViewById(R.id.uploading_progress);

        return view;
    }

    /**
     * Called by FileStorageFragment each time this tab settles on screen, so every call rebuilds
     * the adapter and reattaches both listeners.
     */
    @Override
    public void onFragmentOpened(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(getClass().getName(), "Entered population thread");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });

                    // Built off the UI thread; only attaching it to the list is posted back to the
                    // UI thread.
                    fileListAdapter = new FileListAdapter(CalrevexHome.getInstance(), "");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(fileListAdapter);
                            listView.setClickable(true);

                            // Outside selection mode a tap clears any leftover checks and opens
                            // the file; inside it the tap toggles the item.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if (actionMode == null) {
                                        fileListAdapter.uncheckAll();
                                        // The listener reads the fileListAdapter field, so after a
                                        // search it fetches items from the newest adapter.
                                        loadFile((File)fileListAdapter.getItem(position));
                                    } else {
                                        itemCheck(position);
                                    }
                                }
                            });

                            listView.setLongClickable(true);

                            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    Log.d(getClass().getName(), "item long click received");

                                    // The first long press only starts selection mode; later long
                                    // presses toggle like taps.
                                    if (actionMode == null) {
                                        Log.d(getClass().getName(), "new SAM start is required");

                                        // The returned mode is stored so that later taps and long
                                        // presses toggle items instead of opening them.
                                        actionMode = CalrevexHome.getInstance().startSAM(actionModeCallback);
                                    } else {
                                        itemCheck(position);
                                        // Consumed, so no click follows to toggle the item back
                                        return true;
                                    }

                                    // Returning false leaves the first long press unconsumed, so the
                                    // click that follows checks the item.
                                    return false;
                                }
                            });

                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    // A failure is only logged; any step not yet posted to the UI thread does not
                    // run.
                    Log.e(getClass().getName(), ex.getMessage(), ex);
                } finally {
                    Thread.yield();
                }
            }
        }).start();
    }

    /**
     * Rebuilds the adapter filtered by the given text without touching the listeners, which keep
     * working because they read the fileListAdapter field.
     */
    @Override
    public void searchForText(final String searchString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(getClass().getName(), "Entered population thread");

                    fileListAdapter = new FileListAdapter(CalrevexHome.getInstance(), searchString);

                    CalrevexHome.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(fileListAdapter);
                        }
                    });
                } catch (Exception ex) {
                    Log.e(getClass().getName(), ex.getMessage(), ex);
                } finally {
                    Thread.yield();
                }
            }
        }).start();
    }

    /**
     * On a background thread, asks the network manager to fetch the file by name and path, then
     * opens the local copy with an ACTION_VIEW intent.
     */
    public void loadFile(final File file) {
        Log.d(getClass().getName(), "Loading file: " + file.getName());

        new Thread(new Runnable() {
            @Override
            public void run() {
                CalrevexHome.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                // With no network manager the fetch is skipped and whatever local copy exists is
                // opened.
                if (CalrevexApplication.getNetworkManager() != null) {
                    CalrevexApplication.getNetworkManager().loadFile(file.getName(), file.getPath());
                }

                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // For example "report.pdf" gives "pdf" and "application/pdf"; an unknown extension
                // gives null, so the wildcard type lets any viewer offer itself.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
                if (mimeType == null) {
                    mimeType = "*/*";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Same directory and file name that the delete action removes.
                Uri data = Uri.fromFile(new java.io.File(ExternalStorageManager.getOutputMediaDirectory(ExternalStorageManager.MEDIA_DOCUMENT), file.getName()));
                intent.setDataAndType(data, mimeType);

                CalrevexHome.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                // No app for the type, or a platform that refuses file URIs, opens nothing
                try {
                    startActivity(intent);
                } catch (RuntimeException e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Only reached while actionMode is non-null, since both callers sit in the selection-mode
     * branches.
     */
    private void itemCheck(int position) {
        fileListAdapter.setItemChecked(position, !fileListAdapter.isItemChecked(position));

        Log.d(getClass().getName(), "item checked/unchecked, checked count is " + String.valueOf(fileListAdapter.getCheckedItemCount()));

        // Unchecking the last item gives 0 and ends the mode; with three items checked the
        // subtitle reads "3 selected".
        switch (fileListAdapter.getCheckedItemCount()) {
            case 0 :
                Log.d(getClass().getName(), "SAM not needed, finishing");
                actionMode.setSubtitle(null);
                actionMode.finish();
                break;
            default:
                Log.d(getClass().getName(), "checked item count changed");
                actionMode.setSubtitle(String.valueOf(fileListAdapter.getCheckedItemCount()) + " selected");
        }
    }
}
