/*
 * Runs the car dashboard's start screen. It shows the clock and date, the current GPS speed, five
 * fixed action buttons and seven app shortcut slots whose package names are stored through
 * SQLHelper. onResume registers broadcast receivers and onPause unregisters them; they feed time
 * ticks into onTimeChanged and location fixes into onMyLocationReceived, which update the view
 * fields bound in onCreateView. Tapping an empty slot opens AppsListActivity for a result, and
 * onActivityResult saves the chosen package and refreshes that slot's icon. TheApp.theme picks the
 * colours and drawables once, when the view is created.
 */
package ru.zenmerel.cardashboard.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;

import ru.zenmerel.cardashboard.AppsListActivity;
import ru.zenmerel.cardashboard.NightModeActivity;
import ru.zenmerel.cardashboard.R;
import ru.zenmerel.cardashboard.TheApp;
import ru.zenmerel.cardashboard.Utils;
import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.receivers.LocationReceiver;
import ru.zenmerel.cardashboard.receivers.TimeChangeReceiver;

/**
 * Hosts both receivers' callbacks itself, so the receivers are built with this fragment as their
 * listener.
 */
public class StartFragment extends Fragment
        implements TimeChangeReceiver.OnTimeChangedListener,
                   LocationReceiver.IMyLocationReceived {

    /**
     * Emits true on every tap of btnContacts. It is static, so every instance of the fragment
     * shares it, and as a PublishSubject it delivers only taps made after a subscriber attaches.
     */
    public static PublishSubject<Boolean> onObdClick = PublishSubject.create();

    private static final String TAG = "StartFragment";
    /**
     * Passed to startActivityForResult in buttonClick and matched again in onActivityResult to
     * recognise the app-picker result.
     */
    private static final int REQUEST_SELECT_APP = 1001;
    View view;

    /**
     * Holds the seven slot buttons in slot order, filled in setupApps, so slot number n maps to
     * index n - 1 in onActivityResult.
     */
    ArrayList<ImageButton> imageButtons;
    Button btnNavigation, btnMusic, btnVideo, btnContacts, btnSettings;
    TextView tvTime, tvDate, tvSpeed, tvMetrcs;
    TimeChangeReceiver timeChangeReceiver;
    LocationReceiver locationReceiver;
    private OnMusicClickListener musicClickListener;
    private OnSettingsClickListener settingsClickListener;
    /**
     * Latest fix delivered by LocationReceiver; while it is still null the navigation button falls
     * back to geo:0,0.
     */
    private Location lastLocation;

    /**
     * Creates a plain fragment with no arguments bundle; each call returns a new instance.
     */
    public static StartFragment getInstance() {
        return new StartFragment();
    }

    /**
     * Receivers are created lazily on the first resume and reused afterwards, but they are
     * registered again on every resume to pair with the unregistering in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (timeChangeReceiver == null)
            timeChangeReceiver = new TimeChangeReceiver(this);
        if (locationReceiver==null)
            locationReceiver = new LocationReceiver(this);
        if (getActivity() != null) {
            // Registration is skipped when the fragment has no activity, yet onTimeChanged below
            // still runs.
            getActivity().registerReceiver(timeChangeReceiver, TimeChangeReceiver.timeIntentFilter);
            // Location updates arrive as a broadcast with this custom action, so the sender has to
            // use exactly this action string.
            getActivity().registerReceiver(locationReceiver, new IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"));
            Log.v("StartFragment", "receiver registred");
        }
        // Fills in the clock at once instead of waiting for the next time broadcast.
        onTimeChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are created together in onResume, so checking timeChangeReceiver alone
        // decides for both. unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        if ((getActivity() != null) && timeChangeReceiver != null) {
            getActivity().unregisterReceiver(timeChangeReceiver);
            getActivity().unregisterReceiver(locationReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and click handler, fills the seven app slots, then restyles for the
        // theme. Any theme value other than 1 to 4 keeps the layout's own styling.
        view = inflater.inflate(R.layout.main_board, container, false);

        tvTime = view.findViewById(R.id.tvTime);
        tvDate = view.findViewById(R.id.tvDate);
        tvSpeed = view.findViewById(R.id.tvSpeed);
        tvMetrcs = view.findViewById(R.id.tvMetrcs);
        // Placeholder until the first location fix replaces it.
        tvSpeed.setText("--");

        btnNavigation = view.findViewById(R.id.btnNavigation);
        btnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a geo URI from the last fix; for example, latitude 55.75 and longitude
                // 37.61 give "geo:55.75,37.61". If no app handles ACTION_VIEW for it, the
                // exception is only logged.
                try {
                    //geo:latitude,longitude
                    String request = "geo:0,0";
                    if (lastLocation != null) {
                        request = "geo:" + lastLocation.getLatitude()
                                + "," + lastLocation.getLongitude();
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(request));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        btnMusic = view.findViewById(R.id.btnMusic);
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Implicit action; a device with no matching player just logs
                    // ActivityNotFoundException.
                    Intent i = new Intent("android.intent.action.MUSIC_PLAYER");
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        btnVideo = view.findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.selectVideo(getActivity());
            }
        });

        btnContacts = view.findViewById(R.id.btnContacts);
        btnContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not start anything itself; it only pushes an event to subscribers of
                // onObdClick.
                onObdClick.onNext(true);
            }
        });

        btnSettings = view.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // modeLauncher is set and no appIndex is sent, unlike the slot picker in
                // buttonClick, and the activity is started without expecting a result.
                Intent intent = new Intent(getContext(), AppsListActivity.class);
                intent.putExtra("modeLauncher", true);
                startActivity(intent);
            }
        });

        setupApps(view);
        // Each theme branch sets the same three text colours, five button backgrounds and five top
        // icons from the resource set that carries the theme's number; tvMetrcs is not recoloured.
        if (TheApp.theme == 1) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme1));
            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme1));
            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme1));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));

            // Only the top compound drawable is set and the others are cleared with null, so each
            // icon sits above its button label.
            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps), null, null);
        } else if (TheApp.theme == 2) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme2));
            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme2));
            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme2));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));

            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location2), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music2), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play2), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic2), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps2), null, null);

        } else if (TheApp.theme == 3) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme3));
            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme3));
            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme3));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));

            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location3), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music3), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play3), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic3), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps3), null, null);

        } else if (TheApp.theme == 4) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme4));
            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme4));
            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme4));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));

            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location4), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music4), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play4), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic4), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps4), null, null);
        }
        return view;
    }

    /**
     * Resolves the package's launcher intent. A null intent, meaning the package has no launchable
     * activity or is not installed, is silently ignored.
     */
    protected void launchApp(String pkg) {
        Intent mIntent = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
        if (mIntent != null) {
            try {
                startActivity(mIntent);
            } catch (ActivityNotFoundException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Wires slots 1 to 7 the same way: read the stored package, show its icon, and route clicks to
     * buttonClick with the slot number. The buttons are added in slot order because
     * onActivityResult indexes the list by slot number.
     */
    private void setupApps(View view) {
        imageButtons = new ArrayList<>();

        final ImageButton btnApp1 = view.findViewById(R.id.btnApp1);
        setButton(btnApp1, SQLHelper.getInstance(getActivity()).getMainApp(1));
        btnApp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(1);
            }
        });
        imageButtons.add(btnApp1);

        final ImageButton btnApp2 = view.findViewById(R.id.btnApp2);
        setButton(btnApp2, SQLHelper.getInstance(getActivity()).getMainApp(2));
        btnApp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(2);
            }
        });
        imageButtons.add(btnApp2);

        final ImageButton btnApp3 = view.findViewById(R.id.btnApp3);
        setButton(btnApp3, SQLHelper.getInstance(getActivity()).getMainApp(3));
        btnApp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(3);
            }
        });
        imageButtons.add(btnApp3);

        final ImageButton btnApp4 = view.findViewById(R.id.btnApp4);
        setButton(btnApp4, SQLHelper.getInstance(getActivity()).getMainApp(4));
        btnApp4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(4);
            }
        });
        imageButtons.add(btnApp4);

        final ImageButton btnApp5 = view.findViewById(R.id.btnApp5);
        setButton(btnApp5, SQLHelper.getInstance(getActivity()).getMainApp(5));
        btnApp5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(5);
            }
        });
        imageButtons.add(btnApp5);

        final ImageButton btnApp6 = view.findViewById(R.id.btnApp6);
        setButton(btnApp6, SQLHelper.getInstance(getActivity()).getMainApp(6));
        btnApp6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(6);
            }
        });
        imageButtons.add(btnApp6);

        final ImageButton btnApp7 = view.findViewById(R.id.btnApp7);
        setButton(btnApp7, SQLHelper.getInstance(getActivity()).getMainApp(7));
        btnApp7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(7);
            }
        });
        imageButtons.add(btnApp7);
    }

    /**
     * Reads the package from SQLHelper again on every click, so a slot saved in onActivityResult
     * takes effect without rebuilding the view. The stored value is expected to be non-null.
     */
    private void buttonClick(int id) {
        String packageName = SQLHelper.getInstance(getActivity()).getMainApp(id);
        if (!packageName.isEmpty()) {
            PackageManager packageManager = getActivity().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                startActivity(intent);
            } else {
                // A stored package with no launch intent, for example one that has been
                // uninstalled, gets a message dialog instead of a crash.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.cannot_run_app);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        } else {
            // For an empty slot the slot number goes out as appIndex, and the picker is expected
            // to return it alongside packageName.
            Intent intent = new Intent(getActivity(), AppsListActivity.class);
            intent.putExtra("appIndex", id);
            startActivityForResult(intent, REQUEST_SELECT_APP);
        }
    }

    /**
     * Shows the installed app's icon. For a package name the package manager does not know, it
     * shows the add icon, so the slot reads as unassigned.
     */
    private void setButton(ImageButton button, String packageName) {
        try {
            Drawable icon = getActivity().getPackageManager().getApplicationIcon(packageName);
            button.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            button.setImageResource(R.drawable.ic_content_add_box);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only a successful result for the app picker is handled; cancellations and other request
        // codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case REQUEST_SELECT_APP:
                    if (data != null) {
                        try {
                            // appIndex defaults to 0 when absent. For example, appIndex 3 saves
                            // slot 3 and refreshes imageButtons.get(2), which is btnApp3. An
                            // out-of-range index makes get throw, and the broad catch logs it.
                            int appIndex = data.getIntExtra("appIndex", 0);
                            String packageName = data.getStringExtra("packageName");
                            SQLHelper.getInstance(getContext()).saveApp(appIndex, packageName);
                            ImageButton button = imageButtons.get(appIndex - 1);
                            setButton(button, packageName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onTimeChanged() {
        // tvTime is null until onCreateView has run, so a time broadcast that arrives earlier is
        // ignored. Time and date come from the same Calendar snapshot, so they agree across
        // midnight.
        if (tvTime != null) {
            Calendar now = Calendar.getInstance();
            tvTime.setText(Utils.calendarToTime(now));
            tvDate.setText(Utils.calendarToDate(now));
        }
    }

    /**
     * Private and takes the view only to match a click-handler signature; it opens
     * NightModeActivity.
     */
    private void onDayMileageClick(View view) {
        Intent i = new Intent(getContext(), NightModeActivity.class);
        startActivity(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each listener is stored only when the host activity implements that interface; otherwise
        // the field stays null.
        if (context instanceof OnMusicClickListener)
            musicClickListener = (OnMusicClickListener) context;
        if (context instanceof OnSettingsClickListener)
            settingsClickListener = (OnSettingsClickListener) context;
    }

    @Override
    public void onMyLocationReceived(Location location) {
        // The fix is kept even before the view exists, so navigation can use it right away.
        lastLocation = location;
        if (tvSpeed != null) {
            int speedInt;
            // Location speed is in metres per second and is truncated to an int. For example, 10
            // m/s gives 10 * 3600 / 1000 = 36 km/h, or 36000 / 1609 ≈ 22.37, shown as 22 mph.
            if (TheApp.km) {
                speedInt = (int) ((location.getSpeed() * 3600) / 1000);
                tvMetrcs.setText(getString(R.string.km_h));
            } else {
                speedInt = (int) ((location.getSpeed() * 3600) / 1609);
                tvMetrcs.setText(getString(R.string.ml_h));
            }
            // Below 1 the unit label is cleared, but the number itself, usually 0, is still shown.
            if (speedInt < 1)
                tvMetrcs.setText("");
            tvSpeed.setText(String.valueOf(speedInt));
        }
    }

    @Override
    public void onRangeUpdated(float range) {

    }

    /**
     * Implemented by the host activity so that onAttach can capture it as musicClickListener.
     */
    public interface OnMusicClickListener {
        void onMusicClick();
    }

    /**
     * Implemented by the host activity so that onAttach can capture it as settingsClickListener.
     */
    public interface OnSettingsClickListener {
        void onSettingsClick();
    }
}
