/*
 * Passes clock broadcasts to a listener so a display can redraw the time, and the static filter
 * lists the actions to register it with.
 */
package ru.zenmerel.cardashboard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener whenever the clock moves: each minute tick, a time set, a time zone change.
 */
public class TimeChangeReceiver extends BroadcastReceiver {
    public static IntentFilter timeIntentFilter = new IntentFilter();

    static {
        timeIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    private OnTimeChangedListener listener;

    public TimeChangeReceiver(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is not checked, so every delivered action reaches the same callback, and a
        // null listener makes the broadcast do nothing.
        if (listener != null) listener.onTimeChanged();
    }

    public interface OnTimeChangedListener {
        void onTimeChanged();
    }
}
