package ru.zenmerel.cardashboard.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import ru.zenmerel.cardashboard.receivers.LocationReceiver;

/**
 * Listens to GPS fixes and broadcasts each one as LOCATION_CHANGED, together with the distance in
 * metres covered since the service started.
 */
public class LocationService extends Service implements LocationListener {
    private LocationManager locationManager;
    private Location lastLocation;
    private float range = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }

    /**
     * The range grows by the straight distance between successive fixes; the first fix only sets
     * the starting point, so it is broadcast with a range of 0.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (lastLocation != null) {
            range += lastLocation.distanceTo(location);
        }
        lastLocation = location;

        Intent intent = new Intent(LocationReceiver.ACTION_LOCATION_CHANGED);
        intent.putExtra(LocationReceiver.EXTRA_LOCATION, location);
        intent.putExtra(LocationReceiver.EXTRA_RANGE, range);
        sendBroadcast(intent);
    }

    // Android before API 30 has no default bodies for these, so they must be declared; provider
    // state does not change the range.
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
