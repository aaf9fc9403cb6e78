/*
 * Lists installed apps that have a launcher entry and whose package name is on a fixed allow-list
 * of navigation apps, then starts the one the user taps. The adapter reports taps back through
 * onApplicationClick. The launch intent is fetched again at tap time, and a dialog is shown if it
 * is no longer there.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.cardashboard.adapters.ApplicationsAdapter;

public class NavigationSelectActivity extends AppCompatActivity implements ApplicationsAdapter.OnApplicationClickListener {

    RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_select);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PackageManager pm = getPackageManager();
        // The GET_META_DATA flag also returns each app's metadata bundle; the filter below uses
        // only packageName.
        List<ApplicationInfo> installedPackages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> packages = new ArrayList<>();
        // Only exact package names match; the check uses List.contains, so a repeated entry
        // changes nothing.
        ArrayList<String> allowedApp= new ArrayList<>();
        allowedApp.add("ru.yandex.yandexnavi");
        allowedApp.add("com.navigon.navigator");
        allowedApp.add("com.navigon.navigator");
        allowedApp.add("ru.dublgis.dgismobile");
        allowedApp.add("com.google.android.apps.maps");
        allowedApp.add("com.navitel");
        allowedApp.add("com.waze");

        for (ApplicationInfo applicationInfo : installedPackages){
            Intent intent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
            // Skipping apps without a launch intent keeps packages that cannot be opened out of
            // the list.
            if (intent!=null && allowedApp.contains(applicationInfo.packageName)){
                packages.add(applicationInfo);
            }
        }
        ApplicationsAdapter adapter = new ApplicationsAdapter(this,packages,this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onApplicationClick(ApplicationInfo info) {
        final PackageManager packageManager = getPackageManager();
        // The app may have been removed or disabled since the list was built, so the intent is
        // looked up again and a null result leads to the error dialog.
        Intent intent = packageManager.getLaunchIntentForPackage(info.packageName);
        if (intent != null){
            startActivity(intent);
        }
        else{
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setMessage(R.string.cannot_run_app);
            builder.setPositiveButton(R.string.ok,null);
            builder.create().show();
        }
    }
}
