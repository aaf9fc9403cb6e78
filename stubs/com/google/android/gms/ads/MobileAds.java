/*
 * Stand-in for MobileAds of the Google Mobile Ads SDK (not served by any registry). No ad network
 * is reachable: initialising only records the application id, and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static final String TAG = "MobileAds";

    public static void initialize(Context context, String applicationCode) {
        Log.i(TAG, "Initialised for " + applicationCode + " in " + context.getPackageName() + "; no ads are served");
    }
}
