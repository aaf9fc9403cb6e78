/*
 * Builds a protocol picker whose only work is filling the list in onCreate and writing the
 * preference in the click handler, and it returns no result to the caller.
 */
package ru.zenmerel.cardashboard.services;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.github.pires.obd.enums.ObdProtocols;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.cardashboard.R;

/**
 * Lists the OBD protocols. A tap saves the constant name under "obd_protocol_preference", which
 * ObdGatewayService turns back with ObdProtocols.valueOf, and closes the screen.
 */
public class ProtocolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocols);

        // The names keep enum declaration order, so a row position indexes both the adapter and
        // this list. The list is final so the click handler can read it.
        final List<String> protocols = new ArrayList<>();
        for (ObdProtocols protocol : ObdProtocols.values()) {
            protocols.add(protocol.name());
        }
        ListView lvProtocols = findViewById(R.id.lvProtocols);
        lvProtocols.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, protocols));
        lvProtocols.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply writes asynchronously, so the screen finishes without waiting. The stored
                // string is the exact enum name, so it maps back to the same constant.
                PreferenceManager.getDefaultSharedPreferences(ProtocolsActivity.this).edit()
                        .putString("obd_protocol_preference", protocols.get(position)).apply();
                finish();
            }
        });
    }
}
