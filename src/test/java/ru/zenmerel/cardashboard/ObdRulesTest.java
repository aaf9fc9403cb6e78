/*
 * Checks the rules the OBD code rests on, without the main screen: how Utils maps command ids,
 * command objects and labels onto one another, how SQLHelper stores the nine tile commands and
 * rebuilds them when rows or the whole table are missing, and the failure paths of
 * ObdGatewayService. Each test starts from a fresh process and a prepared host. Service outcomes
 * are read back from the broadcast intents the application has sent, either as a list of actions
 * or as the cmdId extras under one action.
 */
package ru.zenmerel.cardashboard;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.CalibrationIdCommand;
import com.github.pires.obd.commands.control.CalibrationVerificationCommand;
import com.github.pires.obd.commands.control.DesignOBDCommand;
import com.github.pires.obd.commands.control.EcuNameCommand;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_01_20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.fragments.ODBFragment;
import ru.zenmerel.cardashboard.io.ObdGatewayService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenmerel.cardashboard.ObdPageTest.waitFor;

/** The rules the OBD jobs rest on: command ids, the saved tiles and the gateway service's error paths. */
@RunWith(RobolectricTestRunner.class)
public class ObdRulesTest {
    private Application app;

    @Before
    public void host() throws Exception {
        StartApp.freshProcess();
        StartApp.prepareHost();
        app = RuntimeEnvironment.getApplication();
    }

    /** A result comes back under the id its command was asked by, or the tile, table or screen never sees it. */
    @Test
    public void commandIdsGiveTheirCommandsAndResultsComeBackUnderThem() {
        String[] ids = {"ENGINE_LOAD", "ENGINE_COOLANT_TEMP", "ENGINE_RPM", "SPEED", "CONTROL_MODULE_VOLTAGE",
                "DISTANCE_TRAVELED_MIL_ON", "AMBIENT_AIR_TEMP", "THROTTLE_POS", "TROUBLE_CODES", "FUEL_LEVEL",
                "DTC_NUMBER", "PENDING_TROUBLE_CODES", "PERMANENT_TROUBLE_CODES", "VIN", "AIR_INTAKE_TEMP", "ENGINE_OIL_TEMP"};
        // Round trip: each id gives a command whose name LookUpCommand maps back to that same id.
        for (String id : ids) assertEquals(id, Utils.LookUpCommand(Utils.getCommandOnId(id).getName()));

        // These commands are looked up by their fully qualified class name instead of a short id.
        Class<?>[] byClass = {CalibrationIdCommand.class, CalibrationVerificationCommand.class, DesignOBDCommand.class,
                EcuNameCommand.class, AvailablePidsCommand_01_20.class};
        for (Class<?> type : byClass) assertEquals(type, Utils.getCommandOnId(type.getName()).getClass());
        // In the other direction, some names map to the simple class name and the available-PIDs
        // command maps to PIDS_01_20.
        assertEquals("CalibrationVerificationCommand", Utils.LookUpCommand(new CalibrationVerificationCommand().getName()));
        assertEquals("PIDS_01_20", Utils.LookUpCommand(new AvailablePidsCommand_01_20().getName()));

        // An unknown id falls back to a SpeedCommand rather than null, and an unknown name comes
        // back unchanged.
        assertTrue(Utils.getCommandOnId("no such command") instanceof SpeedCommand);
        assertEquals("Custom command 04", Utils.LookUpCommand("Custom command 04"));
        assertEquals("Vehicle Speed", Utils.getCommandLabelOnId("SPEED"));
    }

    @Test
    public void obdButtonsFallBackToNineCommands() {
        SQLHelper db = SQLHelper.getInstance(app);
        List<String> seeded = Arrays.asList("ENGINE_LOAD", "ENGINE_COOLANT_TEMP", "ENGINE_RPM", "SPEED",
                "CONTROL_MODULE_VOLTAGE", "DISTANCE_TRAVELED_MIL_ON", "AMBIENT_AIR_TEMP", "THROTTLE_POS", "TROUBLE_CODES");
        // A fresh database is seeded with these nine commands in tile order, slot 0 first.
        assertEquals(seeded, db.loadOdbButtons());
        db.updateOdbButton(4, "MAF");
        db.updateOdbButton(9, "VIN"); // no slot 9: nothing is added
        assertEquals("MAF", db.loadOdbButtons().get(4));
        assertEquals(9, db.loadOdbButtons().size());

        // Deleting the rows with id above 6 leaves slots 0 to 6; the load pads slots 7 and 8 with
        // ENGINE_COOLANT_TEMP so the list stays at nine.
        db.getWritableDatabase().delete("obd_buttons", "id > ?", new String[]{"6"});
        List<String> padded = db.loadOdbButtons();
        assertEquals(9, padded.size());
        assertEquals(Arrays.asList("ENGINE_COOLANT_TEMP", "ENGINE_COOLANT_TEMP"), padded.subList(7, 9));

        // Even with the table dropped, loading gives back the seeded defaults instead of failing.
        db.getWritableDatabase().execSQL("drop table obd_buttons");
        assertEquals(seeded, db.loadOdbButtons());
    }

    @Test
    public void serviceStartFailsWithoutAdapterOrConnection() throws Exception {
        ObdGatewayService service = (ObdGatewayService) StartApp.service(ObdGatewayService.class.getName());
        // Old broadcasts are cleared so statuses() sees only what this start sends.
        shadowOf(app).clearBroadcastIntents();
        // With no adapter address saved, start throws IOException and broadcasts an error and then
        // a stop, in that order.
        startFails(service);
        assertEquals(Arrays.asList(ObdGatewayService.SERVICE_ERROR, ObdGatewayService.SERVICE_STOPPED), statuses());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_list_preference", StartApp.OBD_ADDRESS).commit();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StartApp.OBD_ADDRESS)
                .createRfcommSocketToServiceRecord(StartApp.SERIAL_UUID);
        socket.close(); // the adapter is out of reach: the socket cannot connect
        shadowOf(app).clearBroadcastIntents();
        startFails(service);
        assertFalse(service.isRunning());
        // Only the first and the last status are pinned, and the statuses in between are left
        // open; a started status must not appear at all.
        List<String> statuses = statuses();
        assertEquals(ObdGatewayService.SERVICE_ERROR, statuses.get(0));
        assertEquals(ObdGatewayService.SERVICE_STOPPED, statuses.get(statuses.size() - 1));
        assertFalse(statuses.contains(ObdGatewayService.SERVICE_STARTED));
    }

    @Test
    public void unansweredCommandIsReportedNotSupportedAndABrokenPipeStopsTheService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_list_preference", StartApp.OBD_ADDRESS).commit();
        ObdPageTest.car();
        // ACTION_RESTART makes the service connect to the saved adapter and begin polling.
        app.startService(new Intent(app, ObdGatewayService.class).setAction(ObdGatewayService.ACTION_RESTART));
        StartApp.pump();
        ObdGatewayService service = (ObdGatewayService) StartApp.service(ObdGatewayService.class.getName());
        // The car sets no ambient air value, so that job is broadcast as not supported while RPM
        // arrives as a result.
        waitFor("ambient air reported", () -> ids(ObdGatewayService.SERVICE_JOB_NOT_SUPPORTED).contains("AMBIENT_AIR_TEMP")
                && ids(ObdGatewayService.SERVICE_JOB_RESULT).contains("ENGINE_RPM"));
        assertFalse(ids(ObdGatewayService.SERVICE_JOB_RESULT).contains("AMBIENT_AIR_TEMP"));

        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StartApp.OBD_ADDRESS)
                .createRfcommSocketToServiceRecord(StartApp.SERIAL_UUID);
        shadowOf(app).clearBroadcastIntents();
        // From here on, every write to this adapter's socket throws, which breaks the link in the
        // middle of polling.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                throw new IOException("Broken pipe");
            }
        });
        // The link drops while polling: the service stops instead of polling a dead socket.
        waitFor("stopped", () -> statuses().contains(ObdGatewayService.SERVICE_STOPPED));
        assertFalse(service.isRunning());
    }

    /** A stop can reach the OBD page before its view exists. */
    @Test
    public void stopBeforeTheOdbPageHasItsView() {
        // Passes as long as setOdbRunning(false) returns without throwing on an instance whose
        // view was never created.
        ODBFragment.getInstance().setOdbRunning(false);
    }

    private static void startFails(ObdGatewayService service) {
        // The expected IOException is swallowed; if start returns normally, the test fails.
        try {
            service.start();
            fail("started");
        } catch (IOException expected) {
            // the caller only learns it failed
        }
    }

    private List<String> statuses() {
        // Copies the broadcast list before streaming it and returns the actions in the order they
        // were sent.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private List<String> ids(String action) {
        // Returns the cmdId extra of each broadcast that has the given action, in the order they
        // were sent.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction()))
                .map(i -> i.getStringExtra("cmdId")).collect(Collectors.toList());
    }
}
