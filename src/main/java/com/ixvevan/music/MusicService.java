/*
 * Runs music playback as a bound, sticky Android service. It builds a song list from the database
 * plus bundled asset tracks, drives a single MediaPlayer through play, pause, resume and skip, and
 * mirrors that state into a MediaSession and a foreground notification. Loading runs in a
 * background task started from onCreate, and intent actions that arrive before it finishes are
 * held and replayed afterwards. Skips look first at stacks of songs left behind, then at a shuffle
 * pick, then at list order. Phone calls, headset events, audio focus changes and media store
 * changes feed back into pause, resume, volume or a reload, and a bound activity gets callbacks to
 * redraw itself.
 */
package com.ixvevan.music;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.ixvevan.music._utilities.MusicPlayerHelper;
import com.ixvevan.music._utilities.UtilitiesHelper;
import com.ixvevan.music.database.DatabaseHelper;
import com.ixvevan.music.database.Song;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The service is also the audio focus listener for its own requests, so onAudioFocusChange below
 * receives the changes that follow requestAudioFocus and stop after abandonAudioFocus.
 */
public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Intent actions sent by the notification's buttons, which are PendingIntents back to this
     * service, and dispatched in startPlayerAction. STOP_SERVICE removes the notification and
     * pauses; it does not call stopSelf.
     */
    public static final String LAUNCH_PLAYER_ACTION = "LAUNCH_PLAYER_ACTION";
    public static final String PLAY_PAUSE_ACTION = "PLAY_PAUSE_ACTION";
    public static final String NEXT_SONG_ACTION = "NEXT_SONG_ACTION";
    public static final String PREVIOUS_SONG_ACTION = "PREVIOUS_SONG_ACTION";
    public static final String REPEAT_ACTION = "REPEAT_ACTION";
    public static final String SHUFFLE_ACTION = "SHUFFLE_ACTION";
    public static final String STOP_SERVICE = "STOP_SERVICE";

    private DatabaseHelper db;
    private UtilitiesHelper utilitiesHelper;
    private MusicPlayerHelper musicPlayerHelper;
    private SharedPreferences preferences;
    private AudioManager audioManager;

    private MediaSessionCompat mediaSession;
    private MediaObserver mediaObserver;
    private MediaPlayer mediaPlayer;

    private ServiceCallbacks serviceCallbacks;

    private TelephonyManager telephonyManager;

    /**
     * The sorted master list, replaced as a whole by refreshSongsAndPlaylists. activeSongsList is
     * a fresh copy of it taken on each skip, and randomSongsList is the pool that shuffle draws
     * from without replacement.
     */
    private List<Song> songsList = new ArrayList<>();
    private List<Song> activeSongsList = new ArrayList<>();
    private List<Song> randomSongsList = new ArrayList<>();
    /**
     * Recent shuffle picks are held out of the pool here until they reach 30% of the list, and
     * then the oldest one goes back into the pool.
     */
    private List<Song> playedSongsList = new ArrayList<>();
    /**
     * Stacks of songs left behind by skipping: a forward skip pushes onto previousSongsList and a
     * backward skip pushes onto nextSongsList, and each skip first pops the stack for its own
     * direction.
     */
    private List<Song> nextSongsList = new ArrayList<>();
    private List<Song> previousSongsList = new ArrayList<>();

    /**
     * The embedded picture bytes of the last cover sent for decoding. They are compared with the
     * current song's bytes so the decoded Bitmap in notificationSongCover is reused rather than
     * decoded again.
     */
    private byte[] notificationAlbumArt;
    private Bitmap notificationSongCover;

    private Song activeSong;
    private String playerAction;

    /**
     * activeSongPosition indexes activeSong in both songsList and activeSongsList. Progress is in
     * milliseconds, the unit MediaPlayer positions use.
     */
    private int activeSongPosition;
    private int activeSongProgress;

    /**
     * shuffle is "on" or "off". repeat cycles through "all", "one" and "off" on each
     * REPEAT_ACTION.
     */
    private String shuffle = "on";
    private String repeat = "all";

    /**
     * The id is kept across reloads so refreshSongsAndPlaylists can find the same song again at
     * its new sorted position.
     */
    private long activeSongId;

    /**
     * Set when an action arrives before listsLoaded. playerAction holds that action until
     * prepareLists or the refresh task replays it.
     */
    private boolean startPlayerAction;
    private boolean restartSong = false;
    /**
     * listsLoaded gates the playback cases in startPlayerAction and all of
     * startOrUpdateNotification. refreshMusicDatabase clears it while a reload runs.
     */
    private boolean listsLoaded = false;
    private boolean emptyMusicLibrary = false;
    /**
     * focusLost is true after a loss of audio focus has paused playback. A later AUDIOFOCUS_GAIN
     * then resumes, and pauseSong skips abandoning focus so that gain can still arrive.
     */
    private boolean focusLost = false;
    /**
     * headsetRemoved is set only when an unplug paused playing music, so plugging a headset back
     * in never resumes a pause the user made.
     */
    private boolean headsetRemoved;

    private boolean playing = false;
    private boolean paused = false;
    /**
     * startNewSong is raised in onPrepared only while an activity is bound. It is cleared on
     * repeat-one and by callers through setStartNewSong.
     */
    private boolean startNewSong = false;
    /**
     * freshStart stays true until the first successful prepareLists. While it is set, playSong
     * skips the audio focus request, so the first prepare happens without taking focus.
     */
    private boolean freshStart = true;
    /**
     * ongoingCall records that a call paused playback, so the idle state resumes only in that
     * case.
     */
    private boolean ongoingCall = false;
    /**
     * mediaPlayerLoaded becomes true once any song has been prepared. setActiveSongProgress seeks
     * the player only after that.
     */
    private boolean mediaPlayerLoaded = false;

    private final IBinder musicBind = new MusicBinder();

    /**
     * completed is set when a song ended and activateSong moved on. The next onPrepared clears it
     * when shuffle is on or repeat is "all".
     */
    private boolean completed = false;
    /**
     * notificationVisible tells whether the foreground notification is shown. Pause and skip pass
     * it to startOrUpdateNotification, so they redraw only a notification that is already on
     * screen.
     */
    private boolean notificationVisible = false;

    /**
     * This preference must be true before the library is scanned. Without it, the first load and
     * every refresh report an empty library.
     */
    private String writePermissionKey = "write_permission_granted";

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        // Order matters here: the player and the session must exist before the load task starts,
        // because prepareLists calls playSong and showNotification writes to the session.
        super.onCreate();

        //Initialize
        db = DatabaseHelper.getInstance(this);
        utilitiesHelper = UtilitiesHelper.getInstance(this);
        musicPlayerHelper = new MusicPlayerHelper(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //The notification's channel, which Android 8 and later require
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id is the app name string, the same id showNotification passes to
            // NotificationCompat.Builder. IMPORTANCE_LOW posts it without sound.
            notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.app_name),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        //Initialize mediaplayer
        initMusicPlayer();

        //Initialize mediasession
        initMediaSession();

        //Start to load data
        new LoadAndRefreshDataAsyncTask("load_music_player").execute();

        //Phonecall Listener
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            // Call state changes go to phoneStateListener, which pauses playback while a call
            // rings or is active.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        //Headphone unplug and plug listener
        IntentFilter intentPlugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // A single receiver takes both the headset plug broadcast and the becoming-noisy
        // broadcast, which the system sends when audio output is about to move to the speaker.
        IntentFilter intentUnplugFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(unplugHeadphonesReceiver, intentPlugFilter);
        registerReceiver(unplugHeadphonesReceiver, intentUnplugFilter);

        // With the true flag, changes to descendant URIs are reported as well, and each change
        // starts a full refreshMusicDatabase.
        mediaObserver = new MediaObserver(null);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        // Does nothing until listsLoaded is set. Because update is false, it never posts a
        // notification and at most caches cover art.
        startOrUpdateNotification(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleIntent routes media button intents to the session callback below. Any intent that
        // carries an action also goes through the deferral logic.
        if (intent != null) {

            MediaButtonReceiver.handleIntent(mediaSession, intent);

            if (intent.getAction() != null) {
                // Actions that arrive before the lists load are deferred. Only the latest one is
                // kept, and it is replayed after the first load (prepareLists) or a refresh.
                if (listsLoaded) {
                    startPlayerAction = false;
                    startPlayerAction(intent.getAction());
                } else {
                    startPlayerAction = true;
                    playerAction = intent.getAction();
                }
            }
        } else {
            // A START_STICKY restart delivers a null intent, so any deferred action is dropped.
            startPlayerAction = false;
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        //Stop listener
        if (phoneStateListener != null) {
            // Passing LISTEN_NONE detaches the call listener. Each listener is nulled after
            // unregistering so this block cannot run twice for it.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }

        if (unplugHeadphonesReceiver != null) {
            unregisterReceiver(unplugHeadphonesReceiver);
            unplugHeadphonesReceiver = null;
        }

        //Cancel notification
        cancelNotification();

        //Clean up media player
        mediaPlayer.stop();
        // Releasing frees the player's native resources. It is nulled afterwards, and no playback
        // method may run after this point.
        mediaPlayer.release();
        mediaPlayer = null;

        //Release media session and audio focus
        mediaSession.setActive(false);
        mediaSession.release();
        releaseAudioFocus();

        playing = false;
        // With update false, no notification is posted here.
        startOrUpdateNotification(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * The session takes hardware, headset and lock-screen transport controls and maps them onto
     * the same play, pause and skip methods the notification uses.
     */
    public void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "Music Player");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // The default handling turns a media button press into the onPlay, onPause or skip
                // callbacks below.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                // When paused, play resumes from the paused position. Otherwise playing is set
                // first so that onPrepared starts the freshly prepared song rather than leaving it
                // paused.
                if (paused) {
                    resumeSong();
                } else {
                    playing = true;
                    playSong();
                }
            }

            @Override
            public void onPause() {
                pauseSong();
            }

            @Override
            public void onSkipToNext() {
                // true moves forward and false moves back, through the same history, shuffle and
                // order rules used by the notification buttons.
                activateSong(true);
            }

            @Override
            public void onSkipToPrevious() {
                activateSong(false);
            }

            @Override
            public void onStop() {
                // When user presses Stop in lockscreen music controls
                cancelNotification();

                if (playing) {
                    pauseSong();
                }
            }
        });

        // The starting state is stopped with an unknown position. showNotification later replaces
        // it with paused or playing plus the current progress.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 888)
                .build();

        mediaSession.setPlaybackState(state);
        mediaSession.setActive(true);
    }

    public void initMusicPlayer() {
        // Any earlier player is released first, so calling this again never leaves two players
        // alive.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off. It
        // needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // These three listeners drive the rest of the flow: onPrepared starts or holds the song,
        // onCompletion moves on, and onError absorbs failures.
        mediaPlayer.setOnPreparedListener(onMediaPlayerPrepared);
        mediaPlayer.setOnCompletionListener(onMediaPlayerCompleted);
        mediaPlayer.setOnErrorListener(onErrorListener);
    }

    /**
     * Removes the foreground notification and pauses a playing song. It does not call stopSelf.
     */
    public void stopMusicService() {

        String stopService = "on";

        if (!notificationVisible || stopService.equals("on")) {
            cancelNotification();

            if (playing) {
                pauseSong();
            }
        }
    }

    /**
     * Dispatches one action string, and unknown keys match no case and do nothing. Play, next and
     * previous do nothing while the lists load or when the library is empty, because activeSong
     * may not be set then.
     */
    public void startPlayerAction(String key) {

        switch (key) {
            case LAUNCH_PLAYER_ACTION:
                // The home screen opens only when no activity is bound. FLAG_ACTIVITY_NEW_TASK is
                // required to start an activity from a service context.
                if (serviceCallbacks == null) {
                    Intent launchPlayerIntent = new Intent(this, HomeScreen.class);
                    launchPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchPlayerIntent);
                }
                break;
            case PLAY_PAUSE_ACTION:
                if (listsLoaded && !emptyMusicLibrary) {
                    if (playing) {
                        pauseSong();
                    } else if (paused) {
                        resumeSong();
                    } else {
                        playing = true;
                        playSong();
                    }
                }
                break;
            case NEXT_SONG_ACTION:
                if (listsLoaded && !emptyMusicLibrary) {
                    activateSong(true);
                }
                break;
            case PREVIOUS_SONG_ACTION:
                if (listsLoaded && !emptyMusicLibrary) {
                    activateSong(false);
                }
                break;
            case SHUFFLE_ACTION:
                if (shuffle.equals("on")) {
                    setShuffle("off");
                } else {
                    setShuffle("on");
                }
                break;
            case REPEAT_ACTION:
                // Each press advances the repeat mode one step in a cycle: "all" becomes "one",
                // "one" becomes "off", and "off" becomes "all" again.
                switch (repeat) {
                    case "all":
                        setRepeat("one");
                        break;
                    case "one":
                        setRepeat("off");
                        break;
                    case "off":
                        setRepeat("all");
                        break;
                }
                break;
            case STOP_SERVICE:
                cancelNotification();

                if (playing) {
                    pauseSong();
                }
                break;
        }
    }

    //Handle incoming phone calls
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Offhook and ringing both pause, but ongoingCall is set only if music was playing.
            // The idle state therefore resumes only music that the call stopped.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (playing) {
                        ongoingCall = true;
                        pauseSong();

                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Phone idle. Start playing.
                    if (ongoingCall) {
                        ongoingCall = false;
                        resumeSong();
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver unplugHeadphonesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Becoming noisy arrives when output is about to switch to the speaker, for example
            // when a wired headset is pulled.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                String isPauseOnHeadsetDisconnect = "on";

                if (playing && isPauseOnHeadsetDisconnect.equals("on")) {
                    headsetRemoved = true;
                    pauseSong();
                }
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The plug broadcast carries state 1 for plugged and 0 for unplugged, and -1
                // stands for a missing extra. An unplug is handled by the noisy branch above.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        break;
                    case 1:

                        String isResumeOnHeadsetConnect = "on";
                        if (headsetRemoved && isResumeOnHeadsetConnect.equals("on")) {
                            headsetRemoved = false;
                            resumeSong();
                        }
                        break;
                    default:
                }
            }
        }
    };

    /**
     * Asks for lasting focus on the music stream and reports whether it was granted. When focus is
     * denied, resumeSong and, after the first load, playSong start nothing.
     */
    public boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Focus held again: no earlier loss is left for AUDIOFOCUS_GAIN to resume.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusLost = false;
        }

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void releaseAudioFocus() {
        // After abandoning focus, onAudioFocusChange stops receiving changes for this request.
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Runs on the load task's background thread. It returns true only when the permission
     * preference is set and at least one song exists; on success it prepares the active song,
     * clears freshStart, marks the lists loaded and replays any deferred action.
     */
    public boolean prepareLists() {
        boolean result = false;

        if (preferences.getBoolean(writePermissionKey, false)) {

            //Refresh music database
            musicPlayerHelper.refreshMusicDatabase();

            //Start loading data
            if (refreshSongsAndPlaylists()) {

                //Play music
                playSong();

                //SetFreshStart false
                freshStart = false;

                //Already load lists to move on
                listsLoaded = true;

                //Trigger player action
                if (startPlayerAction) {
                    startPlayerAction = false;
                    startPlayerAction(playerAction);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds the list from database songs fetched with "yes" plus each file under the assets music
     * folder, sorts it, and finds the active song again by id. It returns false and leaves the old
     * list in place when the combined list is empty.
     */
    public boolean refreshSongsAndPlaylists() {

        //Arraylist with all songs
        // This runs in the background: the list is built apart from the one that the songs screen
        // holds, and becomes the service's list once sorted.
        List<Song> songsList = db.getAllSongs("yes");

        //Add assets music list
        try {

            String[] assets = getAssets().list("music");

            MediaMetadataRetriever metaRetriever;
            // Asset songs get ids from 999991 upward, counted in listing order on each reload. As
            // long as the listing is unchanged, the same asset keeps the same id.
            long id = 0;

            for (int x = 0; x < assets.length; x++) {

                AssetFileDescriptor afd = this
                        .getAssets()
                        .openFd("music/" + assets[x]);

                metaRetriever = new MediaMetadataRetriever();
                // An asset is read through its descriptor, offset and length because it has no
                // standalone file path.
                metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();

                Song song = new Song();
                song.setId(999990 + ++id);
                song.setName(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                song.setPath("music/" + assets[x]);
                // A missing duration makes parseInt throw. The catch below then ends the scan,
                // skipping this asset and every one after it.
                song.setDuration(Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                song.setAdded(0);
                song.setAvailable("yes");
                song.setFolder("music");
                song.setAlbum(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                song.setArtist(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                song.setGenre(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                metaRetriever.release();

                // Empty metadata falls back to placeholders: the file name without its extension
                // for the title, and fixed unknown labels for album, artist and genre.
                if (song.getName() == null || song.getName().equals("")) {
                    song.setName(UtilitiesHelper.stripExtension(assets[x]));
                }

                if (song.getAlbum() == null || song.getAlbum().equals("")) {
                    song.setAlbum("Unknown Album");
                }

                if (song.getArtist() == null || song.getArtist().equalsIgnoreCase("unknown") || song.getArtist().equals("")) {
                    song.setArtist("Unknown Artist");
                }

                if (song.getGenre() == null || song.getGenre().equals("")) {
                    song.setGenre("Unknown Genre");
                }

                // Favorite is "default" when a lyrics file with the same base name exists, for
                // example music/song.mp3 with lyrics/song.txt. playSong and
                // startOrUpdateNotification open only "default" songs from assets; every other
                // song is treated as a file path.
                String[] assetFiles = getResources().getAssets().list("lyrics");
                List<String> lyricsList = Arrays.asList(assetFiles);

                if (lyricsList.contains(UtilitiesHelper.stripExtension(assets[x]) + ".txt")) {
                    song.setFavorite("default");
                } else {
                    song.setFavorite("no");
                }

                songsList.add(song);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // This is the local list, not the field. The field changes only when the local list has
        // songs.
        if (songsList != null && !songsList.isEmpty()) {

            // Sorting happens before the search so that activeSongPosition matches the sorted
            // order.
            sortSongsListByName(songsList);
            this.songsList = songsList;

            //Check if active music from list is set
            boolean activeSongFound = false;

            for (int x = 0; x < songsList.size(); x++) {
                if (songsList.get(x).getId() == activeSongId) {
                    activeSongFound = true;
                    activeSongPosition = x;
                    this.activeSong = songsList.get(x);
                    songsList.get(x).setActive(true);
                    break;
                }
            }

            // If the earlier active song is gone, the first sorted song becomes active at position
            // 0 with progress 0.
            if (!activeSongFound) {
                this.activeSong = songsList.get(0);
                this.activeSongId = this.activeSong.getId();
                this.activeSongPosition = 0;
                this.activeSongProgress = 0;
            }

            // Passing false keeps the skip and shuffle history, pruned of songs that are no longer
            // present.
            resetSongsLists(false);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Marks the lists as unloaded, so playback actions are deferred, and then reloads in the
     * background. The bound activity is told to restart its thread before the reload starts.
     */
    public void refreshMusicDatabase() {
        listsLoaded = false;
        emptyMusicLibrary = false;

        if (serviceCallbacks != null) {
            serviceCallbacks.restartActivityThread();
        }

        new LoadAndRefreshDataAsyncTask("refresh_music_database").execute();
    }

    /**
     * Resets the player and prepares activeSong asynchronously; onPrepared starts it only if
     * playing is set. Because && binds tighter than ||, the null check on the player guards only
     * the focus branch.
     */
    public void playSong() {

        if (freshStart || requestAudioFocus() && getCurrentMediaPlayer() != null) {

            if (getCurrentMediaPlayer().isPlaying()) {
                getCurrentMediaPlayer().stop();
            }

            // reset returns the player to the idle state, which setDataSource requires.
            mediaPlayer.reset();

            try {
                // Songs tagged "default" are opened from the app's assets by descriptor. All
                // others are set by their path.
                if (activeSong.getFavorite().equals("default")) {
                    AssetFileDescriptor afd = this
                            .getAssets()
                            .openFd(activeSong.getPath());
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    afd.close();
                } else {
                    mediaPlayer.setDataSource(activeSong.getPath());
                }

                // prepareAsync returns at once, and onMediaPlayerPrepared runs once the source is
                // ready.
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();
                // A song that can't be opened doesn't play.
                playing = false;
            }
        }
    }

    /**
     * Sets paused even when nothing was playing. The notification is redrawn only if it is
     * visible, and after a focus loss the focus is kept so that a later gain can resume.
     */
    public void pauseSong() {
        playing = false;
        paused = true;

        if (getCurrentMediaPlayer() != null) {
            getCurrentMediaPlayer().pause();
        }

        startOrUpdateNotification(notificationVisible);

        if (!focusLost) {
            releaseAudioFocus();
        }
    }

    /**
     * Does nothing without audio focus. Otherwise the flags flip back before start, and the
     * notification is posted even if it was hidden.
     */
    public void resumeSong() {

        if (requestAudioFocus()) {
            playing = true;
            paused = false;

            getCurrentMediaPlayer().start();

            startOrUpdateNotification(true);

            if (serviceCallbacks != null) {
                serviceCallbacks.restartActivityThread();
            }
        }
    }

    /**
     * Chooses the next or previous song in this order: the stack for this direction, then a
     * shuffle pick, then the neighbour in list order, wrapping at both ends. For example, with
     * four songs and shuffle off, forward from position 3 gives 0 and back from 0 gives 3.
     */
    public void activateSong(boolean forward) {

        // The active copy follows the songs list. The next, previous and played history and the
        // shuffle pool are kept, so previous returns to the song left and shuffle avoids repeats.
        this.activeSongsList = new ArrayList<>(songsList);

        if (forward) {
            // The song being left is pushed so a skip in the opposite direction can return to it.
            previousSongsList.add(activeSongsList.get(activeSongPosition));
        } else {
            nextSongsList.add(activeSongsList.get(activeSongPosition));
        }

        activeSongsList.get(activeSongPosition).setActive(false);

        if (forward && !nextSongsList.isEmpty()) {
            // The top of the stack is used. If its id is no longer in the list, the position stays
            // where it is and the entry remains on the stack.
            int itemNo = nextSongsList.size() - 1;

            long id = nextSongsList.get(itemNo).getId();

            for (int x = 0; x < activeSongsList.size(); x++) {
                if (id == activeSongsList.get(x).getId()) {

                    this.activeSongPosition = x;
                    nextSongsList.remove(itemNo);
                    break;
                }
            }
        } else if (!forward && !previousSongsList.isEmpty()) {
            int itemNo = previousSongsList.size() - 1;

            long id = previousSongsList.get(itemNo).getId();

            for (int x = 0; x < activeSongsList.size(); x++) {
                if (id == activeSongsList.get(x).getId()) {

                    this.activeSongPosition = x;
                    previousSongsList.remove(itemNo);
                    break;
                }
            }
        } else if (shuffle.equals("on")) {
            // Shuffle applies in both directions once the stack for that direction is empty.
            this.activeSongPosition = randomSong();
        } else {
            if (forward && activeSongPosition + 1 < activeSongsList.size()) {
                this.activeSongPosition = this.activeSongPosition + 1;
            } else if (forward && activeSongPosition + 1 >= activeSongsList.size()) {
                this.activeSongPosition = 0;
            } else if (!forward && activeSongPosition - 1 >= 0) {
                this.activeSongPosition = this.activeSongPosition - 1;
            } else if (!forward && activeSongPosition - 1 < 0) {
                this.activeSongPosition = activeSongsList.size() - 1;
            }
        }

        activeSongsList.get(activeSongPosition).setActive(true);
        activeSong = activeSongsList.get(activeSongPosition);
        // Zeroing progress makes onPrepared seek the new song to its start.
        activeSongProgress = 0;

        playSong();

        startOrUpdateNotification(notificationVisible);
    }

    /**
     * Refills the active copy and the shuffle pool from songsList. With clearHistory false, an
     * entry in any of the three history lists stays only if a song with the same name is still
     * present; matching is by name, not by id.
     */
    public void resetSongsLists(boolean clearHistory) {

        this.activeSongsList = new ArrayList<>(songsList);
        this.randomSongsList = new ArrayList<>(songsList);

        if (clearHistory) {
            this.playedSongsList.clear();
            this.nextSongsList.clear();
            this.previousSongsList.clear();
        } else {

            //Check if songs list have removed songs
            Iterator<Song> itPlayed = playedSongsList.iterator();

            while (itPlayed.hasNext()) {
                Song song1 = itPlayed.next();
                boolean removed = true;

                for (int y = 0; y < activeSongsList.size(); y++) {
                    if (activeSongsList.get(y).getName().equals(song1.getName())) {
                        removed = false;
                        break;
                    }
                }

                if (removed) {
                    itPlayed.remove();
                }
            }

            Iterator<Song> itNext = nextSongsList.iterator();

            while (itNext.hasNext()) {
                Song song1 = itNext.next();
                boolean removed = true;

                for (int y = 0; y < activeSongsList.size(); y++) {
                    if (activeSongsList.get(y).getName().equals(song1.getName())) {
                        removed = false;
                        break;
                    }
                }

                if (removed) {
                    itNext.remove();
                }
            }

            Iterator<Song> itPrevious = previousSongsList.iterator();

            while (itPrevious.hasNext()) {
                Song song1 = itPrevious.next();
                boolean removed = true;

                for (int y = 0; y < activeSongsList.size(); y++) {
                    if (activeSongsList.get(y).getName().equals(song1.getName())) {
                        removed = false;
                        break;
                    }
                }

                if (removed) {
                    itPrevious.remove();
                }
            }
        }
    }

    public int randomSong() {

        Random rand = new Random();
        int position = 0;

        // With more than three songs, picks come from the pool without replacement, and a played
        // pick returns once the played list reaches 30% of the songs. Example with 10 songs: after
        // the third pick the played list holds 3, and since 3 >= 3.0 its oldest entry returns to
        // the pool. With three songs or fewer, any song may be picked, repeats included.
        if (activeSongsList.size() > 3) {
            int itemNo = rand.nextInt(randomSongsList.size());

            long id = randomSongsList.get(itemNo).getId();

            randomSongsList.remove(itemNo);

            // If the drawn id is not in the active list, the position stays 0.
            for (int x = 0; x < activeSongsList.size(); x++) {
                if (activeSongsList.get(x).getId() == id) {
                    position = x;
                    break;
                }
            }

            playedSongsList.add(activeSongsList.get(position));

            if (playedSongsList.size() >= activeSongsList.size() * .3) {
                randomSongsList.add(playedSongsList.get(0));
                playedSongsList.remove(0);
            }
        } else {
            position = rand.nextInt(activeSongsList.size());
        }

        return position;
    }

    public void setPreviousSong(Song song) {
        // A pick from the list: the songs that previous stepped back from no longer lie ahead.
        nextSongsList.clear();
        // Pushing the given song lets previous step back to it.
        previousSongsList.add(song);
    }

    /**
     * Builds the custom notification and, in the same pass, updates the session's playback state
     * and metadata, then puts the service in the foreground with it. Every button uses request
     * code 0; the PendingIntents stay distinct because their actions differ.
     */
    private Notification showNotification(Bitmap songCover) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_music_player);

        Intent launchPlayerIntent = new Intent(this, MusicService.class);
        launchPlayerIntent.setAction(LAUNCH_PLAYER_ACTION);
        PendingIntent launchPlayerPending = PendingIntent.getService(this, 0,
                launchPlayerIntent, 0);

        contentView.setOnClickPendingIntent(R.id.songLayout, launchPlayerPending);

        Intent playPauseIntent = new Intent(this, MusicService.class);
        playPauseIntent.setAction(PLAY_PAUSE_ACTION);
        PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0,
                playPauseIntent, 0);

        contentView.setOnClickPendingIntent(R.id.play, playPausePendingIntent);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(NEXT_SONG_ACTION);
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        contentView.setOnClickPendingIntent(R.id.nextSong, nextPendingIntent);

        Intent previousIntent = new Intent(this, MusicService.class);
        previousIntent.setAction(PREVIOUS_SONG_ACTION);
        PendingIntent previousPendingIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        contentView.setOnClickPendingIntent(R.id.previousSong, previousPendingIntent);

        Intent stopIntent = new Intent(this, MusicService.class);
        stopIntent.setAction(STOP_SERVICE);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        contentView.setOnClickPendingIntent(R.id.close, stopPendingIntent);

        contentView.setTextViewText(R.id.songName, activeSong.getName());
        contentView.setTextViewText(R.id.artistName, activeSong.getArtist());

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
        );

        // The play button shows the action a press will take: play while paused, pause otherwise.
        if (paused) {
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, activeSongProgress, 1.0f);
            contentView.setImageViewResource(R.id.play, R.drawable.ic_play);
        } else {
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, activeSongProgress, 1.0f);
            contentView.setImageViewResource(R.id.play, R.drawable.ic_pause);
        }

        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, activeSong.getDuration());
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeSong.getArtist());
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, activeSong.getAlbum());
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeSong.getName());

        // Without a decoded cover, a bundled placeholder is shown and the session gets no album
        // art.
        if (songCover != null) {
            contentView.setImageViewBitmap(R.id.songCover, songCover);
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, songCover);

        } else {
            contentView.setImageViewResource(R.id.songCover, R.drawable.image_album_art_black);
        }

        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setMetadata(metaBuilder.build());

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name));

        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setSmallIcon(R.drawable.ic_play);
        mBuilder.setContentIntent(launchPlayerPending);
        mBuilder.setContent(contentView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        }

        // The ticker text is set only when the song is not paused.
        if (!paused) {
            mBuilder.setTicker(activeSong.getName());
        }

        Notification notification = mBuilder.build();
        // startForeground shows this notification and keeps the service in the foreground. The
        // notify call in the callers uses the same id, so it replaces this notification rather
        // than adding a second one.
        startForeground(getResources().getInteger(R.integer.MUSIC_PLAYER_NOTIFICATION_ID), notification);

        return notification;
    }

    /**
     * Reads the active song's embedded picture on every call. Unchanged bytes reuse the cached
     * bitmap, and new bytes start a background decode whose task redraws the notification when it
     * finishes. With update false only the cover cache is refreshed; with true the notification is
     * posted and marked visible.
     */
    public void startOrUpdateNotification(boolean update) {

        if (listsLoaded && !emptyMusicLibrary) {

            Bitmap songCover = null;

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            if (activeSong.getFavorite().equals("default")) {
                try {
                    AssetFileDescriptor afd = this
                            .getAssets()
                            .openFd(activeSong.getPath());

                    mmr.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mmr.setDataSource(activeSong.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A song without embedded art leaves the cache as it is, and this pass shows the
            // placeholder.
            byte[] albumBitmap = mmr.getEmbeddedPicture();

            if (albumBitmap != null) {
                if (Arrays.equals(albumBitmap, this.notificationAlbumArt)) {
                    // A changed cover leaves songCover null for this pass, so the placeholder is
                    // drawn until LoadSongCoverAsyncTask posts the decoded image.
                    songCover = this.notificationSongCover;
                } else {
                    this.notificationAlbumArt = albumBitmap;
                    new LoadSongCoverAsyncTask().execute();
                }
            }

            // release() declares IOException in the SDK this builds against.
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (update) {
                notificationVisible = true;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(
                        getResources().getInteger(R.integer.MUSIC_PLAYER_NOTIFICATION_ID),
                        showNotification(songCover));
            }
        }
    }

    public void cancelNotification() {
        notificationVisible = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }


    /**
     * Sorts in place by the favorite tag and then by name, both ignoring case, and returns the
     * same list. For example, "default" sorts before "no", so asset songs with lyrics come first.
     */
    public List<Song> sortSongsListByName(List<Song> inputList) {
        Comparator<Song> comparator = new Comparator<Song>() {
            @Override
            public int compare(Song object1, Song object2) {
                int value = object1.getFavorite().compareToIgnoreCase(object2.getFavorite());

                if (value == 0) {
                    value = object1.getName().compareToIgnoreCase(object2.getName());
                }
                return value;
            }
        };

        Collections.sort(inputList, comparator);

        return inputList;
    }

    /**
     * A single task class handles several jobs chosen by type; only the two loading types are
     * started in this file. The update types read the song and songsList fields of the task.
     */
    private class LoadAndRefreshDataAsyncTask extends AsyncTask<Void, Integer, String> {

        String type;
        Song song;
        List<Song> songsList;
        boolean musicLibraryLoaded;

        public LoadAndRefreshDataAsyncTask(String type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {

            switch (type) {
                case "load_music_player":
                    // On success prepareLists sets listsLoaded itself. A failure is recorded in
                    // onPostExecute.
                    musicLibraryLoaded = prepareLists();
                    break;
                case "refresh_music_database":
                    if (preferences.getBoolean(writePermissionKey, false)) {

                        //Refresh music database
                        musicPlayerHelper.refreshMusicDatabase();

                        //Start loading data
                        musicLibraryLoaded = refreshSongsAndPlaylists();
                    } else {
                        musicLibraryLoaded = false;
                    }

                    break;
                case "update_song":
                    db.updateSong(this.song);
                    break;
                case "update_songs":
                    db.updateSongs(this.songsList);
                    break;
                default:
                    break;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {

            // onPostExecute runs on the main thread, so the flags and activity callbacks here are
            // updated there.
            switch (type) {
                case "load_music_player":
                    // An empty or unpermitted library still counts as loaded, so later actions are
                    // dropped by the empty-library checks rather than deferred.
                    if (!musicLibraryLoaded) {
                        emptyMusicLibrary = true;
                        listsLoaded = true;

                        if (serviceCallbacks != null) {
                            serviceCallbacks.onEmptyMusicLibrary(true);
                        }
                    }

                    startOrUpdateNotification(false);

                    break;
                case "refresh_music_database":
                    if (!musicLibraryLoaded) {
                        emptyMusicLibrary = true;
                        listsLoaded = true;

                        if (serviceCallbacks != null) {
                            serviceCallbacks.onEmptyMusicLibrary(true);
                        }
                    } else {
                        emptyMusicLibrary = false;
                        listsLoaded = true;

                        if (serviceCallbacks != null) {
                            serviceCallbacks.onEmptyMusicLibrary(false);
                        }
                    }

                    //Trigger player action
                    if (startPlayerAction) {
                        startPlayerAction = false;
                        startPlayerAction(playerAction);
                    }

                    startOrUpdateNotification(false);

                    if (serviceCallbacks != null) {
                        serviceCallbacks.restartActivityThread();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Passes notificationAlbumArt and a 100dp size to the helper, then caches the result. A
     * failure only prints, leaving the cover null, which shows the placeholder.
     */
    private class LoadSongCoverAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap cover = null;

            try {
                cover = UtilitiesHelper.decodeSampledBitmapFromResource(notificationAlbumArt, utilitiesHelper.dpToPixels(100), utilitiesHelper.dpToPixels(100));
                notificationSongCover = cover;

            } catch (Exception e) {
                System.err.print(e.getMessage());
            }

            return cover;
        }

        @Override
        protected void onPostExecute(Bitmap cover) {

            // The decoded cover is drawn only if the notification is still shown, so a hidden
            // notification is not brought back.
            if (notificationVisible) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(
                        getResources().getInteger(R.integer.MUSIC_PLAYER_NOTIFICATION_ID),
                        showNotification(cover));
            }
        }
    }

    public MediaPlayer.OnPreparedListener onMediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // The song starts only when playing is set. Otherwise it stays prepared and waits as
            // paused.
            if (playing) {
                mediaPlayer.start();
            } else {
                paused = true;
            }

            // restartSong is set by repeat-one and by the stop after the last song. Otherwise the
            // player seeks to the saved activeSongProgress. activateSong zeroes that value, so a
            // new song starts at 0, while the first load after startup resumes at the stored
            // position.
            if (restartSong) {
                mediaPlayer.seekTo(0);
            } else {
                mediaPlayer.seekTo(activeSongProgress);
            }

            mediaPlayerLoaded = true;

            // completed marks the song that ended; it is cleared here once the next song is ready.
            if ((shuffle.equals("on") || repeat.equals("all")) && completed) {
                completed = false;
            }

            // The flag is raised only when an activity is bound to observe it.
            if (serviceCallbacks != null) {
                startNewSong = true;
                serviceCallbacks.restartActivityThread();
            }
        }
    };

    /**
     * A track counts as finished only when fewer than 200 ms remain. Example: a duration of 180000
     * and a position of 179900 leave 100 ms, which counts as the end, while a completion reported
     * earlier is ignored.
     */
    private MediaPlayer.OnCompletionListener onMediaPlayerCompleted = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            //Check if playback has reached the end of a track
            if (getCurrentMediaPlayer().getDuration()
                    - getCurrentMediaPlayer().getCurrentPosition() < 200) {

                // Repeat one replays the same song in place without preparing it again.
                if (repeat.equals("one")) {
                    restartSong = true;
                    startNewSong = false;

                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else if (shuffle.equals("off") && repeat.equals("off")
                        && activeSongPosition + 1 == activeSongsList.size()) {
                    //If we are on last song stop music
                    // restartSong makes a later play start the song over, not at its end.
                    restartSong = true;
                    startNewSong = false;
                    playing = false;
                } else {
                    restartSong = false;
                    // Any other case moves on exactly as a forward skip would, with history and
                    // shuffle included.
                    activateSong(true);
                    completed = true;
                }
            }
        }
    };

    public MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    /**
     * Returned from onBind. A bound client calls getService to reach this instance directly, which
     * works only within the same process.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    class MediaObserver extends ContentObserver {

        public MediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Both forms of onChange end here, so every media store change triggers a full reload.
            refreshMusicDatabase();
        }
    }

    /**
     * Permanent and transient losses pause alike and set focusLost. A later gain resumes only
     * after such a pause and otherwise restores full volume after ducking. Ducking lowers the
     * volume to 0.1 and keeps playing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        //Check audio focus states
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (focusLost) {
                    focusLost = false;
                    resumeSong();
                } else if (mediaPlayer != null) {
                    //Else adjust to default volume
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (playing) {
                    focusLost = true;
                    pauseSong();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (playing) {
                    focusLost = true;
                    pauseSong();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //Lower the volume, keep playing
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    //Interface
    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    /**
     * Implemented by the bound activity. onEmptyMusicLibrary reports whether a load found songs,
     * and restartActivityThread is called after loads, refreshes, resumes and prepares.
     */
    public interface ServiceCallbacks {
        void onEmptyMusicLibrary(boolean value);

        void restartActivityThread();
    }

    //Getters
    //Media Player
    public MediaPlayer getCurrentMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean value) {
        this.playing = value;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        this.paused = value;
    }

    public boolean getStartNewSong() {
        return startNewSong;
    }

    public void setStartNewSong(boolean value) {
        this.startNewSong = value;
    }

    public boolean getListsLoaded() {
        return listsLoaded;
    }

    public boolean getEmptyMusicLibrary() {
        return emptyMusicLibrary;
    }

    //Music list
    public List<Song> getMusicList() {
        return songsList;
    }

    public void setMusicList(List<Song> list) {
        // Replacing the list does not touch activeSongsList or the shuffle pool. The next skip
        // copies the new list, and resetSongsLists rebuilds the pool.
        this.songsList = list;
    }

    //Player methods
    public void muteAudio(boolean value) {
        // Muting only sets the player volume to zero, so the song keeps playing and its position
        // keeps advancing.
        if (value) {
            getCurrentMediaPlayer().setVolume(0f, 0f);
        } else {
            getCurrentMediaPlayer().setVolume(1f, 1f);
        }
    }

    //Misc
    public int getActiveSongPosition() {
        return activeSongPosition;
    }

    public void setActiveSongPosition(int value) {
        this.activeSongPosition = value;
    }

    public int getActiveSongProgress() {

        // Reads the player position in milliseconds and stores it. A position past the recorded
        // duration reads as 0; for example, a duration of 200000 with a position of 200050 returns
        // 0.
        this.activeSongProgress = getCurrentMediaPlayer().getCurrentPosition();

        if (activeSongProgress > activeSong.getDuration()) {
            this.activeSongProgress = 0;
        }

        return this.activeSongProgress;
    }

    public void setActiveSongProgress(int value) {
        // The value is stored even before any prepare. In that case the next onPrepared seeks to
        // it instead.
        this.activeSongProgress = value;

        if (mediaPlayerLoaded && getCurrentMediaPlayer() != null) {
            getCurrentMediaPlayer().seekTo(this.activeSongProgress);
        }
    }

    public Song getActiveSong() {
        return activeSong;
    }

    public void setActiveSong(Song song) {
        // Sets the song without preparing it. playSong must follow for the audio to change.
        this.activeSong = song;
    }

    public String getShuffle() {
        return shuffle;
    }

    public void setShuffle(String value) {
        // Refreshes only the cover cache, because update is false.
        this.shuffle = value;
        startOrUpdateNotification(false);
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String value) {
        this.repeat = value;
        // Refreshes only the cover cache, because update is false.
        startOrUpdateNotification(false);
    }
}
