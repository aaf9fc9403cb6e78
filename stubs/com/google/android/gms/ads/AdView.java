/*
 * Stand-in for the AdView banner of the Google Mobile Ads SDK (not served by any registry): a view
 * inflated from the layout that stays empty, since no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "No banner ad to load; the view stays empty");
    }
}
