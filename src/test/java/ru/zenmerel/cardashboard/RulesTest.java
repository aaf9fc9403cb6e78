/*
 * Checks rules of storage and display. SQLHelper's settings and app slots keep one row per key and
 * fall back to defaults. Screen brightness is clamped and needs the write-settings permission. The
 * weather icon follows its condition code, with the ice sign shown only below zero, and speed and
 * range are cut down to whole km or miles. Each test starts from a fresh process.
 */
package ru.zenmerel.cardashboard;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import ru.zenmerel.cardashboard.classes.Apps;
import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.receivers.LocationReceiver;
import zh.wang.android.yweathergetter4a.YahooWeather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenmerel.cardashboard.MainActivityTest.idle;
import static ru.zenmerel.cardashboard.MainActivityTest.res;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void freshProcess() {
        StartApp.freshProcess();
    }

    /**
     * Counts the rows whose key matches id: the settings table is keyed by its key column, every
     * other table by its id column.
     */
    static int rows(SQLHelper db, String table, String id) {
        try (Cursor c = db.getReadableDatabase().query(table, null, (table.equals("settings") ? "key" : "id") + "=?",
                new String[]{id}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void settingsKeepOneRowPerKeyAndFallBackToTheDefault() {
        SQLHelper db = SQLHelper.getInstance(RuntimeEnvironment.getApplication());
        // An unset string setting reads as empty, and an unset int setting reads as the default
        // given.
        assertEquals("", db.getSetting("back"));
        assertEquals(127, db.getSetting("brightness", 127));

        // Saving the same key twice overwrites it: the later value wins and only one row remains.
        db.saveSetting("brightness", 255);
        db.saveSetting("brightness", 0);
        assertEquals(0, db.getSetting("brightness", 127));
        assertEquals(1, rows(db, "settings", "brightness"));
        // A stored value that does not parse as an int reads back as the default.
        db.saveSetting("brightness", "abc");
        assertEquals(127, db.getSetting("brightness", 127));
    }

    @Test
    public void appSlotsStartEmptyAndKeepOneRowEach() {
        SQLHelper db = SQLHelper.getInstance(RuntimeEnvironment.getApplication());
        // An unused main-screen slot reads as an empty package name.
        assertEquals("", db.getMainApp(3));
        db.saveApp(3, "com.example.a");
        db.saveApp(3, "com.example.b");
        assertEquals("com.example.b", db.getMainApp(3));
        assertEquals(1, rows(db, "apps_main", "3"));

        // The applications page: twelve empty slots, ids 0 to 11 in order.
        List<Apps> apps = db.loadApps();
        assertEquals(12, apps.size());
        for (int i = 0; i < 12; i++) {
            assertEquals(i, apps.get(i).getId());
            assertEquals("", apps.get(i).getPackageName());
        }
        apps.get(11).setPackageName("com.example.c");
        // Saving slot 11 updates its row instead of adding a thirteenth.
        db.saveApp(apps.get(11));
        assertEquals("com.example.c", db.loadApps().get(11).getPackageName());
        assertEquals(12, db.loadApps().size());
    }

    @Test
    public void brightnessIsClampedAndNeedsTheWriteSettingsPermission() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The start applies the stored level, or 127 when none is stored.
        StartApp.launch();
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // Pairs of requested level and stored level: below 0 becomes 0, above 255 becomes 255, and
        // a level in range is kept.
        int[][] cases = {{-5, 0}, {300, 255}, {200, 200}};
        for (int[] c : cases) {
            Utils.setBrightness(app, c[0]);
            assertEquals(c[1], Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        }
        // With WRITE_SETTINGS denied through app ops, the next call changes nothing and the level
        // stays at the 200 written last.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Utils.setBrightness(app, 10);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void weatherIconByCodeAndIceOnlyBelowZero() throws Exception {
        MainActivity activity = StartApp.launch().get();
        // Pairs of condition code and expected drawable; 0 and 48 both fall to the clear-day icon.
        int[][] cases = {{1, R.drawable.storm}, {9, R.drawable.storm}, {10, R.drawable.rain}, {13, R.drawable.snow},
                {17, R.drawable.mostlyrain}, {18, R.drawable.storm}, {20, R.drawable.foggy}, {25, R.drawable.snow},
                {26, R.drawable.day_cloudy}, {27, R.drawable.night_cloudy}, {28, R.drawable.day_mostlycloudy},
                {31, R.drawable.night_clear}, {32, R.drawable.day_clear}, {35, R.drawable.rain},
                {44, R.drawable.day_mostlycloudy}, {46, R.drawable.mostlyrain}, {47, R.drawable.storm},
                {0, R.drawable.day_clear}, {48, R.drawable.day_clear}};
        File data = File.createTempFile("weather", ".json");
        // The weather query reads its data from the file named by this system property, which is
        // rewritten for each case.
        System.setProperty("cardashboard.weather.file", data.getPath());
        for (int[] c : cases) {
            // Odd codes get -1 and even codes get 0, so the ice sign must show exactly for the odd
            // codes, since 0 itself is not below zero.
            int temp = c[0] % 2 == 0 ? 0 : -1;
            try (FileWriter out = new FileWriter(data)) {
                out.write("[{\"city\": \"Тверь\", \"lat\": 56.86, \"lon\": 35.9, \"temp\": " + temp + ", \"code\": " + c[0] + "}]");
            }
            new YahooWeather().queryYahooWeatherByGPS(activity, activity);
            idle();
            assertEquals("code " + c[0], c[1], res(((ImageView) activity.findViewById(R.id.ivWeather)).getDrawable()));
            assertEquals(temp < 0 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.ivIce).getVisibility());
        }
    }

    @Test
    public void speedAndRangeAreCutToWholeKmOrMiles() throws Exception {
        MainActivity activity = StartApp.launch().get();
        View page = StartPageTest.startPage(activity);
        // {km?, speed m/s, shown speed, range m, shown range}
        Object[][] cases = {{true, 0.27f, "0", 999f, "0"}, {true, 0.28f, "1", 1000f, "1"},
                {false, 0.44f, "0", 1608f, "0"}, {false, 0.45f, "1", 1609f, "1"}};
        // Speed is converted and then truncated: 0.27 m/s is 0.972 km/h, shown as 0, and 0.28 m/s
        // is 1.008, shown as 1; in mph, 0.44 m/s is about 0.98 and 0.45 m/s about 1.007. For
        // range, 999 m shows 0 km and 1000 m shows 1, while 1609 m is the first distance shown as
        // 1 mile.
        for (Object[] c : cases) {
            TheApp.km = (Boolean) c[0];
            Location fix = new Location("gps");
            fix.setSpeed((Float) c[1]);
            activity.sendBroadcast(new Intent(LocationReceiver.ACTION_LOCATION_CHANGED)
                    .putExtra(LocationReceiver.EXTRA_LOCATION, fix).putExtra(LocationReceiver.EXTRA_RANGE, (Float) c[3]));
            idle();
            assertEquals(c[2], StartPageTest.text(page, R.id.tvSpeed));
            // The unit label is blank whenever the shown speed is 0.
            assertEquals(c[2].equals("0") ? "" : TheApp.km ? "km/h" : "mph", StartPageTest.text(page, R.id.tvMetrcs));
            assertEquals(c[4], ((TextView) activity.findViewById(R.id.tvRange)).getText().toString());
        }
    }
}
