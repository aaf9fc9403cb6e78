/*
 * Stand-in for InterstitialAd of the Google Mobile Ads SDK (not served by any registry). No ad
 * network is reachable, so every load ends with "no fill" reported to the listener, isLoaded()
 * stays false, and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Always false: no load ever fills.
     */
    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "No ad for unit " + adUnitId + " in " + context.getPackageName());
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void show() {
        Log.w(TAG, "The interstitial has not loaded; nothing to show");
    }
}
