/*
 * Stand-in for AdRequest of the Google Mobile Ads SDK (not served by any registry): an ad request
 * built by its Builder. No ad network answers it.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
