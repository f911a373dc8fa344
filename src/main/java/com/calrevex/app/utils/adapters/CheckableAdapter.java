/*
 * Base adapter that tracks checked rows by position in a SparseBooleanArray and notifies the list
 * on each change. Subclasses tint a row in getView through highlightCheckedState. Positions are
 * not remapped when a subclass reorders or reloads its data.
 */
package com.calrevex.app.utils.adapters;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.BaseAdapter;

import com.calrevex.app.R;
import com.calrevex.app.utils.Log;

import java.util.ArrayList;

public abstract class CheckableAdapter<T> extends BaseAdapter {

    private SparseBooleanArray checkedIndices = new SparseBooleanArray();

    CheckableAdapter() {}

    public void uncheckAll(){

        checkedIndices.clear();
        this.notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean itemChecked){

        checkedIndices.put(position, itemChecked);
        this.notifyDataSetChanged();
    }

    public boolean isItemChecked(int position){

        // Positions that were never stored read as false.
        return checkedIndices.get(position);
    }

    public int getCheckedItemCount(){

        int checked = 0;
        // Unchecked positions stay stored with false, so they are skipped here rather than
        // counted. After put(2,true), put(5,false), put(0,true) the count is 2.
        for(int i=0; i<checkedIndices.size(); i++){

            if(checkedIndices.valueAt(i)){

                checked++;
            }
        }
        return checked;
    }

    public ArrayList<T> getCheckedItems(){

        ArrayList<T> checkedItems = new ArrayList<>();
        for(int i=0; i<checkedIndices.size(); i++){

            if(checkedIndices.valueAt(i)){

                // Keys come out in ascending order, so the example above yields the items at
                // positions 0 and 2, in that order.
                checkedItems.add((T)getItem(checkedIndices.keyAt(i)));
            }
        }
        return checkedItems;
    }

    void highlightCheckedState(View row, int position) {

        Log.d(this.getClass().getName(), "Set item highlight at position " + String.valueOf(position) + " as " + String.valueOf(this.isItemChecked(position)));
        // set background color for the list item
        row.setBackgroundColor(row.getContext().getResources().getColor(this.isItemChecked(position) ? R.color.colorPrimarySelector : R.color.transparent));
    }
}
