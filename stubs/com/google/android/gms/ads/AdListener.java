/*
 * Stand-in for AdListener of the Google Mobile Ads SDK (not served by any registry): callbacks of
 * an ad's life; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
