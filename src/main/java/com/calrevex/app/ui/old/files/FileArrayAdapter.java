/*
 * List adapter that shows each File model as a row with its name, info text and an icon, and
 * highlights rows whose positions are marked checked. The owning MediastorageFragment builds it
 * with the file list and calls setChecked from its multi-selection listener. Tapping a row's icon
 * asks that fragment to show its progress indicator and then open the file by name.
 */
package com.calrevex.app.ui.old.files;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevex.app.R;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.models.File;

import java.io.Serializable;
import java.util.ArrayList;

public class FileArrayAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<File> files;
	private MediastorageFragment mediastorageFragment;
	/**
	 * Highlight flags keyed by list position. Positions that were never set read as false in
	 * getView.
	 */
	private SparseBooleanArray checkedFiles;
	
	private static final int FILE_ENTRY_RES = R.layout.file_entry;
	
	// View ids inside the file_entry layout
	private static final int FILE_NAME_TEXT_VIEW = R.id.fileNameTextView;
	private static final int FILE_INFO_TEXT_VIEW = R.id.fileInfoTextView;
	private static final int FILE_PIC_IMAGE_VIEW = R.id.filePicImageView;
	
	public FileArrayAdapter(MediastorageFragment mediastorageFragment, ArrayList<File> files) {
		this.mediastorageFragment = mediastorageFragment;
		// The fragment must already be attached here, because getActivity() is dereferenced.
		this.context = mediastorageFragment.getActivity().getApplicationContext();
		this.files = files;
		this.checkedFiles = new SparseBooleanArray();
	}
	
	public void setChecked (int position, boolean checkedValue) {		
		Log.d(this.getClass().getName(), "Item check state changed: " + String.valueOf(position));
		this.checkedFiles.put(position, checkedValue);
		// Redraws the list so getView picks up the new highlight.
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return files != null ? files.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// When there is no list, a boxed 0 is returned instead of a File.
		return files != null ? (Serializable) files.get(position) : (Serializable) 0;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View  v = createViewFromResource(position, convertView, parent, FILE_ENTRY_RES);
		Log.d(this.getClass().getName(), "View created for position: " + String.valueOf(position));
		// Rows are recycled, so the background is set in both branches. Otherwise a reused row
		// would keep the previous row's highlight.
		if (checkedFiles.get(position)) {
			v.setBackgroundColor(context.getResources().getColor(R.color.list_selector_calrevex));
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}
		String fileName = files.get(position).getName();
		String fileInfo = files.get(position).getInfo();
		BitmapDrawable filePreview = null;
		
		((TextView) v.findViewById(FILE_NAME_TEXT_VIEW)).setText(fileName);
		((TextView) v.findViewById(FILE_INFO_TEXT_VIEW)).setText(fileInfo);

		try {
			// filePreview is still null at this point, so this branch sets the default file icon.
			if (filePreview != null) {
				((ImageView) v.findViewById(FILE_PIC_IMAGE_VIEW)).setImageDrawable(filePreview);
			} else {
				((ImageView) v.findViewById(FILE_PIC_IMAGE_VIEW)).setImageResource(R.drawable.ic_default_file);
			}
		} catch (Exception e) {
			((ImageView) v.findViewById(FILE_PIC_IMAGE_VIEW)).setImageResource(R.drawable.ic_default_file);
		}
		
		((ImageView) v.findViewById(FILE_PIC_IMAGE_VIEW)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Showing the indicator is posted first and loadFile second. loadFile does its
				// work on its own thread and hides the indicator once the viewer is started.
				mediastorageFragment.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mediastorageFragment.getView().findViewById(R.id.uploading_progress).setVisibility(View.VISIBLE);
					}
				});				
						mediastorageFragment.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The file is looked up again by name, not passed as the File
								// object.
								mediastorageFragment.loadFile(context, files.get(position).getName());
							}
						});
					}
		});
		
		return v;
	}

	/**
	 * Reuses the recycled row when the list supplies one, and inflates the layout only otherwise.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		return view;
	}
}
