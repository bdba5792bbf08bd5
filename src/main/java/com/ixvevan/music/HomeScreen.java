/*
 * Shows the themed home screen with three parts: a start button that gets write access to external
 * storage before it starts MusicService and opens SongsScreen, six image buttons that open store
 * pages, and a banner ad. Colors and image names come from string resources. The storage request
 * carries a request code that onRequestPermissionsResult matches, and the outcome is stored in
 * default shared preferences under writePermissionKey. Back does not close the activity directly.
 * It shows a rate dialog, and the activity finishes only when that dialog calls onRateExit.
 */
package com.ixvevan.music;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvevan.music._utilities.DialogRate;
import com.ixvevan.music._utilities.UtilitiesHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HomeScreen extends AppCompatActivity
        implements DialogRate.OnRateExitListener {

    /**
     * Theme colors are read from string resources in onCreate and also handed to DialogRate. They
     * must be six-digit "#RRGGBB" strings, because alpha prefixes are built by replacing the
     * leading '#'.
     */
    private String backgroundColor;
    private String foregroundColor;
    private AdView adView;
    /**
     * Default shared preferences, where the start-button path and the permission-result path
     * record whether write access was granted.
     */
    private SharedPreferences preferences;
    /**
     * Preference key holding the latest write-permission outcome: true when granted, false after a
     * denial.
     */
    private String writePermissionKey = "write_permission_granted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        //input dependencies
        UtilitiesHelper utilitiesHelper = UtilitiesHelper.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //define themes info
        this.backgroundColor = this.getString(R.string.background_color);
        this.foregroundColor = this.getString(R.string.foreground_color);
        View statusBar = this.findViewById(R.id.status);
        // Prepends alpha 0x40 (about 25% opaque) to the background color, so "#112233" becomes
        // "#40112233". A color string that already carries alpha would give ten hex digits, and
        // parseColor would throw IllegalArgumentException.
        statusBar.setBackgroundColor(Color.parseColor("#40" + this.backgroundColor.substring(1)));
        // The status and status_tint views are both given the status bar height reported by
        // UtilitiesHelper.
        statusBar.getLayoutParams().height = utilitiesHelper.getStatusBarHeight();
        View statusBarTint = this.findViewById(R.id.status_tint);
        statusBarTint.getLayoutParams().height = utilitiesHelper.getStatusBarHeight();
        getWindow().getDecorView().setBackgroundColor(Color.parseColor(this.backgroundColor));

        //setup start button
        TextView welcomeMessageTextView = this.findViewById(R.id.welcome_message);
        welcomeMessageTextView.setTextColor(Color.parseColor(this.foregroundColor));
        ImageView startButtonImage = this.findViewById(R.id.start_button);
        // Looks up the drawable by the name stored in start_image. getIdentifier returns 0 when no
        // drawable has that name, and setImageResource(0) then shows nothing.
        int startResourceImage = this.getResources().getIdentifier(this.getString(R.string.start_image), "drawable", this.getPackageName());
        startButtonImage.setImageResource(startResourceImage);
        startButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without WRITE_EXTERNAL_STORAGE the click only asks for it. If the user grants
                // it, onRequestPermissionsResult starts the service and SongsScreen, so a second
                // tap is not needed.
                if (ContextCompat.checkSelfPermission(HomeScreen.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(HomeScreen.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            8882);
                } else {
                    // Already granted: record it, then start MusicService and SongsScreen. These
                    // are the same steps as the grant branch of onRequestPermissionsResult, so a
                    // change to one path should be made in the other too.
                    preferences.edit().putBoolean(writePermissionKey, true).apply();
                    //Start music service
                    Intent serviceIntent = new Intent(HomeScreen.this, MusicService.class);
                    HomeScreen.this.startService(serviceIntent);
                    //Start Songs Screen
                    Intent intent = new Intent(HomeScreen.this, SongsScreen.class);
                    HomeScreen.this.startActivity(intent);
                }
            }
        });

        //set more apps stuff
        LinearLayout buttonsOneLayout = this.findViewById(R.id.buttons_one);
        // The more-apps area inverts the theme: the foreground color is its background, and the
        // background color is used for the separator and the label text.
        buttonsOneLayout.setBackgroundColor(Color.parseColor(this.foregroundColor));
        LinearLayout buttonsTwoLayout = this.findViewById(R.id.buttons_two);
        buttonsTwoLayout.setBackgroundColor(Color.parseColor(this.foregroundColor));
        View separator = this.findViewById(R.id.separator);
        separator.setBackgroundColor(Color.parseColor(this.backgroundColor));
        TextView buttonsText = this.findViewById(R.id.more_apps);
        buttonsText.setBackgroundColor(Color.parseColor(this.foregroundColor));
        buttonsText.setTextColor(Color.parseColor(this.backgroundColor));

        ImageView appOneButton = this.findViewById(R.id.app_one);
        // Each of the six app buttons takes its image from an *_image string resource and its
        // store id from the matching *_link string, which openStore turns into a store URI.
        int appOneResourceImage = this.getResources().getIdentifier(this.getString(R.string.app_one_image), "drawable", this.getPackageName());
        appOneButton.setImageResource(appOneResourceImage);
        appOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(HomeScreen.this.getString(R.string.app_one_link));
            }
        });

        ImageView appTwoButton = this.findViewById(R.id.app_two);
        int appTwoResourceImage = this.getResources().getIdentifier(this.getString(R.string.app_two_image), "drawable", this.getPackageName());
        appTwoButton.setImageResource(appTwoResourceImage);
        appTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(HomeScreen.this.getString(R.string.app_two_link));
            }
        });

        ImageView appThreeButton = this.findViewById(R.id.app_three);
        int appThreeResourceImage = this.getResources().getIdentifier(this.getString(R.string.app_three_image), "drawable", this.getPackageName());
        appThreeButton.setImageResource(appThreeResourceImage);
        appThreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(HomeScreen.this.getString(R.string.app_three_link));
            }
        });

        ImageView appFourButton = this.findViewById(R.id.app_four);
        int appFourResourceImage = this.getResources().getIdentifier(this.getString(R.string.app_four_image), "drawable", this.getPackageName());
        appFourButton.setImageResource(appFourResourceImage);
        appFourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(HomeScreen.this.getString(R.string.app_four_link));
            }
        });

        ImageView appFiveButton = this.findViewById(R.id.app_five);
        int appFiveResourceImage = this.getResources().getIdentifier(this.getString(R.string.app_five_image), "drawable", this.getPackageName());
        appFiveButton.setImageResource(appFiveResourceImage);
        appFiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(HomeScreen.this.getString(R.string.app_five_link));
            }
        });

        ImageView appSixButton = this.findViewById(R.id.app_six);
        int appSixResourceImage = this.getResources().getIdentifier(this.getString(R.string.app_six_image), "drawable", this.getPackageName());
        appSixButton.setImageResource(appSixResourceImage);
        appSixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(HomeScreen.this.getString(R.string.app_six_link));
            }
        });

        // The banner is loaded last, after every view is set up; the lifecycle methods below
        // forward pause, resume and destroy to it.
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView = this.findViewById(R.id.ad_view);
        this.adView.loadAd(adRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 8882, the one the start button sends, is handled; other codes fall
        // through untouched.
        switch (requestCode) {
            case 8882:
                // grantResults is empty when the request is interrupted, so that case counts as a
                // denial. Only one permission is requested, so index 0 is its result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    preferences.edit().putBoolean(this.writePermissionKey, true).apply();
                    //Start music service
                    Intent serviceIntent = new Intent(HomeScreen.this, MusicService.class);
                    HomeScreen.this.startService(serviceIntent);
                    //Start Songs Screen
                    Intent intent = new Intent(HomeScreen.this, SongsScreen.class);
                    HomeScreen.this.startActivity(intent);
                } else {
                    // A denial stores false, so the key tracks the latest answer rather than
                    // keeping true from an earlier grant.
                    preferences.edit().putBoolean(this.writePermissionKey, false).apply();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        // adView is null only if the layout lacks ad_view. The banner is paused before
        // super.onPause and resumed after super.onResume.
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
            this.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back leaves the activity open until DialogRate calls onRateExit.
        this.showRateDialog();
    }

    private void showRateDialog() {
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        // Removing any dialog still tagged RateDialog in the same transaction keeps repeated back
        // presses from stacking dialogs.
        Fragment oldRateDialog = this.getFragmentManager().findFragmentByTag("RateDialog");
        if (oldRateDialog != null) {
            ft.remove(oldRateDialog);
        }
        // Records the transaction on the back stack, so popping it reverses the removal and the
        // new dialog together.
        ft.addToBackStack(null);
        // The dialog gets the theme colors of this screen. show receives the open transaction
        // along with the tag used above for lookup.
        DialogRate.newInstance(this.backgroundColor, this.foregroundColor)
                .show(ft, "RateDialog");
    }

    private void openStore(String appPath) {
        // A non-null launch intent only serves as a carrier: its component and data are replaced
        // below.
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage("com.android.vending");
        // Without the Play Store app, the store's web page opens instead.
        if (launchIntent == null) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPath)));
            return;
        }
        ComponentName comp = new ComponentName("com.android.vending",
                "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
        launchIntent.setComponent(comp);
        launchIntent.setData(Uri.parse("market://details?id=" + appPath));
        this.startActivity(launchIntent);
    }

    @Override
    public void onRateExit() {
        // Called back by the rate dialog; finishing here is how a back press ends up closing the
        // home screen.
        this.finish();
    }
}
