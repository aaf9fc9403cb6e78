/*
 * Menu of diagnostic screens whose entries are locked unless the "isPurchased" extra is true.
 * While locked, tapping either entry shows the diagnostics help, and both entries carry a lock
 * icon. When unlocked, the trouble-code entry opens DiagStatusActivity, forwarding the purchase
 * flag and the "isServiceRunning" extra, while the tvO2 entry only shows a not-supported dialog.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class DiagSelectActivity extends AppCompatActivity {

    boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag_select);

        // The field's own default, false, is the fallback when the extra is missing.
        isPurchased = getIntent().getBooleanExtra("isPurchased", isPurchased);

        final TextView tvDtc = findViewById(R.id.tvDtc);
        tvDtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, but it is set only once in onCreate, so the lock
                // state stays the same for the life of the screen.
                if (!isPurchased) {
                    Utils.showDiagHelp(DiagSelectActivity.this);
                } else {
                    Intent intent = new Intent(DiagSelectActivity.this, DiagStatusActivity.class);
                    intent.putExtra("isPurchased", isPurchased);
                    intent.putExtra("isServiceRunning", getIntent().getBooleanExtra("isServiceRunning",false));
                    startActivity(intent);
                }
            }
        });
        final TextView tvO2 = findViewById(R.id.tvO2);
        tvO2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPurchased) {
                    Utils.showDiagHelp(DiagSelectActivity.this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DiagSelectActivity.this);
                    builder.setTitle("Vehicle restriction");
                    builder.setMessage("This mode is not supported by the calculator");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            }
        });
        // The same drawable goes at the end side of both entries; relative placement moves it to
        // the left in right-to-left layouts.
        if (!isPurchased) {

            Drawable lock = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock, null);
            tvDtc.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, lock, null);
            tvO2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, lock, null);
        }
    }
}
