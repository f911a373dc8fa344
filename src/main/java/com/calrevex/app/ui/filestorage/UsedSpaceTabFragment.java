/*
 * Shows what share of the storage limit the user's files take, as a percentage label drawn over a
 * circular progress ring sized to half the screen width. onFragmentOpened does the work on a new
 * thread. It posts UI steps to show the progress indicator and size the label, sums the file sizes
 * from FileManager off the UI thread, then posts the ring and text and hides the indicator. Views
 * are found through the activity passed in, so this fragment's layout must already be attached to
 * it.
 */
package com.calrevex.app.ui.filestorage;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevex.app.R;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.model_managers.FileManager;
import com.calrevex.app.utils.models.File;
import com.belnero.circularprogressdrawable.CircularProgressDrawable;

/**
 * Fragment containing information about used space.
 * <p>
 * Implements {@link OpenableFragment} to populate list after tab was opened,
 * when {@link FileStorageFragment.TabAdapter#getItem(int)} is called for this fragment type and returned instance is of that type.
 */
public class UsedSpaceTabFragment extends Fragment implements OpenableFragment {
    /**
     * Instance handed out by getInstance; onCreate replaces it with whichever instance the
     * framework creates.
     */
    private static UsedSpaceTabFragment singleton;
    public static UsedSpaceTabFragment getInstance() {
        if (singleton != null) {
            return singleton;
        } else {
            singleton = new UsedSpaceTabFragment();
            return singleton;
        }
    }

    /**
     * Keeps getInstance returning the fragment the pager shows after the framework recreates it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab that the pager restores when the screen is recreated is the one it shows
        singleton = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.used_space_fragment, null);
    }

    /**
     * Called again each time the tab settles on screen, so the sum and the ring are recomputed on
     * every visit.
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
                            activity.findViewById(R.id.uploading_progress).setVisibility(View.VISIBLE);
                        }
                    });

                    // Posted runnables run in posting order, so the label is sized before the ring
                    // is drawn onto it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Display display = activity.getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int screenWidth = size.x;
                            Log.d(getClass().getName(), "Display width defined");

                            TextView textView = (TextView) activity.findViewById(R.id.used_space);
                            ViewGroup.LayoutParams params = textView.getLayoutParams();
                            // On a display 1080 px wide the label becomes a 540 by 540 px square,
                            // keeping the ring circular.
                            params.height = screenWidth / 2;
                            params.width = screenWidth / 2;
                            textView.setLayoutParams(params);
                        }
                    });

                    Log.d(getClass().getName(), "Used space label params set");

                    FileManager fileManager = new FileManager();
                    long total = 0;
                    // The sizes are summed on the worker thread, off the UI thread.
                    for (File file : fileManager.getFiles()) {
                        total += file.getSize();
                    }

                    long limit = fileManager.getLimit();
                    // For example 250 used against a limit of 1000 gives 0.25.
                    final float percentage = (float)total / (float)limit;

                    Log.d(getClass().getName(), "Files fetched");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable.Builder()
                                    .setRingWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                            activity.getResources().getDisplayMetrics()))
                                    .setOutlineColor(activity.getResources().getColor(R.color.colorPrimaryLight))
                                    .setCenterColor(activity.getResources().getColor(R.color.colorPrimary))
                                    .setRingColor(activity.getResources().getColor(R.color.colorAccent))
                                    .setInnerCircleScale(1f)
                                    .create();

                            // The drawable receives the fraction from the worker thread, not a
                            // percent.
                            circularProgressDrawable.setProgress(percentage);

                            TextView usedSpace = (TextView)activity.findViewById(R.id.used_space);
                            usedSpace.setBackground(circularProgressDrawable);
                            // The cast truncates, so 0.256 shows as "25%".
                            usedSpace.setText(String.valueOf((int)(percentage * 100)) + "%");

                            Log.d(getClass().getName(), "Label populated");
                        }
                    });

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.findViewById(R.id.uploading_progress).setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    // A failure is only logged; steps not yet posted do not run, so the indicator
                    // can stay visible.
                    Log.e(getClass().getName(), ex.getMessage(), ex);
                } finally {
                    Thread.yield();
                }
            }
        }).start();
    }
}
