package ru.zenmerel.cardashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Explains that the diagnostics are in the full version and how to connect an ELM327 adapter.
 */
public class DiagHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag_help);
    }
}
