/*
 * Binds call-log cursor rows to list items that show the callee, the call direction and the call
 * time. newView inflates the row and keeps its three TextViews in a RecentsTagView, which it sets
 * as the view's tag. bindView reads that tag back, so it only works on views that newView created.
 * The cursor must carry the CallLog DATE, NUMBER and TYPE columns.
 */
package com.calrevex.app.utils.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevex.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecentsAdapter extends ResourceCursorAdapter{

    /**
     * Shared by every instance and built once in the static block, using the default locale's
     * SHORT date and time styles.
     */
    private static DateFormat dateFormatter;
    private static DateFormat timeFormatter;

    static {
        dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        timeFormatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    }

    /**
    * We use RecentsTagView to hold the view components of our list item
     * that are used in bindView() method
     */
    public static final class RecentsTagView {
        TextView calleeName;
        TextView callDescription;
        TextView callTime;
    }

    public RecentsAdapter(Context context, Cursor c) {
        /*
        No flags are set.
        It disables auto-requerying and content observing.
         */
        super(context, R.layout.recents_list_item, c, 0);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The superclass inflates R.layout.recents_list_item, the layout passed to the
        // constructor; the lookups below run once per row view, not once per bind.
        View v = super.newView(context, cursor, parent);
        RecentsTagView tagView = new RecentsTagView();
        tagView.calleeName = (TextView)v.findViewById(R.id.callee_name);
        tagView.callDescription = (TextView)v.findViewById(R.id.call_description);
        tagView.callTime = (TextView)v.findViewById(R.id.call_time);
        v.setTag(tagView);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RecentsTagView tagView = (RecentsTagView)view.getTag();
        // CallLog DATE holds the call's start time in epoch milliseconds, which is what Date
        // expects.
        Date callDate = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
        String numberStr = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        // Any call type other than the three below keeps this empty description, and missed calls
        // share the incoming label.
        String callDescriptionStr = "";

        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
            case CallLog.Calls.MISSED_TYPE:
                callDescriptionStr = "Incoming call {gmd-arrow_in}";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                callDescriptionStr = "Outgoing call {gmd-arrow_out}";
                break;
        }

        tagView.calleeName.setText(extractCalleeName(numberStr));
        tagView.callDescription.setText(callDescriptionStr);

        // A call stamped in the future gives a negative difference, so it shows its time.
        if(System.currentTimeMillis() - callDate.getTime() > DateUtils.DAY_IN_MILLIS) {
            // Only calls more than 24 hours old show a date: one from 25 hours ago shows its short
            // date, one from 23 hours ago only its time.
            tagView.callTime.setText(dateFormatter.format(callDate));
        } else {
            tagView.callTime.setText(timeFormatter.format(callDate));
        }
    }

    /**
     * If the text contains "<sip:", keeps the part from that marker on, then strips the marker and
     * every ">", so "Alice <sip:100@host>" becomes "100@host". Any other text is returned
     * unchanged. str must not be null, since contains is called on it.
     */
    private String extractCalleeName(String str) {
        String result = str;
        if(str.contains("<sip:")) {
            result = str.substring(str.indexOf("<sip:"));
            result = result.replace("<sip:","").replace(">", "");
        }
        return result;
    }

}
