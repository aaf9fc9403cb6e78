/*
 * Shows the engine's diagnostic state: MIL status, trouble-code count, stored and permanent codes
 * with descriptions, and distance driven with the MIL on. Work is requested from ObdGatewayService
 * with ACTION_ADD_COMMAND or ACTION_ADD_RAW_CMD intents. Answers come back through
 * ODBServiceStatusReceiver, registered between onStart and onStop, which calls onResult,
 * onStatusReceived or onNotSupported. Each onStart runs refresh, which queues the reading commands
 * only when the launch intent said a connection exists. Clearing codes sends a raw command behind
 * a progress dialog that any later callback dismisses.
 */
package ru.zenmerel.cardashboard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import ru.zenmerel.cardashboard.data.DTCDatabase;
import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.receivers.ODBServiceStatusReceiver;

public class DiagStatusActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {

    private static final String TAG = "DiagStatusActivity";
    ImageView imgMil;
    TextView tvMilStatus;
    TextView tvDTCCount;
    TextView tvLastDTCCount;

    TextView tvMilesOn;
    /**
     * Taken once from the launch intent and not updated while the screen is open.
     */
    boolean isServiceRunning;
    /**
     * Created only by resetCodes; each callback dismisses it when it exists.
     */
    ProgressDialog progressDialog;
    String troubleCodesCmdId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag_status);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imgMil =findViewById(R.id.imgMil);

        tvMilStatus = findViewById(R.id.tvMilStatus);
        tvDTCCount = findViewById(R.id.tvDTCCount);
        tvLastDTCCount = findViewById(R.id.tvLastDTCCount);
        tvMilesOn = findViewById(R.id.tvMilesOn);

        // Created once here and registered only while the activity is started.
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);

        troubleCodesCmdId =  Utils.LookUpCommand(TroubleCodesCommand.class.getName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        isServiceRunning = getIntent().getBooleanExtra("isServiceRunning",false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.diag_status_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item takes the superclass result.
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.item_read_dtc:
                refresh();
                break;
            case R.id.item_reset_codes:
                resetCodes();
            default:
                ret = super.onOptionsItemSelected(item);
        }


        return ret;
    }

    /**
     * Requires both the purchase extra and a live connection; otherwise it shows help or a toast
     * and sends nothing to the service.
     */
    private void resetCodes() {
        boolean isPurchased = getIntent().getBooleanExtra("isPurchased",false);
        if (!isPurchased){
            Utils.showDiagHelp(this);
        } else if (!isServiceRunning) {
            Toast.makeText(this,"You are not connected to OBD2 device",Toast.LENGTH_LONG).show();
        }else {
            progressDialog = new ProgressDialog(DiagStatusActivity.this);
            progressDialog.show();
            // Cancelable so the user can close the dialog if no answer comes back.
            progressDialog.setCancelable(true);
            Intent intent = new Intent(DiagStatusActivity.this, ObdGatewayService.class);
            intent.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD");
            // Mode 04: clear diagnostic trouble codes
            intent.putExtra("cmd","04");
            startService(intent);
        }
    }

    /**
     * Each command ID is resolved through Utils.LookUpCommand from the library's command name and
     * queued separately; answers arrive later through onResult, which picks the view to update by
     * cmdId.
     */
    private void refresh() {
        if (!isServiceRunning) {
            Toast.makeText(this, "You are not connected to OBD2 device", Toast.LENGTH_LONG).show();
        } else {
            addCommand(Utils.LookUpCommand(AvailableCommandNames.TROUBLE_CODES.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.DTC_NUMBER.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.PENDING_TROUBLE_CODES.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.PERMANENT_TROUBLE_CODES.getValue()));

            addCommand(Utils.LookUpCommand(AvailableCommandNames.VIN.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.FUEL_CONSUMPTION_RATE.getValue()));

            addCommand(Utils.LookUpCommand(AvailableCommandNames.PIDS_01_20.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.PIDS_01_20.getValue()));
        }

    }

    /**
     * One service intent per command, so every command is delivered and queued on its own.
     */
    private void addCommand(String cmdId) {
        Intent intent = new Intent(this, ObdGatewayService.class);
        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND");
        intent.putExtra("cmdId", cmdId);
        startService(intent);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered before refresh so answers to the commands it queues can be received.
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);

        refresh();
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop to pair with onStart; answers arriving while the
        // activity is stopped are not received here.
        unregisterReceiver(mOdbServiceStatusReceiver);
        super.onStop();
    }

    ODBServiceStatusReceiver mOdbServiceStatusReceiver;

    @Override
    public void onStatusReceived(String status) {
        // Any status broadcast closes the reset-codes dialog.
        if (progressDialog != null) progressDialog.dismiss();

    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        if (progressDialog != null) progressDialog.dismiss();

        // cmdResult is parsed as the plain code count; a non-numeric value is printed and the
        // count stays 0, so "3" shows "3 Trouble code(s)" while "N/A" shows "0 Trouble code(s)".
        if (cmdId.equals("DTC_NUMBER")) {
            Log.v(TAG, "DTC_NUMBER " + cmdResult);
            // The MIL state is taken from the start of formattedResult, not from cmdResult.
            final boolean isMilOn = formattedResult.startsWith("MIL is ON");
            int dtcs = 0;
            try {
                dtcs = Integer.parseInt(cmdResult);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            tvMilStatus.setText(isMilOn ?"MIL is ON": "MIL is OFF");
            imgMil.setImageResource(isMilOn?R.drawable.ic_mil_on: R.drawable.ic_mil_off);
            tvDTCCount.setText(String.format("%d Trouble code(s)",dtcs));
            // Each count answer resets the last-codes line to its fixed text.
            tvLastDTCCount.setText(R.string.no_last_trouble_codes);
        } else if (cmdId.equals("TROUBLE_CODES")) {
            // One code per line. An empty result such as "" still splits into one empty element
            // and therefore shows "NO DTC". Each answer replaces the lines of the one before.
            String[] codes = formattedResult.split("\n");
            Log.v(TAG, "TROUBLE_CODES: " + formattedResult);
            final TextView tvPendingDTC = findViewById(R.id.tvPendingDTC);
            tvPendingDTC.setText("");
            for (String code : codes) {
                if (!code.isEmpty()) {
                    String description = DTCDatabase.getInstance(this).getDtcDescription(code);
                    Spannable c = new SpannableString(code);
                    c.setSpan(new ForegroundColorSpan(Color.RED), 0, code.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tvPendingDTC.append(c);
                    tvPendingDTC.append(": ");
                    tvPendingDTC.append(description);
                    tvPendingDTC.append("\n");
                } else {
                    tvPendingDTC.append("NO DTC\n");
                }
            }
            // The fallback applies only when this answer appended nothing at all.
            if (tvPendingDTC.getText().toString().isEmpty()) tvPendingDTC.setText("NO PENDING DTCs");
        } else if (cmdId.equals("PERMANENT_TROUBLE_CODES")) {

            // Unlike the stored codes, empty lines here add nothing, so an empty answer leaves
            // result empty and the fallback text is shown.
            String[] codes = formattedResult.split("\n");
            final StringBuilder result = new StringBuilder();
            for (String code : codes) {
                String description = DTCDatabase.getInstance(this).getDtcDescription(code);
                if (!code.isEmpty()) result.append(code).append(": ").append(description).append("\n");
            }
            TextView tvPermanentDTC = findViewById(R.id.tvPermanentDTC);
            // One code and its description a line; an empty answer shows the fallback.
            tvPermanentDTC.setText(result.length()==0? "NO PERMANENT DTCs":result);
        } else if(cmdId.equals("DISTANCE_TRAVELED_MIL_ON")){
            // Shown exactly as formatted by the command, units included.
            tvMilesOn.setText(formattedResult);
        } else if(cmdId.startsWith("Custom command")){
            // Any result whose ID starts with "Custom command" is taken as confirmation that the
            // codes were cleared.
            Toast.makeText(DiagStatusActivity.this, "Codes cleared", Toast.LENGTH_LONG).show();
            if (progressDialog != null) progressDialog.dismiss();
        }

    }

    private String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    @Override
    public void onNotSupported(String cmdId) {
        // An unsupported command also closes the progress dialog, so a pending reset doesn't leave
        // it on screen.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
