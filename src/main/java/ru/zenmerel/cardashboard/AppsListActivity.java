/*
 * Lets the user pick an installed application from a grid and returns its package name, together
 * with the slot index it was opened with, to the calling activity. onCreate keeps only the
 * installed applications that have a launch intent, hands that list to the grid adapter, and
 * reuses the same list in the click handler so a grid position maps to the same entry. A click
 * ends the activity with RESULT_OK; when the "modeLauncher" extra is true it also starts the
 * chosen application.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.cardashboard.adapters.AppsGridViewAdapter;

public class AppsListActivity extends AppCompatActivity {

    /**
     * Slot index received as "appIndex" and echoed back in the result so the caller knows which
     * slot the choice belongs to; stays 0 when the extra is absent.
     */
    int index = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_list);
        final GridView gvApps = findViewById(R.id.gvApps);

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> installedPackages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

         // Only packages with a launcher entry are kept, so packages without one never appear in
         // the grid.
         final List<ApplicationInfo> packages = new ArrayList<>();
        for (ApplicationInfo applicationInfo : installedPackages) {
            Intent intent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
            if (intent != null) {
                packages.add(applicationInfo);
            }
        }
        AppsGridViewAdapter adapter = new AppsGridViewAdapter(this, packages);

        gvApps.setAdapter(adapter);

        gvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same packages list the adapter was built from, so it
                // names the tapped item.
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage(packages.get(position).packageName);

                if (launchIntent != null) {
                    onApplicationClick(packages.get(position));
                }
                // finish in onApplicationClick only schedules the close, so the chosen app can
                // still be started here afterwards.
                if (getIntent().getBooleanExtra("modeLauncher", false)) {
                    startActivity(launchIntent);
                }
            }
        });

        // Clicks are delivered only after onCreate returns, so index is set before any result is
        // built.
        index = getIntent().getIntExtra("appIndex", 0);
    }

    /**
     * Packs the slot index and the chosen package name into the result intent, then closes the
     * activity.
     */
    public void onApplicationClick(ApplicationInfo info){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("appIndex", index);
        Log.d("TEST", "onApplicationClick: " + info.packageName);
        returnIntent.putExtra("packageName",info.packageName);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

}
