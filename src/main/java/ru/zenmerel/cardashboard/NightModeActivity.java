/*
 * A simple night screen that shows the clock, the date and the current speed. Two broadcast
 * receivers call back into it: TimeChangeReceiver for time updates and LocationReceiver for
 * "LOCATION_CHANGED" broadcasts from the app's location service. Both are registered in onResume
 * and unregistered in onPause, so the screen updates only while it is in the foreground.
 */
package ru.zenmerel.cardashboard;

import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import ru.zenmerel.cardashboard.receivers.LocationReceiver;
import ru.zenmerel.cardashboard.receivers.TimeChangeReceiver;

public class NightModeActivity extends AppCompatActivity implements TimeChangeReceiver.OnTimeChangedListener, LocationReceiver.IMyLocationReceived {
    TextView tvTime;
    TextView tvDate;
    TextView tvMetrics;
    TextView tvSpeed;
    TimeChangeReceiver timeChangeReceiver;
    LocationReceiver locationReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nightmode);
        tvTime = findViewById(R.id.tvTime);
        tvDate = findViewById(R.id.tvDate);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvMetrics = findViewById(R.id.tvMetrics);
        // Shows a placeholder until the first location arrives.
        tvSpeed.setText("--");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are created once and reused on every resume.
        if (timeChangeReceiver == null) timeChangeReceiver = new TimeChangeReceiver(this);
        if (locationReceiver ==null) locationReceiver = new LocationReceiver(this);
        registerReceiver(timeChangeReceiver, TimeChangeReceiver.timeIntentFilter);
        registerReceiver(locationReceiver, new IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"));
        // Draws the time at once, because no time broadcast may arrive for up to a minute.
        onTimeChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver);
            unregisterReceiver(locationReceiver);
        }
    }

    @Override
    public void onRangeUpdated(float range) {

    }

    @Override
    public void onTimeChanged() {
        if (tvTime != null) {
            Calendar calendar = Calendar.getInstance();
            tvTime.setText(Utils.calendarToTime(calendar));
            tvDate.setText(Utils.calendarToDate(calendar));
        }
    }

    @Override
    public void onMyLocationReceived(Location location) {
        if (tvSpeed != null) {
            int speed;
            if (TheApp.km) {
                // getSpeed is in metres per second, so multiplying by 3600/1000 gives km/h and
                // 3600/1609 gives mph. For example, 10 m/s gives 36 km/h or 22 mph, because the
                // int cast drops the fraction (22.37 becomes 22).
                speed = (int) (location.getSpeed() * 3600 / 1000);
                tvMetrics.setText(getString(R.string.km_h));
            } else {
                speed = (int) (location.getSpeed() * 3600 / 1609);
                tvMetrics.setText(getString(R.string.ml_h));
            }
            // At 0 the unit label is cleared, so a stopped car shows only "0".
            if (speed <1 ) tvMetrics.setText("");
            tvSpeed.setText(String.valueOf(speed));
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }
}
