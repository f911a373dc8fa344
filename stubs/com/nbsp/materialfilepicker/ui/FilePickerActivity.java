/*
 * Stand-in for the file picker of com.nbsp.materialfilepicker, which no registry serves. It lists
 * external storage; a folder opens, ".." goes up, and a file is returned as its path under
 * RESULT_FILE_PATH with RESULT_OK.
 */
package com.nbsp.materialfilepicker.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends ListActivity {
    public static final String RESULT_FILE_PATH = "result_file_path";
    private static final String PARENT = "..";

    private File root;
    private File directory;
    private final List<String> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root is always external storage here and the starting intent is never read, whereas
        // the library's picker takes options such as a start path and a filter from it.
        root = Environment.getExternalStorageDirectory();
        open(root);
    }

    private void open(File folder) {
        directory = folder;
        setTitle(folder.getPath());
        entries.clear();
        if (!folder.equals(root)) {
            entries.add(PARENT);
        }
        String[] names = folder.list();
        if (names != null) {
            Arrays.sort(names);
            entries.addAll(Arrays.asList(names));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        String entry = entries.get(position);
        File picked = entry.equals(PARENT) ? directory.getParentFile() : new File(directory, entry);
        if (picked.isDirectory()) {
            open(picked);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, picked.getAbsolutePath()));
            finish();
        }
    }
}
