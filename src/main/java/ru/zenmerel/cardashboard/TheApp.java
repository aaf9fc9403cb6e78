package ru.zenmerel.cardashboard;

import android.app.Application;
import android.content.Intent;

import ru.zenmerel.cardashboard.services.LocationService;

/**
 * Holds the app-wide display settings and starts the GPS service with the app.
 */
public class TheApp extends Application {
    /**
     * 0 until the theme dialog sets 1 to 4.
     */
    public static int theme = 0;
    /**
     * true shows km and km/h, false miles and mph.
     */
    public static boolean km = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // The backgrounds folder must exist before CustomThemeActivity downloads into it.
        Utils.createAllFolders();
        startService(new Intent(this, LocationService.class));
    }
}
