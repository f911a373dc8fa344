/*
 * Shows one list dialog per folder, starting at external storage. Each listing holds the folder's
 * entries sorted by name, plus a parent entry in every folder below the starting one. Picking a
 * folder opens a new dialog for it through another call to show. Picking anything else passes its
 * absolute path to the listener. The walk never goes above the starting folder, because the parent
 * entry is left out there.
 */
package com.calrevex.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.calrevex.app.ui.CalrevexHome;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks external storage: a folder opens it, a file is handed to the listener.
 * The dialog shows on the main thread over the home screen, since it may be asked for from the
 * map page's script thread with the application context.
 */
public class SimpleFileDialog {

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * Shown first in every folder except the root, where it is omitted.
     */
    private static final String PARENT = "..";

    public String default_file_name = "";

    private final Context context;
    private final String selectType;
    private final SimpleFileDialogListener listener;

    public SimpleFileDialog(Context context, String selectType, SimpleFileDialogListener listener) {
        this.context = context;
        this.selectType = selectType;
        this.listener = listener;
    }

    public void chooseFile_or_Dir() {
        final File root = Environment.getExternalStorageDirectory();
        // Posting to the main looper lets any thread ask for the dialog. The root is read once and
        // kept for the whole walk.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(root, root);
            }
        });
    }

    private void show(final File root, final File directory) {
        final List<String> entries = new ArrayList<>();
        if (!directory.equals(root)) {
            entries.add(PARENT);
        }
        // list() returns null when the folder can't be read, which leaves only the parent entry.
        // Sorting uses String order, so uppercase names come before lowercase.
        String[] names = directory.list();
        if (names != null) {
            Arrays.sort(names);
            entries.addAll(Arrays.asList(names));
        }
        // A dialog needs an activity window, so the home screen is used while it exists, with the
        // given context as the fallback.
        Context host = CalrevexHome.getInstance() != null ? CalrevexHome.getInstance() : context;
        new AlertDialog.Builder(host)
                .setTitle(selectType + ": " + directory.getPath())
                .setItems(entries.toArray(new String[entries.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String entry = entries.get(which);
                        // A setItems dialog dismisses itself on a tap, so opening a folder
                        // replaces the dialog rather than stacking on it.
                        File picked = entry.equals(PARENT) ? directory.getParentFile() : new File(directory, entry);
                        if (picked.isDirectory()) {
                            show(root, picked);
                        } else {
                            listener.onChosenDir(picked.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
