// Stand-in for the AdMob ad service (com.google.android.gms.ads), which is not rebuilt here.
package com.google.android.gms.ads;

/**
 * Told, on the main thread after loadAd returns, whether an ad loaded.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
