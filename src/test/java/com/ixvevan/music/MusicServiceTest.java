/*
 * Drives MusicService directly, checking playback state, the active song and the posted
 * notification. The inputs are onStartCommand intents, notification button taps, its media session
 * callback and system events such as calls, headphone broadcasts and audio focus changes. Every
 * test starts from the library built in setUp: the bundled song, Blue (185 s) and Cyan (60 s),
 * played in that order when shuffle is off. After a command the main looper is usually idled, so
 * that work the service posts there runs before the assertions read its state.
 */
package com.ixvevan.music;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * The Robolectric application, used to reach system services and to capture the services and
     * activities the code under test starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned only by start(), so every helper that reads it needs start() to have run first.
     */
    private MusicService service;

    /** The device's decoder finds 400 x 400 cover art embedded in every song. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetrieverWithArt extends ShadowMediaMetadataRetriever {
        @Implementation
        protected byte[] getEmbeddedPicture() throws IOException {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Encodes a real PNG on each call so the service's decoder gets a decodable image; the
            // 400-pixel width is what the cover test expects to come back smaller.
            ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", png);
            return png.toByteArray();
        }
    }

    @Before
    public void setUp() {
        // Runs before every test, so each one gets the same three-song library: the bundled song
        // lasting 3000 ms, Blue at 185000 ms and Cyan at 60000 ms, ordered bundled, Blue, Cyan
        // with shuffle off.
        Device.reset(true);
        Device.grantStorage();
        Device.bundledSongDecodes(3000);
        Device.addFile("/sdcard/Music/b.mp3", "Blue", "Band", 185000);
        Device.addFile("/sdcard/Music/c.mp3", "Cyan", "Choir", 60000);
    }

    private void start() {
        // Kept out of setUp so that a test can first hold tasks or register file errors, before
        // the service exists and loads the library.
        service = Device.startService();
    }

    private void send(String action) {
        // Flags 0 and start id 1 are fixed for every command; idling the main looper afterwards
        // lets whatever the service posted run before the caller asserts.
        service.onStartCommand(new Intent(action), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private ShadowMediaPlayer player() {
        // Asks the service for its player on every call instead of keeping one, so it always
        // reflects the player the service holds at that moment.
        return shadowOf(service.getCurrentMediaPlayer());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the resource integer the service posts under; the lookup gives null once the
        // notification is cancelled, which the close and stop checks rely on.
        return shadowOf(manager).getNotification(app.getResources().getInteger(R.integer.MUSIC_PLAYER_NOTIFICATION_ID));
    }

    private View notificationView() {
        // Inflates the notification's RemoteViews into a real view tree, so texts, drawables and
        // click handlers can be inspected; each call builds a fresh tree from the latest
        // notification.
        return notification().contentView.apply(app, null);
    }

    /** Plays to the end of the active song, whose progress the songs screen reads on the way. */
    private void finishSong() {
        // For the 3000 ms bundled song this seeks to 2950 ms; the 100 ms idle below then carries
        // playback past 3000 so the end of the song is reached.
        service.getCurrentMediaPlayer().seekTo(service.getActiveSong().getDuration() - 50);
        ShadowLooper.idleMainLooper();
        service.getActiveSongProgress();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void atASongsEndTheNextPlaysAndAfterTheLastWithRepeatOffItStops() {
        // Shuffle off fixes the order bundled, Blue, Cyan; the first song end runs under the
        // default repeat, and the later ones under repeat off.
        start();
        service.setShuffle("off");
        send(MusicService.PLAY_PAUSE_ACTION);
        assertTrue(service.isPlaying());

        finishSong();
        assertEquals("Blue", service.getActiveSong().getName());
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // With repeat off, Cyan is last, so its end must stop playback rather than wrap around to
        // the bundled song.
        service.setRepeat("off");
        finishSong();
        assertEquals("Cyan", service.getActiveSong().getName());
        assertTrue(service.isPlaying());
        finishSong();
        assertEquals("Cyan", service.getActiveSong().getName());
        assertFalse(service.isPlaying());
        // Play after that stop starts the song over.
        send(MusicService.PLAY_PAUSE_ACTION);
        // The extra 100 ms lets the restarted song get going; a position under 1000 ms shows it
        // began again rather than resuming at Cyan's end.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentMediaPlayer().getCurrentPosition() < 1000);
    }

    @Test
    public void atASongsEndRepeatOneRestartsIt() {
        start();
        service.setShuffle("off");
        send(MusicService.PLAY_PAUSE_ACTION);
        service.setRepeat("one");
        finishSong();
        // With repeat one the bundled song stays active, and a position under 1000 ms shows it
        // started over instead of staying at 2950 ms.
        assertEquals(Device.BUNDLED, service.getActiveSong().getName());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentMediaPlayer().getCurrentPosition() < 1000);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A tap on a notification button: the service intent it sends. */
    private Intent tap(int id) {
        // Clicking the inflated button fires its pending intent, which only queues a service
        // start; the test then pops that intent and hands it to onStartCommand itself.
        notificationView().findViewById(id).performClick();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsReachTheService() {
        start();
        service.setShuffle("off");
        send(MusicService.PLAY_PAUSE_ACTION);
        View view = notificationView();
        // The bundled song has no artist tag, so the label falls back to "Unknown Artist", and
        // with no embedded art the cover is the default black image.
        assertEquals(Device.BUNDLED, text(view, R.id.songName));
        assertEquals("Unknown Artist", text(view, R.id.artistName));
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) view.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.image_album_art_black, shadowOf(((ImageView) view.findViewById(R.id.songCover)).getDrawable()).getCreatedFromResId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-null channel for the notification's channel id shows that the service registered
        // the channel it posts on.
        assertTrue(manager.getNotificationChannel(notification().getChannelId()) != null);

        Intent playPause = tap(R.id.play);
        assertEquals(MusicService.class.getName(), playPause.getComponent().getClassName());
        // Feeding the captured intent back in proves the button's intent names an action the
        // service acts on, here toggling to pause.
        service.onStartCommand(playPause, 0, 1);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) notificationView().findViewById(R.id.play)).getDrawable()).getCreatedFromResId());

        service.onStartCommand(tap(R.id.nextSong), 0, 1);
        assertEquals("Blue", service.getActiveSong().getName());
        assertEquals("Blue", text(notificationView(), R.id.songName));
        service.onStartCommand(tap(R.id.previousSong), 0, 1);
        assertEquals(Device.BUNDLED, service.getActiveSong().getName());

        service.onStartCommand(tap(R.id.songLayout), 0, 1);
        // The song area opens HomeScreen rather than sending an action back to the service.
        assertEquals(HomeScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        service.onStartCommand(tap(R.id.close), 0, 1);
        assertNull(notification());
    }

    @Test
    @Config(shadows = ShadowRetrieverWithArt.class)
    public void theNotificationCarriesTheSongsDecodedCover() {
        start();
        send(MusicService.PLAY_PAUSE_ACTION);
        ImageView cover = notificationView().findViewById(R.id.songCover);
        BitmapDrawable art = (BitmapDrawable) cover.getDrawable();
        // The shadow supplies 400-pixel art, so a width of at least 100 and under 400 shows the
        // cover was decoded and then made smaller before going into the notification.
        assertTrue(art.getBitmap().getWidth() >= 100 && art.getBitmap().getWidth() < 400);
    }

    @Test
    public void aSongWhoseFileIsGoneDoesNotPlayAndTheServiceGoesOn() {
        // Both the player and the metadata retriever fail on b.mp3, so Blue behaves like a listed
        // song whose file is gone.
        DataSource gone = DataSource.toDataSource("/sdcard/Music/b.mp3");
        ShadowMediaPlayer.addException(gone, new IOException("No such file"));
        ShadowMediaMetadataRetriever.addException(gone, new IllegalArgumentException("No such file"));
        start();
        service.setShuffle("off");
        send(MusicService.PLAY_PAUSE_ACTION);
        // Moving to Blue still makes it the active song and updates the notification, but its
        // failed load leaves playback stopped.
        send(MusicService.NEXT_SONG_ACTION);
        assertEquals("Blue", service.getActiveSong().getName());
        assertFalse(service.isPlaying());
        assertEquals("Blue", text(notificationView(), R.id.songName));
        // Next and then play reach Cyan, whose file is fine, so the service keeps working after
        // the failure.
        send(MusicService.NEXT_SONG_ACTION);
        send(MusicService.PLAY_PAUSE_ACTION);
        assertEquals("Cyan", service.getActiveSong().getName());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anActionBeforeTheLibraryIsLoadedRunsOnceItIs() {
        // Held tasks keep the library load from finishing, so the play request below arrives
        // before there is anything to play.
        Device.holdTasks();
        start();
        send(MusicService.PLAY_PAUSE_ACTION);
        assertFalse(service.isPlaying());
        // Running the held tasks finishes the load, and the deferred play then starts the player
        // without another command.
        Device.runHeldTasks();
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void theShuffleAndRepeatActionsSwitchThem() {
        start();
        // Shuffle starts on, so one toggle gives "off"; repeat cycles all, one, off, and back to
        // all.
        send(MusicService.SHUFFLE_ACTION);
        assertEquals("off", service.getShuffle());
        send(MusicService.SHUFFLE_ACTION);
        assertEquals("on", service.getShuffle());
        send(MusicService.REPEAT_ACTION);
        assertEquals("one", service.getRepeat());
        send(MusicService.REPEAT_ACTION);
        assertEquals("off", service.getRepeat());
        send(MusicService.REPEAT_ACTION);
        assertEquals("all", service.getRepeat());
    }

    /** A headset or lock-screen button, as the system hands it to the service's media session. */
    private void mediaButton(int keyCode) {
        // Reaches the framework callback that the compat session registered, through the private
        // fields "mediaSession" and "mCallback"; if either is renamed, getField throws and every
        // media button check fails.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        Object handler = ReflectionHelpers.getField(session.getMediaSession(), "mCallback");
        MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
        // Only a key-down event is sent, as the system delivers a button press to the session.
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theMediaSessionPlaysPausesSkipsAndStops() {
        // The bundled song takes half a second to prepare: the first play comes before that.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("bundled"), new ShadowMediaPlayer.MediaInfo(3000, 500));
        start();
        service.setShuffle("off");
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        // The media info above gives a 500 ms prepare, so 600 ms is enough for the player to reach
        // STARTED.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Blue", service.getActiveSong().getName());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(Device.BUNDLED, service.getActiveSong().getName());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        // Stop does more than pause: it also cancels the notification.
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(service.isPlaying());
        assertNull(notification());
    }

    @Test
    public void aCallPausesAndItsEndResumes() {
        start();
        send(MusicService.PLAY_PAUSE_ACTION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The test asserts straight after this call with no looper idle, so the service's reaction
        // to ringing happens inside setCallState.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void unpluggingHeadphonesPausesAndPluggingThemBackResumes() {
        start();
        send(MusicService.PLAY_PAUSE_ACTION);
        // The broadcast reaches the service's receiver only after the main looper is idled.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertFalse(service.isPlaying());
        // A "state" extra of 1 is a plug-in, which the service answers by resuming.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
    }

    @Test
    public void losingAudioFocusPausesRegainingResumesAndADuckLowersTheVolume() {
        start();
        send(MusicService.PLAY_PAUSE_ACTION);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request, the one the service made when playback
        // started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duck lowers the volume to 0.1 while play goes on, and the gain below puts it back to
        // 1.
        assertEquals(0.1f, player().getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player().getLeftVolume(), 0);

        // Once the user has played and paused again, regaining focus leaves the pause alone.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        send(MusicService.PLAY_PAUSE_ACTION);
        assertTrue(service.isPlaying());
        send(MusicService.PLAY_PAUSE_ACTION);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }
}
