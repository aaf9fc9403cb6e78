/*
 * Shows identification values from the connected vehicle: the OBD protocol from preferences, and
 * five command results routed by command id to their TextViews. refresh queues the commands
 * through Utils.addCommand, and ODBServiceStatusReceiver hands the results back to onResult. The
 * commands are queued in onCreate, before onResume registers the receiver, and results are
 * received only while it is registered, between onResume and onPause. Statuses and unsupported
 * commands are only logged.
 */
package ru.zenmerel.cardashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.pires.obd.commands.control.CalibrationIdCommand;
import com.github.pires.obd.commands.control.CalibrationVerificationCommand;
import com.github.pires.obd.commands.control.DesignOBDCommand;
import com.github.pires.obd.commands.control.EcuNameCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.receivers.ODBServiceStatusReceiver;

/**
 * Идентификация
 * <p>
 * Requests identification data once in onCreate and shows each result in its own field.
 */
public class IdentificationActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    private static final String TAG = "IdentificationActivity";

    ODBServiceStatusReceiver odbServiceStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identification);

        // Экшн бар
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        odbServiceStatusReceiver = new ODBServiceStatusReceiver(this);

        refresh();
    }

    // Экшн бар
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Протокол
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every resume, so a protocol changed in settings shows on return; AUTO is shown
        // when none is stored.
        String protocol = prefs.getString("obd_protocol_preference", "AUTO");
        TextView tvProtocol = findViewById(R.id.tvProtocol);
        tvProtocol.setText(protocol);

        registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(odbServiceStatusReceiver);
    }

    // Запрос данных идентификации
    private void refresh() {
        // Four commands are queued by class name and the VIN by the enum's string, which onResult
        // compares against that same string.
        Utils.addCommand(this, CalibrationIdCommand.class.getName());
        Utils.addCommand(this, DesignOBDCommand.class.getName());
        Utils.addCommand(this, EcuNameCommand.class.getName());
        Utils.addCommand(this, CalibrationVerificationCommand.class.getName());
        Utils.addCommand(this, AvailableCommandNames.VIN.toString());
    }

    @Override
    public void onStatusReceived(String status) {
        Log.v(TAG, "onStatusReceived :" + status);
    }

    @Override
    public void onNotSupported(String cmdId) {
        Log.v(TAG, "onNotSupported: " + cmdId);
    }

    @Override
    public void onResult(final String cmdId, String cmdResult, String formatted, String cmdResultUnits) {
        Log.v(TAG, "onResult: " + cmdId + " " + cmdResult);

        // Отображение результатов
        if (cmdId.equals("CalibrationIdCommand")) {
            TextView tvCalibId = findViewById(R.id.tvCalibId);
            tvCalibId.setText(formatted);

        } else if (cmdId.equals(AvailableCommandNames.VIN.toString())) {
            TextView tvVin = findViewById(R.id.tvVin);
            tvVin.setText(formatted);

        } else if (cmdId.equals("CalibrationVerificationCommand")) {
            TextView tvCalibVer = findViewById(R.id.tvCalibVer);
            tvCalibVer.setText(formatted);

        } else if (cmdId.equals("DesignOBDCommand")) {
            TextView tvDesign = findViewById(R.id.tvDesign);
            tvDesign.setText(formatted);

        } else if (cmdId.equals("EcuNameCommand")) {
            TextView tvEcuName = findViewById(R.id.tvEcuName);
            tvEcuName.setText(formatted);
        }
    }
}
