// Stand-in for the AdMob ad service (com.google.android.gms.ads), which is not rebuilt here.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * No ad server answers here: a load reports "no ad" to the listener set at that time, later on
 * the main thread, as the real SDK answers after loadAd returns.
 */
abstract class NoAdAnswer {

    abstract AdListener listener();

    void answerNoAd(final String what) {
        Log.i("MobileAds", "loadAd " + what + ": no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener() != null) {
                    listener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
