// Stand-in for the AdMob ad service (com.google.android.gms.ads), which is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner in a layout. It stays empty: every load answers "no ad" to its listener.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;

    private final NoAdAnswer noAdAnswer = new NoAdAnswer() {
        @Override
        AdListener listener() {
            return adListener;
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        noAdAnswer.answerNoAd("banner");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
