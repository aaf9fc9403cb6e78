/*
 * Robolectric tests for the diagnostics screens reached from the OBD page. Each test launches
 * MainActivity, sets up the car through ObdPageTest.car and StartApp.vehicle, and opens
 * DiagnosticActivity; where needed it then connects through the bonded-device dialog. Sub-screens
 * are built from the intents the previous screen started, with isPurchased forced to true where
 * paid features are tested. Asynchronous results are awaited with waitFor, settle or
 * StartApp.runFor.
 */
package ru.zenmerel.cardashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenmerel.cardashboard.ObdPageTest.texts;
import static ru.zenmerel.cardashboard.ObdPageTest.waitFor;

/** DiagnosticActivity and the screens behind it, over the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Both are rebuilt for each test by openDiagnostics; main also holds the OBD page whose tiles
     * the terminal test reads.
     */
    private MainActivity main;
    private DiagnosticActivity diag;

    @Before
    public void openDiagnostics() throws Exception {
        main = StartApp.launch().get();
        ObdPageTest.car();
        main.odbFragment.getView().findViewById(R.id.rlDiagnostic).performClick();
        // The diagnostics screen is built from the intent that the tile click on the OBD page
        // started, so it gets whatever extras MainActivity passed.
        diag = Robolectric.buildActivity(DiagnosticActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        StartApp.pump();
    }

    /** Connect: the bonded device picked, then the service connects to the adapter stand-in. */
    private Dialog connect() throws Exception {
        diag.findViewById(R.id.btnConnect).performClick();
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first bonded device is listed as its name, a newline and its address.
        assertEquals("OBDII\n" + StartApp.OBD_ADDRESS, devices.getListView().getAdapter().getItem(0).toString());
        shadowOf(devices.getListView()).performItemClick(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog must appear as soon as the device is picked. connect returns it so a
        // caller can check that it closes once connected.
        assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
        // Connecting finishes in the background, so the test polls diag.isServiceRunning instead
        // of asserting at once.
        waitFor("connected", () -> diag.isServiceRunning);
        return progress;
    }

    /** The screen the diagnostics menu starts, built with isPurchased=true as a paid menu would pass it. */
    private <T extends Activity> ActivityController<T> paid(Class<T> screen, Intent started) {
        // Checks that the menu started the expected screen before rebuilding it, so a wrong intent
        // fails here rather than later.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The started intent is copied with isPurchased forced to true, which unlocks the entries
        // that otherwise open DiagHelpActivity.
        return Robolectric.buildActivity(screen, new Intent(started).putExtra("isPurchased", true)).setup();
    }

    /** Runs the app until the text has stayed the same for half a second. */
    private static void settle(TextView view) throws Exception {
        // Gives up after 15 seconds. Each round samples the text, runs the app in 20 ms steps for
        // 500 ms, and repeats if the text changed. For example, a change 300 ms into a round
        // forces another round, and the loop ends after the first quiet 500 ms.
        long end = System.currentTimeMillis() + 15000;
        String before;
        do {
            assertTrue("still changing", System.currentTimeMillis() < end);
            before = view.getText().toString();
            for (long quiet = System.currentTimeMillis() + 500; System.currentTimeMillis() < quiet; ) StartApp.runFor(20);
        } while (!before.equals(view.getText().toString()));
    }

    private static String ecuList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string unless the latest dialog is a showing AlertDialog, so waitFor
        // can poll it before the ECU list appears.
        return dialog instanceof AlertDialog && dialog.isShowing() ? texts(((AlertDialog) dialog).getListView()) : "";
    }

    @Test
    public void connectListsTheEcusAndTheEcuButtonOpensEbu() throws Exception {
        Dialog progress = connect();
        waitFor("ECU list after connecting", () -> ecuList().startsWith("ECU "));
        // Once the ECU list is shown, the progress dialog must be closed and the success toast
        // shown.
        assertFalse(progress.isShowing());
        assertEquals("Connection established", ShadowToast.getTextOfLatestToast());
        assertEquals("ECU transmission: 0x981A0001\n", ecuList()); // PIDS_01_20 of a car with PIDs 04 05 0C 0D 0F 2F 42
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Picking an ECU from the list shown after connecting opens no screen; only the list
        // reached through the ECU button does.
        assertNull(shadowOf(diag).getNextStartedActivity());

        ShadowDialog.getLatestDialog().dismiss();
        diag.findViewById(R.id.btnEbu).performClick();
        StartApp.pump();
        waitFor("ECU list from the ECU button", () -> ecuList().startsWith("ECU "));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent ebu = shadowOf(diag).getNextStartedActivity();
        assertEquals(EbuActivity.class.getName(), ebu.getComponent().getClassName());
        // Without a purchase the EBU screen is started with isPurchased false, and the default of
        // true makes a missing extra fail the check.
        assertFalse(ebu.getBooleanExtra("isPurchased", true));
    }

    @Test
    public void lockedEntriesShowHelpO2ItsNoticeAndHelpTheInstructions() throws Exception {
        diag.findViewById(R.id.btnHelp).performClick();
        assertEquals(DiagInstructionsActivity.class.getName(), shadowOf(diag).getNextStartedActivity().getComponent().getClassName());

        diag.findViewById(R.id.btnDiagnostic).performClick();
        // Clearing the started services here lets the final check see only services started while
        // the locked entries are tapped.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Intent select = shadowOf(diag).getNextStartedActivity();
        diag.findViewById(R.id.btnMeasures).performClick();
        Intent measures = shadowOf(diag).getNextStartedActivity();
        diag.findViewById(R.id.btnEbu).performClick();
        Intent ebu = shadowOf(diag).getNextStartedActivity();
        // entries[i] holds the locked entries of screens[i]: DTC and O2 on the select screen,
        // tables and performance on measures, info and terminal on EBU.
        int[][] entries = {{R.id.tvDtc, R.id.tvO2}, {R.id.tvTables, R.id.tvPerfomance}, {R.id.tvInfo, R.id.tvTerminal}};
        Intent[] screens = {select, measures, ebu};
        for (int i = 0; i < screens.length; i++) {
            assertFalse(screens[i].getBooleanExtra("isPurchased", true));
            // Each screen class is looked up from the component name in its intent, so one loop
            // covers all three screens.
            Activity screen = Robolectric.buildActivity(Class.forName(screens[i].getComponent().getClassName()).asSubclass(Activity.class), screens[i]).setup().get();
            for (int entry : entries[i]) {
                screen.findViewById(entry).performClick();
                assertEquals(DiagHelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            }
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); // no terminal: polling not stopped

        DiagSelectActivity paidSelect = (DiagSelectActivity) paid(DiagSelectActivity.class, select).get();
        // With isPurchased true, the O2 entry no longer opens help and shows a notice dialog
        // instead.
        paidSelect.findViewById(R.id.tvO2).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This mode is not supported by the calculator", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void troubleCodeStatusAndReset() throws Exception {
        // Three stored codes and one permanent code are set, and P1234 has no description, so it
        // is expected as UNKNOWN DTC.
        StartApp.vehicle.setStoredCodes("P0133", "P0420", "P1234");
        StartApp.vehicle.setPermanentCodes("P0420");
        // PID 0x21 set to 150 is expected in tvMilesOn as 150km.
        StartApp.vehicle.setPid(0x21, 150);
        connect();
        diag.findViewById(R.id.btnDiagnostic).performClick();
        DiagSelectActivity select = (DiagSelectActivity) paid(DiagSelectActivity.class, shadowOf(diag).getNextStartedActivity()).get();
        select.findViewById(R.id.tvDtc).performClick();
        Intent started = shadowOf(select).getNextStartedActivity();
        // DiagSelectActivity passes on that the service is running, so the status screen reads
        // from the car instead of acting offline.
        assertTrue(started.getBooleanExtra("isServiceRunning", false));
        DiagStatusActivity status = Robolectric.buildActivity(DiagStatusActivity.class, started).setup().get();

        // The three fields fill in asynchronously, so the wait checks all of them before the exact
        // assertions.
        waitFor("status", () -> texts(status.findViewById(R.id.tvPermanentDTC)).length() > 0
                && texts(status.findViewById(R.id.tvMilesOn)).equals("150km\n")
                && texts(status.findViewById(R.id.tvDTCCount)).length() > 0);
        assertEquals("MIL is ON\n3 Trouble code(s)\n", texts(status.findViewById(R.id.tvMilStatus)) + texts(status.findViewById(R.id.tvDTCCount)));
        assertTrue(texts(status.findViewById(R.id.tvPendingDTC)).startsWith("P0133: O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\n"
                + "P0420: Catalyst System Efficiency Below Threshold (Bank 1)\nP1234: UNKNOWN DTC\n"));
        assertEquals("P0420: Catalyst System Efficiency Below Threshold (Bank 1)\n\n", texts(status.findViewById(R.id.tvPermanentDTC)));

        // The next poll's answer replaces the list: each code is listed once.
        StartApp.vehicle.setStoredCodes("P0133", "P0420");
        // With P1234 dropped the count must fall to 2, where appending to the old list would have
        // given 3 + 2 = 5.
        status.onOptionsItemSelected(new RoboMenuItem(R.id.item_read_dtc));
        waitFor("second poll", () -> texts(status.findViewById(R.id.tvDTCCount)).equals("2 Trouble code(s)\n"));
        assertEquals("P0133: O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\n"
                + "P0420: Catalyst System Efficiency Below Threshold (Bank 1)\n\n", texts(status.findViewById(R.id.tvPendingDTC)));

        // The reset clears the codes in the car, so the read that follows must report 0 codes and
        // NO DTC.
        status.onOptionsItemSelected(new RoboMenuItem(R.id.item_reset_codes));
        waitFor("codes cleared", () -> "Codes cleared".equals(ShadowToast.getTextOfLatestToast()));
        status.onOptionsItemSelected(new RoboMenuItem(R.id.item_read_dtc));
        waitFor("no codes after the reset", () -> texts(status.findViewById(R.id.tvDTCCount)).equals("0 Trouble code(s)\n"));
        assertEquals("NO DTC\n\n", texts(status.findViewById(R.id.tvPendingDTC)));

        // A status screen built without isServiceRunning is not connected, so resetting codes only
        // shows a toast.
        Activity offline = Robolectric.buildActivity(DiagStatusActivity.class, new Intent().putExtra("isPurchased", true)).setup().get();
        offline.onOptionsItemSelected(new RoboMenuItem(R.id.item_reset_codes));
        assertEquals("You are not connected to OBD2 device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tablesShowEachValueWithItsUnitOrNotSupported() throws Exception {
        connect();
        diag.findViewById(R.id.btnMeasures).performClick();
        MeasuresSelectActivity measures = (MeasuresSelectActivity) paid(MeasuresSelectActivity.class, shadowOf(diag).getNextStartedActivity()).get();
        measures.findViewById(R.id.tvTables).performClick();
        OBDTableActivity table = Robolectric.buildActivity(OBDTableActivity.class, shadowOf(measures).getNextStartedActivity()).setup().get();
        View rows = table.findViewById(R.id.rvCommands);
        // Waits until the RPM row has its value, then checks the whole table once. An unsupported
        // PID shows NOT SUPPORTED with -- as unit, and a supported one shows its value and unit.
        waitFor("table values", () -> texts(rows).contains("Engine RPM\n2500\nRPM\n"));
        String shown = texts(rows);
        assertTrue(shown, shown.contains("Ambient Air Temperature\nNOT SUPPORTED\n--\n"));
        assertTrue(shown, shown.contains("Engine Coolant Temperature\n90.0\nC\n"));
    }

    @Test
    public void performanceTimesFromSuccessiveSpeeds() throws Exception {
        // The speed starts at 0 so the run begins from standstill.
        StartApp.vehicle.setPid(0x0D, 0);
        connect();
        diag.findViewById(R.id.btnMeasures).performClick();
        MeasuresSelectActivity measures = (MeasuresSelectActivity) paid(MeasuresSelectActivity.class, shadowOf(diag).getNextStartedActivity()).get();
        measures.findViewById(R.id.tvPerfomance).performClick();
        PerfomanceActivity run = (PerfomanceActivity) paid(PerfomanceActivity.class, shadowOf(measures).getNextStartedActivity()).get();
        run.findViewById(R.id.btnStart).performClick();
        TextView current = run.findViewById(R.id.tvCurrentSpeed), to100 = run.findViewById(R.id.tv0100), to120 = run.findViewById(R.id.tv80120);

        // Each speed is awaited on the current-speed label before the next is set, so the screen
        // sees 40, 85 and 110 in order. Passing 100 completes 0–100, while 80–120 stays open until
        // 125.
        for (int speed : new int[]{40, 85, 110}) {
            StartApp.vehicle.setPid(0x0D, speed);
            waitFor("speed " + speed, () -> current.getText().toString().endsWith(" " + speed + "km/h"));
        }
        assertTrue(to100.getText().toString(), to100.getText().toString().matches("0–100 км/ч: \\d+ с"));
        assertEquals(Color.GREEN, to100.getCurrentTextColor());
        // 80–120 still shows -- because no speed of 120 or more has been read yet.
        assertEquals("80–120 км/ч: -- с", to120.getText().toString());
        StartApp.vehicle.setPid(0x0D, 125);
        // Reaching 125 passes 120, so the colour turning green marks the 80–120 time as measured.
        waitFor("80-120", () -> to120.getCurrentTextColor() == Color.GREEN);
        assertTrue(to120.getText().toString(), to120.getText().toString().matches("80–120 км/ч: \\d+ с"));
    }

    @Test
    public void identificationShowsTheIdsAndThePickedProtocol() throws Exception {
        // PID 0x1C set to 6 is expected to show as EOBD (Europe) in tvDesign.
        StartApp.vehicle.setPid(0x1C, 6);
        StartApp.vehicle.setVin("WVWZZZ1JZXW000001");
        StartApp.vehicle.setCalibrationId("CAL12345");
        StartApp.vehicle.setCvn("1A2B3C4D");
        StartApp.vehicle.setEcuName("ECM-EngineControl");
        // The picked protocol name is shown on the identification screen, so it is stored before
        // connecting.
        ObdPageTest.pickProtocol("ISO_15765_4_CAN");
        connect();
        diag.findViewById(R.id.btnEbu).performClick();
        waitFor("ECU list", () -> ecuList().startsWith("ECU "));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        EbuActivity ebu = (EbuActivity) paid(EbuActivity.class, shadowOf(diag).getNextStartedActivity()).get();
        ebu.findViewById(R.id.tvInfo).performClick();
        IdentificationActivity id = Robolectric.buildActivity(IdentificationActivity.class, shadowOf(ebu).getNextStartedActivity()).setup().get();

        // Each field shows -- until its answer arrives, so the wait ends once both the VIN and the
        // calibration version have changed.
        waitFor("identification", () -> !texts(id.findViewById(R.id.tvVin)).equals("--\n") && !texts(id.findViewById(R.id.tvCalibVer)).equals("--\n"));
        int[] fields = {R.id.tvCalibId, R.id.tvCalibVer, R.id.tvDesign, R.id.tvEcuName, R.id.tvVin, R.id.tvProtocol};
        StringBuilder shown = new StringBuilder();
        for (int field : fields) shown.append(texts(id.findViewById(field)));
        assertEquals("CAL12345\n1A2B3C4D\nEOBD (Europe)\nECM-EngineControl\nWVWZZZ1JZXW000001\nISO_15765_4_CAN\n", shown.toString());
    }

    @Test
    public void terminalSendsRawCommandsWhilePollingWaits() throws Exception {
        ObdPageTest.pickProtocol("ISO_15765_4_CAN");
        connect();
        View page = main.odbFragment.getView();
        // Waits for tile 3 on the OBD page to show polled data, which proves polling runs before
        // the terminal opens.
        waitFor("polling", () -> "57".equals(ObdPageTest.tile(page, 3)));
        // The EBU screen is built straight from a new intent, skipping the ECU list, since only
        // its terminal entry is needed.
        EbuActivity ebu = (EbuActivity) paid(EbuActivity.class, new Intent(diag, EbuActivity.class)).get();
        ebu.findViewById(R.id.tvTerminal).performClick();
        ActivityController<OBDTerminalActivity> terminal = Robolectric.buildActivity(OBDTerminalActivity.class, shadowOf(ebu).getNextStartedActivity()).setup();
        TextView log = terminal.get().findViewById(R.id.tvLog);
        settle(log); // the pass under way when polling paused ends
        // The speed is changed after the log settles, so tile 3 can show 70 only after a fresh
        // poll.
        StartApp.vehicle.setPid(0x0D, 70);

        String shown = log.getText().toString();
        terminal.get().findViewById(R.id.btnSend).performClick();
        StartApp.runFor(300);
        assertEquals(shown, log.getText().toString()); // an empty command is neither sent nor logged
        ((EditText) terminal.get().findViewById(R.id.edCmd)).setText("AT DPN");
        terminal.get().findViewById(R.id.btnSend).performClick();
        waitFor("answer", () -> log.getText().toString().endsWith("> AT DPN\n6\n")); // the protocol picked
        settle(log);
        assertTrue(log.getText().toString().endsWith("> AT DPN\n6\n")); // nothing polled after it
        // Tile 3 keeps its old value even though the speed changed, so no poll ran while the
        // terminal was open.
        assertEquals("57", ObdPageTest.tile(page, 3));

        // Pausing the terminal lets polling resume, which the new tile value confirms.
        terminal.pause();
        waitFor("polling resumed", () -> "70".equals(ObdPageTest.tile(page, 3)));
    }
}
