// Stand-in for the AdMob ad service (com.google.android.gms.ads), which is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. No ad ever loads, so isLoaded stays false and show has nothing to show.
 */
public class InterstitialAd extends NoAdAnswer {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        answerNoAd("interstitial");
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    AdListener listener() {
        return this.adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
