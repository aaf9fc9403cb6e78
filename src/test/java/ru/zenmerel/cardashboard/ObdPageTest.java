/*
 * Drives MainActivity's OBD page end to end: the purchase lock, choosing a Bluetooth adapter
 * through SettingsActivity, polling the car behind the adapter into gauges and tiles, and picking
 * a tile's command. The static helpers are shared with other test classes. car sets the vehicle's
 * PID values, startObdPage launches with the page bought and an adapter saved and then presses
 * Start, and waitFor runs the app in steps until a condition holds. tiles, tile and tileName read
 * the nine tiles, laid out as three rows of three, where each tile holds a name line and a value
 * line.
 */
package ru.zenmerel.cardashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.anastr.speedviewlib.SpeedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.services.ProtocolsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OBD page of MainActivity with the gateway service and the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObdPageTest {

    @Test
    public void lockedUntilBoughtAndTheBuyButtonAsksTheStore() throws Exception {
        MainActivity main = StartApp.launch().get();
        View page = main.odbFragment.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlODBBlock).getVisibility());

        // The click enters the store purchase flow; the test expects it to end in a log line under
        // the MainActivity tag starting "Error purchasing", with the page still unbought and the
        // lock still shown.
        page.findViewById(R.id.btnBuyOBD2).performClick();
        StartApp.pump();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("Error purchasing")));
        assertFalse(main.isObdPurchased());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlODBBlock).getVisibility());

        // setObdPurchased(true) hides the lock block at once, with no pump or recreate in between.
        main.setObdPurchased(true);
        assertEquals(View.GONE, page.findViewById(R.id.rlODBBlock).getVisibility());
    }

    @Test
    public void startWithoutAdapterLeadsToSettingsWhosePickIsThenUsed() throws Exception {
        MainActivity main = StartApp.launch().get();
        main.setObdPurchased(true);
        main.odbFragment.getView().findViewById(R.id.btnODBStart).performClick();
        // With no adapter saved, Start shows a dialog asking for one instead of starting the
        // service.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.need_select_obd), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button starts SettingsActivity for a result; pump lets that work run before
        // the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.pump();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // SettingsActivity is built from that same intent so its result can be handed back to main
        // under the matching request.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request).setup();
        ListPreference adapters = (ListPreference) settings.get().findPreference("bluetooth_list_preference");
        // A bonded adapter is listed as its name, a newline, then its address.
        assertEquals("OBDII\n" + StartApp.OBD_ADDRESS, adapters.getEntries()[0].toString());
        // Row 0 opens the list preference's choice dialog, and item 0 of that dialog saves the
        // address into the default shared preferences.
        shadowOf(settings.get().getListView()).performItemClick(0);
        StartApp.pump();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        StartApp.pump();
        assertEquals(StartApp.OBD_ADDRESS, PreferenceManager.getDefaultSharedPreferences(main).getString("bluetooth_list_preference", null));
        settings.get().finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        // Delivering the result lets main take up the new setting, so the second Start finds the
        // saved adapter and connects.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());

        main.odbFragment.getView().findViewById(R.id.btnODBStart).performClick();
        waitFor("connected", () -> "Connection established".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startPollsTheCarIntoGaugesAndTilesAndStopZeroesThem() throws Exception {
        MainActivity main = startObdPage();
        View page = main.odbFragment.getView();
        // Load 33.3 %, coolant, RPM, speed, voltage 12.7 V; the car has no PID 21, 46 or 11; no trouble codes.
        waitFor("a whole poll", () -> tiles(page).equals("33|90|2500|57|12|NOT SUPPORTED|NOT SUPPORTED|NOT SUPPORTED||"));
        assertEquals("Connection established", ShadowToast.getTextOfLatestToast());
        assertEquals("Stop", ((TextView) page.findViewById(R.id.btnODBStart)).getText().toString());
        // The fuel level is shown with one decimal, so PID 0x2F at 40 reads "40.0".
        assertEquals("40.0", ((TextView) page.findViewById(R.id.tvFuel)).getText().toString());
        // The gauge is read only after 2500 ms of run time, once the polled value has had time to
        // settle on it.
        StartApp.runFor(2500);
        assertEquals(2500, ((SpeedView) page.findViewById(R.id.rpmView)).getCorrectIntSpeed());
        assertEquals("57", ((TextView) page.findViewById(R.id.tvSpeed)).getText().toString());

        // Tile 3 is SPEED in the seeded tile order, so a new value for PID 0x0D reaching it proves
        // that polling repeats rather than running once.
        StartApp.vehicle.setPid(0x0D, 88);
        waitFor("polled again", () -> "88".equals(tile(page, 3)));

        // The same button, now labelled Stop, stops the service.
        page.findViewById(R.id.btnODBStart).performClick();
        waitFor("stopped", () -> "Connection stopped".equals(ShadowToast.getTextOfLatestToast()));
        // After the stop, the speed text, the fuel text and the RPM gauge all go back to zero.
        StartApp.runFor(2500);
        assertEquals("Start", ((TextView) page.findViewById(R.id.btnODBStart)).getText().toString());
        assertEquals("0", ((TextView) page.findViewById(R.id.tvSpeed)).getText().toString());
        assertEquals("0", ((TextView) page.findViewById(R.id.tvFuel)).getText().toString());
        assertEquals(0, ((SpeedView) page.findViewById(R.id.rpmView)).getCorrectIntSpeed());
    }

    @Test
    public void tilePickIsSavedAndRelabelsTheTile() throws Exception {
        MainActivity main = StartApp.launch().get();
        main.setObdPurchased(true);
        View page = main.odbFragment.getView();
        ((ViewGroup) page.findViewById(R.id.llODBParams1)).getChildAt(1).performClick();
        // Tapping the second tile of the first row asks CommandSelectActivity for a result and
        // passes the tile's index as cmdIndex, 1 here.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1, request.getIntExtra("cmdIndex", -1));

        CommandSelectActivity select = Robolectric.buildActivity(CommandSelectActivity.class, request).setup().get();
        RecyclerView rows = select.findViewById(R.id.rvCommands);
        // Picking row 0 finishes the selector straight away; its result intent carries the chosen
        // command back to main.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(select.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        // The choice is stored in slot 1 of the saved tiles and relabels only that tile's name
        // line; tile 0 keeps its label.
        assertEquals("AIR_INTAKE_TEMP", SQLHelper.getInstance(main).loadOdbButtons().get(1));
        assertEquals("Air Intake Temperature", tileName(page, 1));
        assertEquals("Engine Load", tileName(page, 0));
    }

    // ---- shared by the OBD tests ----

    /** The car behind the adapter: speed, RPM, fuel, coolant, load, voltage, OBD standard and distance with MIL on. */
    static void car() {
        StartApp.vehicle.setPid(0x0D, 57);
        StartApp.vehicle.setPid(0x0C, 2500);
        StartApp.vehicle.setPid(0x2F, 40);
        StartApp.vehicle.setPid(0x05, 90);
        // Load and voltage take fractional values, which the tiles show truncated: 33.3 as 33 and
        // 12.7 as 12.
        StartApp.vehicle.setPid(0x04, 33.3);
        StartApp.vehicle.setPid(0x42, 12.7);
        StartApp.vehicle.setPid(0x0F, 25);
    }

    /** The app launched with a bought OBD page (test only) and a saved adapter, Start pressed. */
    static MainActivity startObdPage() throws Exception {
        MainActivity main = StartApp.launch().get();
        // The car's values are set before Start, so the very first poll already reads them.
        car();
        main.setObdPurchased(true);
        // commit writes synchronously, so the Start click right after finds the adapter address
        // already saved.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("bluetooth_list_preference", StartApp.OBD_ADDRESS).commit();
        main.odbFragment.getView().findViewById(R.id.btnODBStart).performClick();
        StartApp.pump();
        return main;
    }

    /** Picks a protocol on ProtocolsActivity, as from the drawer. */
    static void pickProtocol(String name) {
        ProtocolsActivity protocols = Robolectric.buildActivity(ProtocolsActivity.class).setup().get();
        android.widget.ListView list = protocols.findViewById(R.id.lvProtocols);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row whose text equals name is clicked; if none matches, the activity never
            // finishes and the assertion below fails.
            if (name.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
        }
        assertTrue(protocols.isFinishing());
        // The pick is stored under obd_protocol_preference in the application's default
        // preferences.
        assertEquals(name, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("obd_protocol_preference", null));
    }

    /**
     * Checks the condition before each step, so a condition that is already true returns without
     * running the app. Otherwise it runs the app 100 ms at a time and fails with "timed out
     * waiting for" plus the label once 15 s of wall-clock time have passed.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            StartApp.runFor(100);
        }
    }

    /** All the texts under a view, one per line. */
    static String texts(View view) {
        // Walks the tree depth first: a TextView adds its text and a newline, a ViewGroup then
        // adds its children's texts in order, and any other view adds nothing.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static TextView tileText(View page, int tile, int line) {
        // Tiles 0 to 8 map row by row onto the three rows: tile 5 is row 5/3 = 1 (llODBParams2)
        // and column 5%3 = 2. Within a tile, child 0 is the name and child 1 the value.
        int row = new int[]{R.id.llODBParams1, R.id.llODBParams2, R.id.llODBParams3}[tile / 3];
        return (TextView) ((ViewGroup) ((ViewGroup) page.findViewById(row)).getChildAt(tile % 3)).getChildAt(line);
    }

    private static String tiles(View page) {
        StringBuilder out = new StringBuilder();
        // Every value is followed by '|', so an empty tile still keeps its place; the polling
        // test's expected string ends in "||" because tile 8, the trouble codes, is empty.
        for (int i = 0; i < 9; i++) out.append(tile(page, i)).append('|');
        return out.toString();
    }

    static String tile(View page, int tile) {
        return tileText(page, tile, 1).getText().toString();
    }

    private static String tileName(View page, int tile) {
        return tileText(page, tile, 0).getText().toString();
    }
}
