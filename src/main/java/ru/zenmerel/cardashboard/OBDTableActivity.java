/*
 * Shows one grid cell for every AvailableCommandNames constant, with its latest value and unit as
 * reported by the OBD gateway service. Each time the screen starts, refresh rebuilds the value and
 * unit lists with "--" placeholders in enum order and passes every command name to
 * Utils.addCommand. The status receiver then calls onResult or onNotSupported with a command name.
 * getCmdIndex maps that name to its enum position, and only that cell is updated.
 */
package ru.zenmerel.cardashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.github.pires.obd.enums.AvailableCommandNames;

import java.util.ArrayList;

import ru.zenmerel.cardashboard.adapters.ODBCommandValueAdapter;
import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.receivers.ODBServiceStatusReceiver;

public class OBDTableActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    private static final String TAG = "OBDTableActivity";
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    RecyclerView rvCommands;
    /**
     * results and units are parallel lists indexed by enum position; the adapter reads the same
     * instances, so the code changes them in place and never replaces them outside refresh.
     */
    ArrayList<String> results;
    ArrayList<String> units;
    ODBCommandValueAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obdtable);
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);
        rvCommands = findViewById(R.id.rvCommands);
    }

    private void refresh() {
        results = new ArrayList<>();
        units = new ArrayList<>();
        adapter = new ODBCommandValueAdapter(this, results, units);
        // Three cells per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        rvCommands.setLayoutManager(layoutManager);
        rvCommands.setAdapter(adapter);
        for (AvailableCommandNames cmd : AvailableCommandNames.values()) {
            Utils.addCommand(this, cmd.name());
            Log.v(TAG, "cmd.name: " + cmd.name());
            // Every command gets one placeholder entry, so any later set() at a valid index stays
            // in bounds.
            results.add("--");
            units.add("--");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered before refresh queues the commands, so results sent in answer
        // to them are not missed.
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);
        refresh();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mOdbServiceStatusReceiver);
        super.onStop();
    }


    @Override
    public void onStatusReceived(String status) {
        Log.v(TAG, "onStatusReceived");
    }


    /**
     * Linear scan over the enum names; the result is the enum position, for example the first
     * constant gives 0, and an unknown name gives -1. It does not stop early, so if names repeat,
     * the last position is kept.
     */
    private int getCmdIndex(String cmdId){
        int res = -1;
        for (int i = 0; i < AvailableCommandNames.values().length; i++) {
            AvailableCommandNames cmd = AvailableCommandNames.values()[i];
            if (cmdId.equals(cmd.name())) {
                res =i;
            }
        }
        return res;
    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        Log.v(TAG, "onResult: " + cmdId + " " + cmdResult + " " + formattedResult);
        int index = getCmdIndex(cmdId);
        // Names that are not in the enum are ignored, so set() never gets -1.
        if (index >=0) {
            results.set(index, cmdResult);
            units.set(index, cmdResultUnit);
            Log.v(TAG, "index = " + index + " " + results.get(index));
            if (adapter != null) adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onNotSupported(String cmdId) {
        int index = getCmdIndex(cmdId);
        Log.v(TAG, "Not supported cmd " + cmdId);
        if (index >=0) {
            results.set(index, "NOT SUPPORTED");
            units.set(index, "--");
            Log.v(TAG, "NOT SUPPORTED index = " + index + " " + results.get(index));
            if (adapter != null) adapter.notifyItemChanged(index);
        }
    }
}
