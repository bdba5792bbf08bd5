// Stand-in for the AdMob ad service (com.google.android.gms.ads), which is not rebuilt here.
package com.google.android.gms.ads;

/**
 * A request for an ad. The stand-in serves no ads, so every request ends in ERROR_CODE_NO_FILL.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
