/*
 * Times acceleration from 0 to 100 and from 80 to 120 using the SPEED values from the OBD gateway
 * service's status broadcasts. The start button, gated by the "isPurchased" extra, resets both
 * results and records the start time. After that, each onResult call updates the current speed
 * when the command is SPEED and checks the thresholds. When a threshold is first reached, the
 * elapsed whole seconds are shown in green.
 */
package ru.zenmerel.cardashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.receivers.ODBServiceStatusReceiver;

public class PerfomanceActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    public static final String TAG = "PerfomanceActivity";

    Button btnStart;
    TextView tvCurrentSpeed;
    TextView tv0100;
    TextView tv80120;

    /**
     * Last speed from a SPEED result; other commands reuse it for the threshold checks.
     */
    int speed;
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    boolean running;

    long startTime;

    /**
     * One-shot flags: each threshold is recorded only once per run until start() clears them.
     */
    boolean is100;
    boolean is120;
    boolean is80;

    /**
     * Time in milliseconds when speed first reached 80 after start; the 80 to 120 interval is
     * measured from it.
     */
    long time80;

    boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfomance);

        isPurchased = getIntent().getBooleanExtra("isPurchased",false);

        btnStart = findViewById(R.id.btnStart);
        tvCurrentSpeed = findViewById(R.id.tvCurrentSpeed);
        tv0100 = findViewById(R.id.tv0100);
        tv80120 = findViewById(R.id.tv80120);

        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPurchased) Utils.showDiagHelp(PerfomanceActivity.this );
                else
                start();
            }
        });
    }

    private void start() {
        running = true;
        tvCurrentSpeed.setTextColor(Color.RED);
        tv0100.setTextColor(Color.WHITE);
        tv80120.setTextColor(Color.WHITE);
        tv0100.setText(getString(R.string._0_100_sec));
        tv80120.setText(getString(R.string._80_120_sec));
        is100 = false;
        is120 = false;
        is80 = false;
        // Wall-clock milliseconds; both intervals are differences of System.currentTimeMillis
        // readings.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);

    }
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mOdbServiceStatusReceiver);

    }

    @Override
    public void onStatusReceived(String status) {

    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        if (cmdId.equals("SPEED")){
            tvCurrentSpeed.setText(getString(R.string.current_speed) + formattedResult);
            // cmdResult is parsed as a plain integer, while formattedResult is used only for
            // display.
            speed = Integer.parseInt(cmdResult);
        }

        if (running){
            if (!is100 && speed >= 100){
                long cur = System.currentTimeMillis();
                // Integer division drops the fraction: reaching 100 after 9600 ms shows 9 seconds.
                long diff = (cur - startTime) / 1000;
                tv0100.setText(String.format(getString(R.string._0_100),diff));
                tv0100.setTextColor(Color.GREEN);
                is100 = true;
                Log.v(TAG, "SPEED 100");
            }
            // This check runs after the 100 check within the same call, so it always sees the same
            // speed value.
            if (!is80 && speed>=80){
                is80 = true;
                time80 = System.currentTimeMillis();
                Log.v(TAG, "SPEED 80");
            }
            // Needs is80 first, so 120 is timed only from a recorded 80. For example, 80 at 5200
            // ms and 120 at 11900 ms gives (11900 - 5200) / 1000 = 6 seconds.
            if (is80 && !is120 && speed>=120){
                long cur = System.currentTimeMillis();
                long diff = (cur-time80) / 1000;
                tv80120.setText(String.format(getString(R.string._80_120),diff));
                tv80120.setTextColor(Color.GREEN);
                is120 = true;
                Log.v(TAG, "SPEED 120");
            }
        }
    }

    @Override
    public void onNotSupported(String cmdId) {

    }
}
