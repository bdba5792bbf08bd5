/*
 * Runs the first screen: it initializes the StartApp and Mobile Ads SDKs, themes the window and
 * three text buttons, and loads a banner ad. The rate button opens this app's store page, the
 * share button hands off to UtilitiesHelper, and the start button replaces this activity with
 * HomeScreen. On Lollipop and later, button backgrounds are ripples over rounded, outlined shapes.
 * On older releases they are drawables from ThemesHelper.
 */
package com.ixvevan.music;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvevan.music._utilities.ThemesHelper;
import com.ixvevan.music._utilities.UtilitiesHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class LaunchScreen extends AppCompatActivity {

    /**
     * Kept as a field because the share button's listener still uses it after onCreate returns.
     */
    private UtilitiesHelper utilitiesHelper;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDK setup runs before setContentView. MobileAds.initialize below runs before the
        // banner's loadAd at the end of onCreate.
        StartAppSDK.init(this, this.getString(R.string.start_app_id), true);
        setContentView(R.layout.activity_launch_screen);

        MobileAds.initialize(this, this.getString(R.string.admob_app_id));
        //input dependencies
        this.utilitiesHelper = UtilitiesHelper.getInstance(this);
        ThemesHelper themesHelper = ThemesHelper.getInstance(this);

        //define themes info
        String backgroundColor = this.getString(R.string.background_color);
        String foregroundColor = this.getString(R.string.foreground_color);
        View statusBarTint = this.findViewById(R.id.status_tint);
        // Gives the tint view the status bar height from UtilitiesHelper.
        statusBarTint.getLayoutParams().height = this.utilitiesHelper.getStatusBarHeight();
        getWindow().getDecorView().setBackgroundColor(Color.parseColor(backgroundColor));

        // getIdentifier resolves the drawable named by launch_screen_image. An unknown name yields
        // 0, and the picture stays empty.
        int pictureResourceImage = this.getResources().getIdentifier(this.getString(R.string.launch_screen_image), "drawable", this.getPackageName());
        ImageView picture = this.findViewById(R.id.image);
        picture.setImageResource(pictureResourceImage);

        TextView rateButton = this.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market URI names this app's own package, so the rating page opens in
                // whatever app handles market links.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + LaunchScreen.this.getPackageName()));
                // NO_HISTORY keeps the store page out of the history once the user leaves it.
                // MULTIPLE_TASK opens it in its own task. The version check only selects the
                // non-deprecated name for the document flag on API 21 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                } else {
                    //noinspection deprecation
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
                try {
                    LaunchScreen.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LaunchScreen.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + LaunchScreen.this.getPackageName())));
                }
            }
        });

        TextView shareButton = this.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LaunchScreen.this.utilitiesHelper.shareApplication(LaunchScreen.this.getApplicationContext());
            }
        });

        TextView startButton = this.findViewById(R.id.start_text_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LaunchScreen.this, HomeScreen.class);
                // finish comes before startActivity so this screen is not left behind HomeScreen
                // on the back stack. The start still goes through, because finish only schedules
                // the teardown.
                LaunchScreen.this.finish();
                LaunchScreen.this.startActivity(intent);
            }
        });

        // RippleDrawable exists only from API 21, hence the split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Rate side
            //Define CornerRadius
            GradientDrawable rateBackgroundColorDrawable = new GradientDrawable();
            rateBackgroundColorDrawable.setCornerRadius(themesHelper.dpToPixels(6));
            rateBackgroundColorDrawable.setStroke(themesHelper.dpToPixels(1), Color.parseColor(foregroundColor));
            rateBackgroundColorDrawable.setColor(Color.parseColor(backgroundColor));

            ColorStateList rateColorStateList = themesHelper.getColorStateList(80, foregroundColor, backgroundColor);
            RippleDrawable rippleRateUsDrawable = new RippleDrawable(rateColorStateList, rateBackgroundColorDrawable, null);
            rateButton.setBackground(rippleRateUsDrawable);
            //Share side
            //Define CornerRadius
            GradientDrawable shareBackgroundColorDrawable = new GradientDrawable();
            shareBackgroundColorDrawable.setCornerRadius(themesHelper.dpToPixels(6));
            shareBackgroundColorDrawable.setStroke(themesHelper.dpToPixels(1), Color.parseColor(foregroundColor));
            shareBackgroundColorDrawable.setColor(Color.parseColor(backgroundColor));

            ColorStateList shareColorStateList = themesHelper.getColorStateList(80, foregroundColor, backgroundColor);
            RippleDrawable rippleShareDrawable = new RippleDrawable(shareColorStateList, shareBackgroundColorDrawable, null);
            shareButton.setBackground(rippleShareDrawable);

            //Start side
            //Define CornerRadius
            GradientDrawable startBackgroundColorDrawable = new GradientDrawable();
            startBackgroundColorDrawable.setCornerRadius(themesHelper.dpToPixels(6));
            startBackgroundColorDrawable.setStroke(themesHelper.dpToPixels(1), Color.parseColor(foregroundColor));
            startBackgroundColorDrawable.setColor(Color.parseColor(backgroundColor));

            ColorStateList startColorStateList = themesHelper.getColorStateList(80, foregroundColor, backgroundColor);
            RippleDrawable rippleStartDrawable = new RippleDrawable(startColorStateList, startBackgroundColorDrawable, null);
            startButton.setBackground(rippleStartDrawable);
        } else {
            // Older releases get a separate ThemesHelper drawable for each button, for the same
            // reason.
            rateButton.setBackground(themesHelper.getColorStateListDrawable(false, foregroundColor, backgroundColor));
            shareButton.setBackground(themesHelper.getColorStateListDrawable(false, foregroundColor, backgroundColor));
            startButton.setBackground(themesHelper.getColorStateListDrawable(false, foregroundColor, backgroundColor));
        }

        // The banner is loaded after MobileAds.initialize above and follows the activity's pause,
        // resume and destroy below.
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView = this.findViewById(R.id.ad_view);
        this.adView.loadAd(adRequest);
    }

    @Override
    public void onPause() {
        // adView is null only if the layout lacks ad_view. The ad is paused before super.onPause
        // and resumed after super.onResume.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            // destroy releases the banner before the activity goes away.
            this.adView.destroy();
        }
        super.onDestroy();
    }

}
