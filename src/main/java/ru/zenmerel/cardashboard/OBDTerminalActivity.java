/*
 * A raw OBD terminal. The typed text is sent to ObdGatewayService with the ACTION_ADD_RAW_CMD
 * action, and each reply from the status receiver is appended to a scrolling log. While the screen
 * is in the foreground, it sends the service ACTION_STOP_LOAD in onResume and ACTION_START_LOAD in
 * onPause. It also listens to the service's status broadcasts only between those two calls.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.receivers.ODBServiceStatusReceiver;

public class OBDTerminalActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    private static final String TAG = "OBDTerminalActivity";
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    EditText edCommand;
    Button btnSend;
    TextView tvLog;

    boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obdterminal);
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);
        edCommand = findViewById(R.id.edCmd);
        btnSend = findViewById(R.id.btnSend);
        tvLog = findViewById(R.id.tvLog);
        tvLog.setText("");
        // Lets the TextView scroll on its own as lines are appended, without a ScrollView around
        // it.
        tvLog.setMovementMethod(new ScrollingMovementMethod());

        // The field's own value (false on first creation) is used as the default when the extra is
        // missing.
        isPurchased = getIntent().getBooleanExtra("isPurchased",isPurchased);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPurchased) Utils.showDiagHelp(OBDTerminalActivity.this);
                else {
                // Empty input is ignored; nothing is sent or logged.
                if (!edCommand.getText().toString().isEmpty()) {
                    Intent intent = new Intent(OBDTerminalActivity.this, ObdGatewayService.class);
                    intent.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD");
                    // The command text is passed under the "cmd" extra; the service is started
                    // with an explicit intent and the action tells it what to do.
                    intent.putExtra("cmd",edCommand.getText().toString());
                    startService(intent);
                    // The command is echoed with a "> " prefix, so the log reads as a prompt
                    // followed by replies.
                    tvLog.append("> " + edCommand.getText() + "\n");
                }}
            }
        });

    }


    @Override
    public void onStatusReceived(String status) {
        Log.v(TAG, status);
    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        Log.v(TAG, "cmdId" + cmdId);
        Log.v(TAG, "cmdResult" + cmdResult);
        Log.v(TAG, "formattedResult" + formattedResult);
        // Only the formatted reply goes into the log; the ID and raw value are written to logcat.
        tvLog.append(formattedResult + "\n");

    }


    @Override
    public void onNotSupported(String cmdId) {
        tvLog.append("NOT SUPPORTED\n");
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this,ObdGatewayService.class);
        // Sent before registering, so the service's own periodic load is asked to stop while the
        // user types commands by hand.
        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_STOP_LOAD");
        startService(intent);
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);
    }


    @Override
    public void onPause() {
        super.onPause();
        Intent intent = new Intent(this,ObdGatewayService.class);
        // Undoes the stop from onResume so normal polling runs again once the terminal is left.
        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_START_LOAD");
        startService(intent);
        unregisterReceiver(mOdbServiceStatusReceiver);
    }
}
