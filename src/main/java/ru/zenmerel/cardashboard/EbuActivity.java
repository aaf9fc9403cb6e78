/*
 * Shows the identification and terminal entries of an ECU menu, gated on the isPurchased extra,
 * which is false when the extra is absent. Without a purchase, both entries get a lock icon and a
 * tap shows Utils.showDiagHelp instead of navigating. With a purchase, identification opens
 * IdentificationActivity, and the terminal entry first sends ACTION_STOP_LOAD to ObdGatewayService
 * and then opens OBDTerminalActivity; each screen is passed the flag.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ru.zenmerel.cardashboard.io.ObdGatewayService;

public class EbuActivity extends AppCompatActivity {
    boolean isPurchased;
    TextView tvTerminal, tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebu);

        Intent intent = getIntent();
        isPurchased = intent.getBooleanExtra("isPurchased", false);

        tvInfo = findViewById(R.id.tvInfo);
        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInfo();
            }
        });

        tvTerminal = findViewById(R.id.tvTerminal);
        tvTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminal();
            }
        });

        if (!isPurchased) {
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock, null);
            tvInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            tvTerminal.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }
    }

    // Идентификация
    private void getInfo() {
        if (!isPurchased) {
            Utils.showDiagHelp(this);

        } else {
            // Переход к окну идентификации
            Intent identificationIntent = new Intent(this, IdentificationActivity.class);
            identificationIntent.putExtra("isPurchased", isPurchased);
            startActivity(identificationIntent);
        }
    }

    // Терминал
    private void terminal() {
        if (!isPurchased) {
            Utils.showDiagHelp(this);

        } else {
            // ACTION_STOP_LOAD reaches ObdGatewayService through startService and is sent before
            // the terminal screen is launched.
            Intent stopIntent = new Intent(this, ObdGatewayService.class);
            stopIntent.setAction("ru.zenmerel.cardashboard.io.ACTION_STOP_LOAD");
            startService(stopIntent);

            // Переход к окну терминала
            Intent terminalIntent = new Intent(this, OBDTerminalActivity.class);
            terminalIntent.putExtra("isPurchased", isPurchased);
            startActivity(terminalIntent);
        }
    }
}
