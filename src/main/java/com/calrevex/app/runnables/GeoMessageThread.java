/*
 * Opens the share screen with a location: run() starts that activity from the home activity's
 * instance, passing the location string under the "geotag" extra. The log line runs at
 * construction, before the thread is started.
 */
package com.calrevex.app.runnables;

import android.content.Intent;

import com.normetix.api.ISipService;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.CalrevexShare;
import com.calrevex.app.utils.Log;

import javax.annotation.Nullable;

public class GeoMessageThread extends CalrevexServiceThread {
    private String geoLoc;

    public GeoMessageThread(@Nullable ISipService service, String geoLoc) {
        super(service);
        this.geoLoc = geoLoc;
        Log.i(getClass().getName(), "GEO message thread started");
    }

    public void run() {
        Intent pickupIntent = new Intent(CalrevexHome.getInstance(), CalrevexShare.class);
        pickupIntent.putExtra("geotag", geoLoc);
        CalrevexHome.getInstance().startActivity(pickupIntent);
    }
}
