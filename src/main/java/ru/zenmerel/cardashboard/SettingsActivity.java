package ru.zenmerel.cardashboard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Settings: the Bluetooth OBD adapter is picked from the bonded devices and saved under
 * "bluetooth_list_preference" as its address. The result is always RESULT_OK, so the caller
 * reapplies its settings.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        ListPreference listBtDevices = (ListPreference) getPreferenceScreen().findPreference("bluetooth_list_preference");
        // Names and addresses are added in the same loop, so entry i matches value i.
        ArrayList<CharSequence> pairedDeviceStrings = new ArrayList<>();
        ArrayList<CharSequence> vals = new ArrayList<>();
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show();
        } else {
            for (BluetoothDevice device : ba.getBondedDevices()) {
                pairedDeviceStrings.add(device.getName() + "\n" + device.getAddress());
                vals.add(device.getAddress());
            }
        }
        listBtDevices.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
        listBtDevices.setEntryValues(vals.toArray(new CharSequence[0]));

        setResult(RESULT_OK);
    }
}
