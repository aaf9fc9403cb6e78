/*
 * Shows a menu with two entries, the OBD value table and the performance test, both gated by the
 * "isPurchased" flag taken from the starting intent. When the flag is false, both entries get a
 * lock icon, and a tap shows the help dialog instead of opening the screen. When it is true, a tap
 * opens the matching activity, and the performance screen receives the flag again.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class MeasuresSelectActivity extends AppCompatActivity {

    boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measures_select);
        TextView tvTables = findViewById(R.id.tvTables);
        TextView tvPerfomance = findViewById(R.id.tvPerfomance);
        // The flag is read once here; the click listeners read the field later, so it stays fixed
        // for the life of the activity.
        isPurchased = getIntent().getBooleanExtra("isPurchased",false);
        tvTables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPurchased) Utils.showDiagHelp(MeasuresSelectActivity.this );
                else
                startActivity(new Intent(MeasuresSelectActivity.this,OBDTableActivity.class));
            }
        });
        tvPerfomance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPurchased) Utils.showDiagHelp(MeasuresSelectActivity.this );
                else{
                Intent intent = new Intent(MeasuresSelectActivity.this,PerfomanceActivity.class);
                // The flag is forwarded because PerfomanceActivity does its own purchase check on
                // its start button; OBDTableActivity reads no flag, so none is sent to it.
                intent.putExtra("isPurchased",isPurchased);
                startActivity(intent);}
            }
        });

        if (!isPurchased) {
            // The same Drawable instance is set as the end icon on both views.
            Drawable lock = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock, null);
            tvTables.setCompoundDrawablesWithIntrinsicBounds(null, null, lock, null);
            tvPerfomance.setCompoundDrawablesWithIntrinsicBounds(null, null, lock, null);
        }

    }
}
