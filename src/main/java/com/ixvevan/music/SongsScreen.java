/*
 * Runs the main player screen: it lists the songs, drives the play, pause, skip, seek, shuffle,
 * repeat and mute controls, and shows lyrics from bundled assets. Playback and the shared player
 * state (song list, active position, progress, shuffle and repeat modes) live in MusicService.
 * onStart starts and binds that service, and on the first connection a Handler-posted Runnable
 * starts polling it every 100 ms. That polling switches between the loading, empty-library and
 * list layouts and keeps the seek bar and labels in step with the service. The activeThread flag
 * makes every starter of the loop post it only when it is not already running; onPause removes it
 * and onResume restarts it. The service calls back through ServiceCallbacks, the adapter calls
 * back through onItemClick, and banner and interstitial ads are loaded along the way.
 */
package com.ixvevan.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvevan.music._utilities.DialogTextReader;
import com.ixvevan.music._utilities.ThemesHelper;
import com.ixvevan.music._utilities.UtilitiesHelper;
import com.ixvevan.music.database.Song;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields below mirror the service's state for the UI. loadServiceData, activateSong and
 * refreshActiveSong refill them from the service, so after a change made in the service they are
 * stale until one of those runs.
 */
public class SongsScreen extends AppCompatActivity implements SongsAdapter.OnItemClickListener, MusicService.ServiceCallbacks {
    private SongsAdapter musicAdapter;
    private RecyclerView recyclerView;

    private SeekBar playerSeekBar;
    private Intent playIntent;
    private MusicService musicService;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; the polling Runnable does
     * nothing while it is false.
     */
    private boolean musicBound = false;
    private ImageButton playSongButton;
    private ImageButton volumeButton;
    /**
     * Starts empty and is handed to the adapter in onCreate. loadServiceData replaces it with the
     * service's list, which is why the new reference is pushed to the adapter through updateList
     * afterwards.
     */
    private List<Song> songsList = new ArrayList<>();
    private GestureDetector previousSongGestureDetector;
    private GestureDetector nextSongGestureDetector;
    private Drawable pauseIcon;
    private Drawable playIcon;
    private TextView songInfoTextView;
    /**
     * Kept on the activity so that onCreateOptionsMenu can redraw the volume icon and reapply the
     * mute to the service whenever the menu is built again.
     */
    private boolean volumeMuted = false;
    private Song activeSong;
    /**
     * Index into songsList used without a bounds check by activateSong and deactivateSong, so it
     * must stay within the list.
     */
    private int activeSongPosition;
    private int activeSongProgress;
    /**
     * Set by a long press on next or previous and cleared on ACTION_UP, or by the loop when the
     * seek reaches the end or the start of the song.
     */
    private boolean autoIncrement;
    private boolean autoDecrement;
    /**
     * Millisecond step applied on each 100 ms tick while seeking by long press. It grows by 500
     * per tick up to 2500 and goes back to 0 when the seek ends.
     */
    private int movingValue;
    /**
     * True until the first service connection. It keeps onResume from posting the loop before the
     * service is bound, and keeps a later reconnection from posting a second copy.
     */
    private boolean freshStart = true;
    /**
     * True while a run of updateMusicPlayerThread is queued or will repost itself. Every starter
     * checks it first, so only one chain of posts exists at a time.
     */
    private boolean activeThread = false;
    private Handler musicPlayerHandler;

    /**
     * Stays false until case 3 of the loop has loaded the service data. Until then the
     * next/previous seeking and playing cases are not reached.
     */
    private boolean musicPlayerUILoaded = false;
    private LinearLayout loadingLayout;
    private LinearLayout emptyLibraryLayout;
    /**
     * Preference key under which the last outcome of the storage permission request is stored,
     * true or false.
     */
    private String writePermissionKey = "write_permission_granted";

    /**
     * Holds "on" or "off" as read from the service in loadServiceData. The shuffle click handler
     * compares it directly, so it is expected to be loaded before the first click.
     */
    private String shuffle;
    private ImageButton shuffleButton;

    private Drawable repeatIcon;
    private Drawable repeatOneIcon;
    /**
     * Holds "all", "one" or "off"; a click moves it through that cycle and back to "all".
     */
    private String repeat;
    private ImageButton repeatButton;

    private ThemesHelper themesHelper;
    private UtilitiesHelper utilitiesHelper;

    private String backgroundColor;
    private String foregroundColor;

    /**
     * Counts taps on the next and previous buttons together; each third tap resets it to 0 and
     * requests an interstitial ad.
     */
    private int clickCount;

    private TextView songDurationTextView;
    private TextView songProgressTextView;

    private SharedPreferences preferences;

    private AdView adView;
    private AdRequest adRequest;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // Only views and listeners are built here. musicService stays null until the connection in
        // onStart completes, so the listeners below that call it rely on the service being bound
        // by the time the user touches them.
        super.onCreate(savedInstanceState);

        //Setting main content view
        setContentView(R.layout.activity_songs_screen);

        //Instantiating shared preferences holder
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //Gets instances for themes and utilities helper
        themesHelper = ThemesHelper.getInstance(this);
        utilitiesHelper = UtilitiesHelper.getInstance(this);

        //Getting app theme colors
        backgroundColor = getString(R.string.background_color);
        foregroundColor = getString(R.string.foreground_color);

        //Setting transparent status bar
        View statusBar = findViewById(R.id.status);
        // Color.parseColor accepts "#AARRGGBB", so swapping the leading "#" for "#40" adds an
        // alpha byte of 0x40 (about 25% opacity). For example "#112233" becomes "#40112233". This
        // needs backgroundColor in the six-digit "#RRGGBB" form, or parseColor throws
        // IllegalArgumentException.
        statusBar.setBackgroundColor(Color.parseColor("#40" + backgroundColor.substring(1)));
        // The status bar view and its tint are both sized to the system status bar height from the
        // utilities helper.
        statusBar.getLayoutParams().height = utilitiesHelper.getStatusBarHeight();
        View statusBarTint = findViewById(R.id.status_tint);
        statusBarTint.getLayoutParams().height = utilitiesHelper.getStatusBarHeight();

        //Setting app toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(Color.parseColor(foregroundColor));
        mToolbar.setTitleTextColor(Color.parseColor(backgroundColor));
        setSupportActionBar(mToolbar);

        //Setting app background
        getWindow().getDecorView().setBackgroundColor(Color.parseColor(backgroundColor));

        //Creating our app handler
        musicPlayerHandler = new Handler();

        //Implementing shuffle button behavior
        shuffleButton = findViewById(R.id.shuffle);
        shuffleButton.setBackgroundColor(Color.parseColor(backgroundColor));
        // mutate() gives this button its own drawable state, so the colour filter does not spread
        // to other drawables loaded from the same resource.
        shuffleButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffle on is drawn in the full foreground colour and off in the same colour
                // with a "#80" alpha prefix (about half opacity). loadServiceData uses the same
                // pair of tints, so both paths must stay in sync.
                if (shuffle.equals("on")) {
                    shuffle = "off";
                    shuffleButton.getDrawable().mutate().setColorFilter(Color.parseColor("#80" + foregroundColor.substring(1)), PorterDuff.Mode.MULTIPLY);
                } else {
                    shuffle = "on";
                    shuffleButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
                }
                //Communicating changes to our MusicService object
                musicService.setShuffle(shuffle);
            }
        });

        //Getting images resource for repeat button behavior
        //The repeat button would have three states (repeat all, repeat one, no repeat)
        repeatIcon = ContextCompat.getDrawable(this, R.drawable.ic_repeat);
        repeatOneIcon = ContextCompat.getDrawable(this, R.drawable.ic_repeat_one);

        //Getting images resource for playing/pausing button behavior
        playIcon = ContextCompat.getDrawable(this, R.drawable.ic_play);
        playIcon.mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        pauseIcon = ContextCompat.getDrawable(this, R.drawable.ic_pause);
        pauseIcon.mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);

        //Implementing repeat button behavior
        repeatButton = findViewById(R.id.repeat);
        repeatButton.setBackgroundColor(Color.parseColor(backgroundColor));
        repeatButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles all, then one, then off, then back to all. The repeat-one icon is used
                // only for "one"; "off" reuses the repeat icon at half opacity. A value outside
                // the three leaves the icon unchanged but is still sent to the service.
                switch (repeat) {
                    case "all":
                        repeat = "one";
                        repeatButton.setImageDrawable(repeatOneIcon);
                        repeatButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
                        break;
                    case "one":
                        repeat = "off";
                        repeatButton.setImageDrawable(repeatIcon);
                        repeatButton.getDrawable().mutate().setColorFilter(Color.parseColor("#80" + foregroundColor.substring(1)), PorterDuff.Mode.MULTIPLY);
                        break;
                    case "off":
                        repeat = "all";
                        repeatButton.setImageDrawable(repeatIcon);
                        repeatButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
                        break;
                }
                //Communicating changes to our MusicService object
                musicService.setRepeat(repeat);
            }
        });

        //Getting seek bar from the layout resource
        playerSeekBar = findViewById(R.id.music_seek_bar);
        //Using our seekbar drawable helper methods to get the appropriate layer setup for the seek bar (thumb and progress line)
        playerSeekBar.setThumb(themesHelper.getSeekbarThumbStateListDrawable(foregroundColor));
        // The thumb offset is given in dp and converted to pixels by the themes helper.
        playerSeekBar.setThumbOffset(themesHelper.dpToPixels(12));
        playerSeekBar.setProgressDrawable(themesHelper.getSeekbarProgressLayerDrawable(foregroundColor, backgroundColor));
        // The maximum is set later by updateSong to the active song's duration in milliseconds, so
        // progress values are milliseconds.
        playerSeekBar.setProgress(0);
        playerSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        playerSeekBar.setOnTouchListener(seekBarOnTouchListener);

        //Getting text views from layout resource
        songInfoTextView = findViewById(R.id.song_info);
        songInfoTextView.setTextColor(Color.parseColor(foregroundColor));
        songInfoTextView.setSelected(true);
        songProgressTextView = findViewById(R.id.song_progress);
        songProgressTextView.setTextColor(Color.parseColor(foregroundColor));
        songDurationTextView = findViewById(R.id.song_duration);
        songDurationTextView.setTextColor(Color.parseColor(foregroundColor));

        //Implementing play song button behavior
        playSongButton = findViewById(R.id.play);
        playSongButton.setImageDrawable(playIcon);
        playSongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three states: playing pauses, paused resumes, and anything else starts the
                // current song for the first time. The icon shows the action the next tap will
                // take.
                if (musicService.isPlaying()) {
                    //Song is currently playing, pause it
                    playSongButton.setImageDrawable(playIcon);
                    musicService.pauseSong();
                } else if (musicService.isPaused()) {
                    //Song is currently paused, resume playback
                    playSongButton.setImageDrawable(pauseIcon);
                    musicService.resumeSong();
                    //Restarts activity thread if not active
                    if (!activeThread) {
                        activeThread = true;
                        musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
                    }
                } else {
                    //Song hasn't started playing yet
                    playSongButton.setImageDrawable(pauseIcon);
                    // The service's playing flag is set before playSong is called, matching the
                    // order used in playSong below.
                    musicService.setPlaying(true);
                    musicService.playSong();
                    //Restarts activity thread if not active
                    if (!activeThread) {
                        activeThread = true;
                        musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
                    }
                }
            }
        });

        //Implementing play next/previous buttons behavior
        nextSongGestureDetector = new GestureDetector(this, new NextSongListener());
        ImageButton nextSongButton = findViewById(R.id.next);
        nextSongButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        nextSongButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The gesture detector sees every event first and turns taps and long presses into
                // calls on NextSongListener. Returning false leaves the event to the button's own
                // handling.
                nextSongGestureDetector.onTouchEvent(motionEvent);
                // Releasing the button ends a long-press seek. movingValue goes back to 0 so the
                // next long press starts again at a 500 ms step.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (autoIncrement) {
                        autoIncrement = false;
                        movingValue = 0;
                    }
                }
                return false;
            }
        });
        previousSongGestureDetector = new GestureDetector(this, new PreviousSongListener());
        ImageButton previousSongButton = findViewById(R.id.previous);
        previousSongButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        previousSongButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Mirrors the next-button handler, but ends a backward seek (autoDecrement)
                // instead.
                previousSongGestureDetector.onTouchEvent(motionEvent);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (autoDecrement) {
                        autoDecrement = false;
                        movingValue = 0;
                    }
                }
                return false;
            }
        });

        //Implementing refresh music library button behavior
        Button refreshLibraryButton = findViewById(R.id.refresh_library);
        refreshLibraryButton.setTextColor(Color.parseColor(foregroundColor));
        refreshLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Request write external storage permission if it was denied, refresh music library if it was granted
                if (ContextCompat.checkSelfPermission(SongsScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SongsScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8080);
                } else {
                    preferences.edit().putBoolean(writePermissionKey, true).apply();
                    //Start refresh library in the MusicService object
                    musicService.refreshMusicDatabase();
                }
            }
        });

        //Setting loading layout background color (visible while our MusicService object loads)
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        // The loading and empty-library overlays both start visible over the list; the first pass
        // of the loop hides whichever one does not apply.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setPadding(0, utilitiesHelper.getStatusBarHeight(), 0, 0);
        ImageView loadingIcon = findViewById(R.id.loadingIcon);
        loadingIcon.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        ProgressBar loadingProgressBar = findViewById(R.id.spinner);
        loadingProgressBar.getIndeterminateDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        TextView loadingBottomTextView = findViewById(R.id.loading_bottom_text);
        loadingBottomTextView.setTextColor(Color.parseColor(foregroundColor));

        //Setting empty library layout
        emptyLibraryLayout = findViewById(R.id.empty_library_layout);
        emptyLibraryLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        emptyLibraryLayout.setVisibility(View.VISIBLE);
        emptyLibraryLayout.setPadding(0, utilitiesHelper.getStatusBarHeight(), 0, 0);
        ImageView emptyLibraryIcon = findViewById(R.id.empty_library_icon);
        emptyLibraryIcon.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
        TextView emptyLibraryTextView = findViewById(R.id.empty_library_text);
        emptyLibraryTextView.setTextColor(Color.parseColor(foregroundColor));

        //Creating our RecyclerView object and Adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // The adapter receives the current, still empty, list reference and this activity as its
        // click listener.
        musicAdapter = new SongsAdapter(this, songsList, backgroundColor, foregroundColor);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(Color.parseColor(backgroundColor));
        themesHelper.setRecyclerViewScrollBarColor(recyclerView, foregroundColor);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(musicAdapter);

        //Setting ripple/press effect for views with utilities helper methods
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable rippleShuffleDrawable = new RippleDrawable(themesHelper.getColorStateList(80, foregroundColor, backgroundColor), null, null);
            RippleDrawable rippleRepeatDrawable = new RippleDrawable(themesHelper.getColorStateList(80, foregroundColor, backgroundColor), null, null);
            shuffleButton.setBackground(rippleShuffleDrawable);
            repeatButton.setBackground(rippleRepeatDrawable);
            RippleDrawable ripplePlayDrawable = new RippleDrawable(themesHelper.getColorStateList(80, foregroundColor, backgroundColor), null, null);
            RippleDrawable rippleNextDrawable = new RippleDrawable(themesHelper.getColorStateList(80, foregroundColor, backgroundColor), null, null);
            RippleDrawable ripplePreviousDrawable = new RippleDrawable(themesHelper.getColorStateList(80, foregroundColor, backgroundColor), null, null);
            playSongButton.setBackground(ripplePlayDrawable);
            nextSongButton.setBackground(rippleNextDrawable);
            previousSongButton.setBackground(ripplePreviousDrawable);
            RippleDrawable rippleRefreshLibraryDrawable = new RippleDrawable(themesHelper.getColorStateList(80, foregroundColor, backgroundColor), themesHelper.getTransparentSelectableDrawableRounded(true, backgroundColor, foregroundColor), null);
            refreshLibraryButton.setBackground(rippleRefreshLibraryDrawable);
        } else {
            shuffleButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, foregroundColor, backgroundColor));
            repeatButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, foregroundColor, backgroundColor));
            playSongButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, foregroundColor, backgroundColor));
            nextSongButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, foregroundColor, backgroundColor));
            previousSongButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, foregroundColor, backgroundColor));
            refreshLibraryButton.setBackground(themesHelper.getTransparentSelectableDrawableRounded(false, backgroundColor, foregroundColor));
        }

        //Load Banner Ad if available and display it
        adRequest = new AdRequest.Builder().build();
        adView = findViewById(R.id.ad_view);
        // The banner view is shown only once an ad has loaded and hidden again when loading fails,
        // so no empty space is left on failure.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.GONE);
                }
            }
        });
        adView.loadAd(adRequest);
        // An interstitial is requested every time this activity is created.
        showInterstitialAd();
    }

    //Seekbar on touch listener to prevent parent views from stealing our events
    View.OnTouchListener seekBarOnTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // On ACTION_DOWN the parent is asked not to intercept, so a scrolling ancestor cannot
            // take over a horizontal drag of the thumb. On ACTION_UP interception is allowed
            // again.
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // The event is passed to the seek bar by hand and then reported as consumed, so the
            // seek bar still moves while no other touch handling runs.
            v.onTouchEvent(event);
            return true;
        }
    };

    //Seekbar behavior listener
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are forwarded to the service. The loop's own setProgress calls
            // arrive with fromUser false, so they are not written back into the service.
            if (fromUser) {
                songProgressTextView.setText(UtilitiesHelper.timeMSToMinutes(progress));
                //Update song progress in the MusicService object
                if (musicService != null) {
                    musicService.setActiveSongProgress(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    //Our activity thread for updating UI components
    private Runnable updateMusicPlayerThread = new Runnable() {
        // Runs on the main thread through musicPlayerHandler. The order of the checks matters:
        // case 0 runs before the others on every pass, and the else-if chain picks exactly one of
        // cases 1 to 7. Branches that continue repost after 100 ms; branches that stop set
        // activeThread to false so a later starter can post again.
        public void run() {
            if (musicService != null && musicBound) {
                //Case 0 song is playing and user clicks next/previous song (our service is deactivating previous song and activating new one)
                if (musicPlayerUILoaded && musicService.getStartNewSong()) {
                    refreshActiveSong();
                }
                //Case 1 our MusicService object is still loading music lists
                if (!musicService.getListsLoaded()) {
                    // Still loading: the loading overlay is kept up and the loop polls again every
                    // 100 ms until the service reports its lists loaded.
                    musicPlayerUILoaded = false;
                    activeThread = true;
                    emptyLibraryLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    musicPlayerHandler.postDelayed(this, 100);
                }
                //Case 2 our MusicService object has loaded and there was 0 music files found on the user's device
                else if (musicService.getListsLoaded() && musicService.getEmptyMusicLibrary()) {
                    musicPlayerUILoaded = false;
                    // With an empty library the loop stops. It runs again only when onResume,
                    // restartActivityThread, a long press or a play action posts it.
                    activeThread = false;
                    loadingLayout.setVisibility(View.GONE);
                    emptyLibraryLayout.setVisibility(View.VISIBLE);
                }
                //Case 3 our MusicService object has loaded and the UI hasn't been initialised yet
                else if (!musicPlayerUILoaded && musicService.getListsLoaded()) {
                    //Load saved state from MusicService object
                    if (loadServiceData()) {
                        // The order is required. activateSong needs the songsList and
                        // activeSongPosition filled in by loadServiceData, and updateSong needs
                        // the activeSong that activateSong sets.
                        activateSong();
                        musicAdapter.updateList(songsList);
                        updateSong();
                        loadingLayout.setVisibility(View.GONE);
                        emptyLibraryLayout.setVisibility(View.GONE);
                        musicPlayerUILoaded = true;
                        activeThread = true;
                        // Cleared here so that case 0 does not resync again on the next tick for
                        // the song that was just loaded.
                        musicService.setStartNewSong(false);
                        musicPlayerHandler.postDelayed(this, 100);
                    } else {
                        activeThread = false;
                    }
                }
                // Case 4 user sustains seek next song button
                else if (autoIncrement) {
                    //Calculate the appropriate jump in value
                    if (movingValue < 2500) {
                        movingValue += 500;
                    }
                    // The seek stops at the song's end. With progress 179000, duration 180000 and
                    // step 1500, 180500 is not below 180000, so progress becomes 180000 and the
                    // seek ends.
                    if (musicService.getActiveSongProgress() + movingValue < activeSong.getDuration()) {
                        musicService.setActiveSongProgress(musicService.getActiveSongProgress() + movingValue);
                    } else {
                        musicService.setActiveSongProgress(activeSong.getDuration());
                        autoIncrement = false;
                        movingValue = 0;
                    }
                    //Applying changes in songs progress
                    songProgressTextView.setText(UtilitiesHelper.timeMSToMinutes(musicService.getActiveSongProgress()));
                    playerSeekBar.setProgress(musicService.getActiveSongProgress());
                    //Restarts activity thread
                    musicPlayerHandler.postDelayed(this, 100);
                }
                // Case 5 user sustains previous song button
                else if (autoDecrement) {
                    //Calculate the appropriate jump in value
                    if (movingValue < 2500) {
                        movingValue += 500;
                    }
                    // The seek stops at zero. With progress 1200 and step 1500 the result would be
                    // -300, so progress becomes 0 and the seek ends.
                    if (musicService.getActiveSongProgress() - movingValue >= 0) {
                        musicService.setActiveSongProgress(musicService.getActiveSongProgress() - movingValue);
                    } else {
                        musicService.setActiveSongProgress(0);
                        autoDecrement = false;
                        movingValue = 0;
                    }
                    //Applying changes in songs progress
                    songProgressTextView.setText(UtilitiesHelper.timeMSToMinutes(musicService.getActiveSongProgress()));
                    playerSeekBar.setProgress(musicService.getActiveSongProgress());
                    //Restarts activity thread
                    musicPlayerHandler.postDelayed(this, 100);
                }
                //Case 6 our MusicService is currently playing a song
                else if (musicPlayerUILoaded && musicService.isPlaying()) {
                    // While playing, the icon offers pause and the labels and seek bar copy the
                    // service's current progress on each tick.
                    playSongButton.setImageDrawable(pauseIcon);
                    int songProgress = musicService.getActiveSongProgress();
                    //Applying changes in songs progress
                    songProgressTextView.setText(UtilitiesHelper.timeMSToMinutes(songProgress));
                    playerSeekBar.setProgress(songProgress);
                    activeThread = true;
                    //Restarts activity thread
                    musicPlayerHandler.postDelayed(this, 100);
                }
                //Case 7 our MusicService is paused
                else {
                    // Any state that is not playing, such as paused or stopped, ends here. The
                    // play icon is shown and the loop stops until something posts it again.
                    playSongButton.setImageDrawable(playIcon);
                    //Stops activity thread
                    activeThread = false;
                }
            }
        }
    };

    //Sets up our SongsScreen activity with data from the MusicService object
    public boolean loadServiceData() {
        // Copies the list, active position, song, progress, shuffle and repeat from the service
        // and tints the shuffle and repeat buttons to match. It returns false, changing nothing,
        // when the service has not finished loading its lists.
        boolean loaded = true;
        if (musicService.getListsLoaded()) {
            songsList = musicService.getMusicList();
            activeSongPosition = musicService.getActiveSongPosition();
            activeSong = musicService.getActiveSong();
            activeSongProgress = musicService.getActiveSongProgress();
            // The assignment inside the condition stores the service's shuffle value in the field
            // before the comparison.
            if ((shuffle = musicService.getShuffle()).equals("on")) {
                shuffleButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
            } else {
                shuffleButton.getDrawable().mutate().setColorFilter(Color.parseColor("#80" + foregroundColor.substring(1)), PorterDuff.Mode.MULTIPLY);
            }
            repeat = musicService.getRepeat();
            switch (repeat) {
                case "all":
                    repeatButton.setImageDrawable(repeatIcon);
                    repeatButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
                    break;
                case "one":
                    repeatButton.setImageDrawable(repeatOneIcon);
                    repeatButton.getDrawable().mutate().setColorFilter(Color.parseColor(foregroundColor), PorterDuff.Mode.MULTIPLY);
                    break;
                case "off":
                    repeatButton.setImageDrawable(repeatIcon);
                    repeatButton.getDrawable().mutate().setColorFilter(Color.parseColor("#80" + foregroundColor.substring(1)), PorterDuff.Mode.MULTIPLY);
                    break;
            }
        } else {
            loaded = false;
        }
        return loaded;
    }

    //Starts playSong method in the MusicService object
    public void playSong(int position) {
        // The old song is captured before deactivateSong clears its active flag; it is later
        // handed to the service with setPreviousSong. The local progress is zeroed, the new
        // position is activated and the screen is refreshed before the service is told to play.
        Song previousSong = activeSong;
        deactivateSong();
        activeSongPosition = position;
        activeSongProgress = 0;
        activateSong();
        updateSong();
        musicService.setPreviousSong(previousSong);
        playSongButton.setImageDrawable(pauseIcon);
        musicService.setActiveSongProgress(0);
        // The service is put into playing and not paused before playSong, and its notification is
        // started or updated afterwards.
        musicService.setPlaying(true);
        musicService.setPaused(false);
        musicService.playSong();
        musicService.startOrUpdateNotification(true);
        // The loop is started if stopped, so the seek bar begins to follow the new song.
        if (!activeThread) {
            activeThread = true;
            musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
        }
    }

    //Sets a song's properties as active values and sends update to our MusicService object
    public void activateSong() {
        // Throws IndexOutOfBoundsException if activeSongPosition is outside songsList. The flagged
        // list, position and song are all pushed to the service so that both sides agree on the
        // active song.
        activeSong = songsList.get(activeSongPosition);
        songsList.get(activeSongPosition).setActive(true);
        musicService.setMusicList(songsList);
        musicService.setActiveSongPosition(activeSongPosition);
        musicService.setActiveSong(activeSong);
    }

    //Marks the active song as inactive and sends update to our MusicService object
    public void deactivateSong() {
        // Clears the flag at the current position only, so it must run before activeSongPosition
        // changes, as playSong and refreshActiveSong do.
        songsList.get(activeSongPosition).setActive(false);
        musicService.setMusicList(songsList);
    }

    //Replaces previous song data with current song data
    public void refreshActiveSong() {
        // Moves the active mark from the old position to the one the service now reports,
        // refreshes the screen, and clears the service's new-song flag so case 0 runs once per
        // switch.
        deactivateSong();
        activeSongPosition = musicService.getActiveSongPosition();
        activateSong();
        updateSong();
        musicService.setStartNewSong(false);
    }

    //Applies any changes to song progress to the UI
    public void updateSong() {
        // Needs activeSong to be set. Durations and progress are in milliseconds, so a song of
        // 215000 ms gives a seek bar maximum of 215000, and both labels are formatted by
        // timeMSToMinutes.
        activeSongProgress = musicService.getActiveSongProgress();
        //Update song text views
        String songDuration = UtilitiesHelper.timeMSToMinutes(activeSong.getDuration());
        songDurationTextView.setText(songDuration);
        String songProgress = UtilitiesHelper.timeMSToMinutes(activeSongProgress);
        songProgressTextView.setText(songProgress);
        //Update seekbar max and progress
        playerSeekBar.setMax(activeSong.getDuration());
        playerSeekBar.setProgress(activeSongProgress);
        //Update song info text view
        String songInfo = activeSong.getName() + " - " + activeSong.getArtist();
        songInfoTextView.setText(songInfo);
        //Update adapter information
        musicAdapter.updateList(songsList);
        scrollRecyclerView();
    }

    //Scrolls to active song position in the recyclerview list
    public void scrollRecyclerView() {
        recyclerView.scrollToPosition(activeSongPosition);
    }

    //Sets up our options menu (home, share and volume buttons)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflating the options menu from XML
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem homeMenuItem = menu.findItem(R.id.home);
        ImageButton homeButton = homeMenuItem.getActionView().findViewById(R.id.icon);
        homeButton.setImageResource(R.drawable.ic_home);
        homeButton.getDrawable().mutate().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        MenuItem shareMenuItem = menu.findItem(R.id.share);
        ImageButton shareButton = shareMenuItem.getActionView().findViewById(R.id.icon);
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.getDrawable().mutate().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utilitiesHelper.shareApplication(getApplicationContext());
            }
        });

        MenuItem volumeMenuItem = menu.findItem(R.id.volume);
        volumeButton = volumeMenuItem.getActionView().findViewById(R.id.icon);
        // The menu can be built before the service is bound, so the stored mute state is applied
        // to the service only when musicBound is true.
        if (volumeMuted) {
            volumeButton.setImageResource(R.drawable.ic_volume_mute);
            volumeButton.getDrawable().mutate().setColorFilter(Color.parseColor("#80" + backgroundColor.substring(1)), PorterDuff.Mode.MULTIPLY);
            if (musicBound) {
                musicService.muteAudio(true);
            }
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume);
            volumeButton.getDrawable().mutate().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
            if (musicBound) {
                musicService.muteAudio(false);
            }
        }
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles mute and the icon together; muted uses the same "#80" half-opacity tint
                // as the other off states.
                if (!volumeMuted) {
                    volumeMuted = true;
                    volumeButton.setImageResource(R.drawable.ic_volume_mute);
                    volumeButton.getDrawable().mutate().setColorFilter(Color.parseColor("#80" + backgroundColor.substring(1)), PorterDuff.Mode.MULTIPLY);
                    musicService.muteAudio(true);
                } else {
                    volumeMuted = false;
                    volumeButton.setImageResource(R.drawable.ic_volume);
                    volumeButton.getDrawable().mutate().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
                    musicService.muteAudio(false);
                }
            }
        });

        // The same API split as in onCreate, with the colours swapped to suit the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable rippleHomeButtonDrawable = new RippleDrawable(themesHelper.getColorStateList(80, backgroundColor, foregroundColor), null, null);
            homeButton.setBackground(rippleHomeButtonDrawable);
            RippleDrawable rippleShareButtonDrawable = new RippleDrawable(themesHelper.getColorStateList(80, backgroundColor, foregroundColor), null, null);
            shareButton.setBackground(rippleShareButtonDrawable);
            RippleDrawable rippleVolumeButtonDrawable = new RippleDrawable(themesHelper.getColorStateList(80, backgroundColor, foregroundColor), null, null);
            volumeButton.setBackground(rippleVolumeButtonDrawable);
        } else {
            homeButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, backgroundColor, foregroundColor));
            shareButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, backgroundColor, foregroundColor));
            volumeButton.setBackground(themesHelper.getColorStateListDrawableRounded(false, backgroundColor, foregroundColor));
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Defers to the default behaviour and leaves the menu unchanged.
        return super.onPrepareOptionsMenu(menu);
    }

    //Displays our dialog to show lyrics from assets
    public void showTextReaderDialog(String songName, String lyrics) {
        //Retrieving Dialog Fragment and removing it if it exists
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any dialog already shown under the "TextReaderDialog" tag is removed in the same
        // transaction, so at most one copy is on screen. The transaction goes on the back stack,
        // and show() commits it.
        Fragment oldTextReaderDialog = getFragmentManager().findFragmentByTag("TextReaderDialog");
        if (oldTextReaderDialog != null) {
            ft.remove(oldTextReaderDialog);
        }
        ft.addToBackStack(null);

        //Displaying the Dialog Fragment
        DialogTextReader.newInstance(songName, lyrics, backgroundColor, foregroundColor).show(ft, "TextReaderDialog");
    }

    //Loads and displays an interstitial ad
    private void showInterstitialAd() {
        // A new interstitial object is made for each call and shown as soon as it reports loaded;
        // nothing is done if loading fails.
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    //Loads and displays an interstitial ad, then shows the lyrics dialog
    private void showInterstitialAd(final String songName, final String lyrics) {
        // Always ends with the lyrics dialog: it is opened right after showing the ad once the ad
        // has loaded, or directly when the ad fails to load.
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    showTextReaderDialog(songName, lyrics);
                }
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                showTextReaderDialog(songName, lyrics);
            }
        });
    }

    //Connects our Activity to our MusicService object
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MusicService's binder to reach the service instance, and this
            // activity is registered for its callbacks.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            musicBound = true;
            musicService.setCallbacks(SongsScreen.this);
            // Only the first connection posts the loop. freshStart also tells onResume that the
            // loop has been started once.
            if (freshStart) {
                freshStart = false;
                activeThread = true;
                musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The loop then idles on its null and bound check, and
            // musicService keeps its old reference.
            musicBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        //Start and bind the music service if not done yet
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            startService(playIntent);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Restarts activity thread if not active
        if(!freshStart && !activeThread){
            activeThread = true;
            musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
        }
    }

    @Override
    public void onPause() {
        //Pauses activity thread
        activeThread = false;
        musicPlayerHandler.removeCallbacks(updateMusicPlayerThread);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //Stopping music service, hence ending playback, and unbinding bind connection when user destroys this activity
        if (musicService != null) {
            musicService.stopMusicService();
            musicService.setCallbacks(null);
            if (musicBound) {
                unbindService(musicConnection);
            }
        }
        musicService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //When user grants write access, start refresh/scan music library
        if (requestCode == 8080) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, refresh music library
                preferences.edit().putBoolean(writePermissionKey, true).apply();
                musicService.refreshMusicDatabase();
            } else {
                preferences.edit().putBoolean(writePermissionKey, false).apply();
            }
        }
    }

    //Gesture listener for next song button (tap skips, long press seeks forward)
    private class NextSongListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDown(MotionEvent event) {
            return true;
        }

        // event when single tap occurs
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Tells the service to move to the next song (true). This screen resyncs through case
            // 0 of the loop once the service reports getStartNewSong.
            musicService.activateSong(true);
            // The count is shared with the previous button, so any mix of three taps triggers an
            // interstitial.
            clickCount++;
            if (clickCount >= 3) {
                clickCount = 0;
                showInterstitialAd();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Starts a forward seek that the loop carries out every 100 ms, posting the loop if
            // needed, until ACTION_UP or the end of the song clears the flag.
            autoIncrement = true;
            //Restarts activity thread if not active
            if (!activeThread) {
                activeThread = true;
                musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
            }
        }
    }

    //Gesture listener for previous song button (tap goes back, long press seeks backward)
    private class PreviousSongListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDown(MotionEvent event) {
            return true;
        }

        // event when single tap occurs
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Same as the next button, but false asks the service to move back.
            musicService.activateSong(false);
            clickCount++;
            if (clickCount >= 3) {
                clickCount = 0;
                showInterstitialAd();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Starts a backward seek, ended by ACTION_UP or by reaching zero.
            autoDecrement = true;
            //Restarts activity thread if not active
            if (!activeThread) {
                activeThread = true;
                musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
            }
        }
    }

    //Implementation of callbacks from our MusicService

    //Callback telling whether the music library is empty
    @Override
    public void onEmptyMusicLibrary(boolean empty) {
        // When the library is empty the loop is cancelled and the empty overlay shown. A non-empty
        // report only hides that overlay; the loop must be started separately, for example by
        // restartActivityThread.
        if (empty) {
            activeThread = false;
            musicPlayerHandler.removeCallbacks(updateMusicPlayerThread);
            loadingLayout.setVisibility(View.GONE);
            emptyLibraryLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLibraryLayout.setVisibility(View.GONE);
        }
    }

    //Callback responsible for changing song when the user chooses to or shows lyrics for the chosen song
    @Override
    public void onItemClick(int position, String type) {
        //User decided to play song, implement playSong method
        if(type.equals("play_song")){
            playSong(position);
        }
        //User decided to display the song lyrics, read them from the assets folder
        else{
            // Only the first "music/" in the path is removed, so "music/abc.mp3" becomes
            // "abc.mp3". The lyrics asset path is then "lyrics/" plus stripExtension's result plus
            // ".txt".
            String filePath = songsList.get(position).getPath().replaceFirst("music/", "");
            filePath = "lyrics/" + UtilitiesHelper.stripExtension(filePath) + ".txt";
            BufferedReader reader = null;
            StringBuilder text = new StringBuilder();
            try {
                reader = new BufferedReader(new InputStreamReader(getAssets().open(filePath)));
                String str;
                // Each line is appended with a newline, since readLine strips line endings.
                while ((str = reader.readLine()) != null) {
                    text.append(str);
                    text.append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader is closed in finally whether reading ended normally or by exception;
                // it is null only when opening the asset failed.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The lyrics reach the dialog through the ad path, which opens it whether or not the
            // ad loads.
            showInterstitialAd(songsList.get(position).getName(), text.toString());
        }
    }

    //Callback responsible for restarting activity thread and therefore updating UI with fresh data
    @Override
    public void restartActivityThread() {
        // Lets the service restart UI updates without ever queuing a second copy of the loop.
        if (!activeThread) {
            activeThread = true;
            musicPlayerHandler.postDelayed(updateMusicPlayerThread, 0);
        }
    }
}
