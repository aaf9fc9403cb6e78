package ru.zenmerel.cardashboard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Receives LocationService's LOCATION_CHANGED broadcasts: the new fix and the distance, in
 * metres, covered since the service started.
 */
public class LocationReceiver extends BroadcastReceiver {
    public static final String ACTION_LOCATION_CHANGED = "ru.zenmerel.cardashboard.services.LOCATION_CHANGED";
    /**
     * The new android.location.Location (Parcelable).
     */
    public static final String EXTRA_LOCATION = "location";
    /**
     * The summed distance in metres (float).
     */
    public static final String EXTRA_RANGE = "range";

    private IMyLocationReceived listener;

    public LocationReceiver(IMyLocationReceived listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !ACTION_LOCATION_CHANGED.equals(intent.getAction())) return;
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        if (location != null) listener.onMyLocationReceived(location);
        if (intent.hasExtra(EXTRA_RANGE)) listener.onRangeUpdated(intent.getFloatExtra(EXTRA_RANGE, 0));
    }

    public interface IMyLocationReceived {
        void onMyLocationReceived(Location location);

        void onRangeUpdated(float range);
    }
}
