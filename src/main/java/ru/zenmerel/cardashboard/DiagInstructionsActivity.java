package ru.zenmerel.cardashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Step-by-step instructions for connecting the adapter and starting the diagnostics.
 */
public class DiagInstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag_instructions);
    }
}
