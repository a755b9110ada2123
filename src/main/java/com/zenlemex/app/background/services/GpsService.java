/*
 * Keeps the latest GPS fix where the rest of the app can read it. Once created, the service asks
 * the system for GPS updates with no minimum time or distance between them. Each fix is written as
 * latitude and longitude strings into the SP_BIKE_SHIELD preferences, and its speed goes into a
 * static field. Updates stop when the service is destroyed.
 */
package com.zenlemex.app.background.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.UTILS;

/**
 * The tracking service: while it runs, each GPS fix is cached in the SP_BIKE_SHIELD preferences,
 * where HomeFragment reads it for the next activation.
 */
public class GpsService extends Service implements LocationListener {

    private LocationManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Without location permission this call throws SecurityException, which is only
            // logged, so the service keeps running but never receives a fix.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            UTILS.Log_e("GpsService", "" + e);
        }
    }

    @Override
    public void onDestroy() {
        manager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // commit writes synchronously, so a reader right after this callback already sees the new
        // pair; values are stored as decimal strings, so 52.5 becomes "52.5".
        getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE).edit()
                .putString("current_latitude", "" + location.getLatitude())
                .putString("current_longitude", "" + location.getLongitude())
                .commit();
        // getSpeed gives 0 when the fix carries no speed.
        CONSTANCES.currentSpeed = location.getSpeed();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
