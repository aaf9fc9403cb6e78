/*
 * Shows the available OBD commands in a list and returns the one the user taps, together with the
 * "cmdIndex" slot it was opened for, as the activity result. The adapter reports taps back through
 * onCommandClick, which this activity implements.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import ru.zenmerel.cardashboard.adapters.ODBCommandAdapter;

public class CommandSelectActivity extends AppCompatActivity implements ODBCommandAdapter.OnCommandClickListener {
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_select);

        RecyclerView rvCommands = findViewById(R.id.rvCommands);
        rvCommands.setLayoutManager(new LinearLayoutManager(this));
        rvCommands.setAdapter(new ODBCommandAdapter(this));
        // Falls back to slot 0 when the caller passed no index.
        index = getIntent().getIntExtra("cmdIndex", 0);
    }

    @Override
    public void onCommandClick(String cmd) {
        Intent intent = new Intent();
        intent.putExtra("cmdIndex", index);
        intent.putExtra("cmd",cmd);
        setResult(RESULT_OK, intent);
        finish();
    }
}
