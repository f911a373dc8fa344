/*
 * Tracks the device's GPS position in two static coordinates that a location listener overwrites
 * on each fix. createAndStart builds the shared instance, and its constructor registers the
 * listener through startObtaining; getInstance returns null until then. The isObtaining flag keeps
 * repeated start or stop calls from registering or removing twice. Both coordinates read 0 until
 * the first fix and keep their last values after stopping.
 */
package com.calrevex.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calrevex.app.CalrevexApplication;

/**
 * Singleton-behaving obtainer for current location.
 */
public class LocationObtainer {
    private static LocationObtainer instance;

    /**
     * Minimum time between GPS updates in milliseconds, so 30000 means at most one fix every 30
     * seconds.
     */
    private static final int LOCATION_REFRESH_TIMEOUT = 30000;

    /**
     * Static so the getters work without an instance; a reading of 0,0 can mean no fix has arrived
     * yet.
     */
    private static double latitude = 0;
    private static double longitude = 0;

    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private boolean isObtaining = false;

    private LocationObtainer() {
        startObtaining();
    }

    public static void createAndStart() {
        // Each call builds a fresh instance, which registers its own listener in the constructor.
        instance = new LocationObtainer();
    }

    public static LocationObtainer getInstance() {
        return instance;
    }

    public void stopObtaining() {
        if (isObtaining){
            try{
                mLocationManager.removeUpdates(mLocationListener);
                isObtaining = false;
            } catch (Exception ex){
                Log.e(getClass().getName(),"Trouble during location update request",ex);
                // Cleared even when removal throws, so a later startObtaining registers anew.
                isObtaining = false;
            }
        }
    }

    public static double getLongitude() {
        return longitude;
    }

    public static double getLatitude() {
        return latitude;
    }

    public void startObtaining(){
        if (!isObtaining){
            try{
                mLocationManager = (LocationManager) CalrevexApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
                // Define a listener that responds to location updates
                mLocationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        // Called when a new location is found by the GPS location provider.
                        makeUseOfNewLocation(location);
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    public void onProviderEnabled(String provider) {}

                    public void onProviderDisabled(String provider) {}

                    private void makeUseOfNewLocation(Location location) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        Log.d(getClass().getName(),"New location: "+location.toString());
                    }
                };
                // Register the listener with the Location Manager to receive location updates
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIMEOUT, 0 , mLocationListener);
                isObtaining = true;
            } catch (Exception ex){
                Log.e(getClass().getName(),"Trouble during location update request",ex);
                isObtaining = false;
            }
        }
    }
} // location-obtainer end
