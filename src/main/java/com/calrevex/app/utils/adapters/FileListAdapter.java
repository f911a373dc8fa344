/*
 * Lists files as checkable rows with name, info text and a preview image. The constructor loads
 * every file from a new FileManager on the calling thread and moves names containing the filter
 * ahead of the rest. It then posts a change notification to the activity's UI thread. Nothing
 * reloads the list afterwards, so a new filter needs a new adapter.
 */
package com.calrevex.app.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.network.VolleySingleton;
import com.calrevex.app.utils.model_managers.FileManager;
import com.calrevex.app.utils.models.File;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FileListAdapter extends CheckableAdapter<File> {
    private final Activity activity;
    private ArrayList<File> files;

    public FileListAdapter(Activity activity, String filter){
        this.activity = activity;

                files = new FileManager().getFiles();

                // The filter must not be null. Matching names are inserted at index 0, which
                // reverses their load order, and the rest are appended in order: a, b, c with a
                // and c matching gives [c, a, b].
                if(filter.length()>0){
                    ArrayList<File> filteredFiles = new ArrayList<>();
                    for(File file : files)
                        if(file.getName().toLowerCase().contains(filter.toLowerCase()))
                            filteredFiles.add(0, file);
                    for(File file : files)
                        if(!file.getName().toLowerCase().contains(filter.toLowerCase()))
                            filteredFiles.add(filteredFiles.size(), file);

                    files = filteredFiles;
                    // Both branches post the same notification. runOnUiThread runs it at once when
                    // called on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            notifyDataSetChanged();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            notifyDataSetChanged();
                        }
                    });
                }
    }

    @Override
    public int getCount()
    {
        return files.size() ;
    }
    @Override
    public Object getItem(int position)
    {
        return files.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        // Ids come from the File object's hashCode rather than from the position.
        return files.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        // specify the layout to use when listing each file
        int layout_id = R.layout.file_list_item;
        if (row == null) {
            LayoutInflater inflater =
                    (LayoutInflater) activity.getSystemService
                            ( Context.LAYOUT_INFLATER_SERVICE );
            row = inflater.inflate ( layout_id , parent, false);
        }

        File file = files.get(position);

        // set file name in list_item title
        TextView text;
        text = (TextView) row.findViewById( R.id.file_name ) ;
        text.setText( file.getName() );

        // show info about file
        text = (TextView) row.findViewById( R.id.file_metadata ) ;
        text.setText( file.getInfo() );

        // show file preview
        CircleImageView filePreview = (CircleImageView) row.findViewById( R.id.file_preview );
        // A preview request is queued on every bind, including rebinds of recycled rows.
        VolleySingleton.getInstance(CalrevexApplication.getAppContext()).addToRequestQueue(file.getPreviewRequest(filePreview));

        highlightCheckedState(row,position);

        return row;
    }
}
