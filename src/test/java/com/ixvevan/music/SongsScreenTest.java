/*
 * Opens SongsScreen against a running MusicService and checks the song list, the playback bar and
 * the toolbar menu through real clicks, touches and looper time. setUp only resets the device, so
 * each test builds its own library with library() or Device calls, which allows the empty and
 * no-permission cases. open() then starts the service and the screen together. Because the next
 * and previous buttons read touch timing, press() sends raw motion events and moves the clock
 * forward, while click() performs a plain click; assertions read both the service's state and the
 * views it drives.
 */
package com.ixvevan.music;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvevan.music._utilities.DialogTextReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MusicService service;
    /**
     * Kept so that a test can walk the activity through pause, stop and destroy and then look at
     * the service afterwards.
     */
    private ActivityController<SongsScreen> controller;
    private SongsScreen screen;

    @Before
    public void setUp() {
        // Only the reset happens here; each test adds its own songs and permission before calling
        // open().
        Device.reset(true);
    }

    /** The bundled song (3 s) and two device songs, sorted: bundled first, then by name. */
    private void library() {
        Device.grantStorage();
        Device.bundledSongDecodes(3000);
        Device.addFile("/sdcard/Music/b.mp3", "Blue", "Band", 185000);
        Device.addFile("/sdcard/Music/c.mp3", "Cyan", "Choir", 60000);
    }

    private void open() {
        service = Device.startService();
        controller = Device.openSongsScreen(service);
        // The screen is taken from the controller once it is open, so every view lookup below
        // needs open() to have run first.
        screen = controller.get();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the whole window, so it finds views outside the content layout as well, such as
        // the playback bar texts.
        return text(screen.getWindow().getDecorView(), id);
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
        // throw here; that is why the four-song test asks for a taller screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(service.getCurrentMediaPlayer());
    }

    private void press(int id, long millis) {
        View button = screen.findViewById(id);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A hold of 0 ms skips the loop and makes a plain tap; 1000 ms runs ten 100 ms steps while
        // the button is held down.
        for (long held = 0; held < millis; held += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The up event keeps the original down time, so the button sees one gesture lasting the
        // whole hold.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Past the double-tap timeout, so that the next press is a tap of its own.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private View menuIcon(int item) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The menu items use custom action views, so the click goes to the icon inside the view,
        // not to the menu item.
        return toolbar.getMenu().findItem(item).getActionView().findViewById(R.id.icon);
    }

    @Test
    public void theLibraryShowsLoadingThenTheSongsAndTheActiveOne() {
        library();
        // Held tasks keep the scan from finishing, so the loading layout can be seen before the
        // songs arrive.
        Device.holdTasks();
        open();
        assertEquals(View.VISIBLE, visibility(R.id.loadingLayout));
        Device.runHeldTasks();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        assertEquals(View.GONE, visibility(R.id.loadingLayout));
        assertEquals(View.GONE, visibility(R.id.empty_library_layout));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Device.BUNDLED, text(row(0), R.id.name));
        assertEquals("Unknown Artist", text(row(0), R.id.info));
        // Durations show as minutes and seconds: 3000 ms gives 0:03 and 185000 ms gives 3:05.
        assertEquals("0:03", text(row(0), R.id.duration));
        assertEquals("Blue", text(row(1), R.id.name));
        assertEquals("Band", text(row(1), R.id.info));
        assertEquals("3:05", text(row(1), R.id.duration));
        // A row without the lyrics icon keeps its name beside the duration, at the right edge.
        View name = row(1).findViewById(R.id.name);
        View duration = row(1).findViewById(R.id.duration);
        assertTrue(name.getWidth() > 0 && name.getRight() <= duration.getLeft());
        assertEquals(row(1).getWidth() - row(1).getPaddingRight(), duration.getRight());
        // Each row background is a ripple whose first layer colour marks the active row, here the
        // bundled song, apart from the other rows.
        ColorDrawable active = (ColorDrawable) ((RippleDrawable) row(0).getBackground()).getDrawable(0);
        assertEquals(0x80FFFFFF, active.getColor());
        ColorDrawable inactive = (ColorDrawable) ((RippleDrawable) row(1).getBackground()).getDrawable(0);
        assertEquals(0xFF1E2A38, inactive.getColor());

        assertEquals(Device.BUNDLED + " - Unknown Artist", text(R.id.song_info));
        assertEquals("0:03", text(R.id.song_duration));
    }

    @Test
    public void withoutPermissionTheLibraryIsEmptyAndRefreshAsksForIt() {
        // Storage is never granted here, so despite the file and the bundled song the list comes
        // up empty.
        Device.bundledSongDecodes(3000);
        Device.addFile("/sdcard/Music/b.mp3", "Blue", "Band", 185000);
        open();
        assertEquals(View.VISIBLE, visibility(R.id.empty_library_layout));
        assertEquals(View.GONE, visibility(R.id.loadingLayout));

        // Refresh asks for the permission; the test then grants it and calls the result handler
        // itself with the same request code.
        click(R.id.refresh_library);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(8080, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(8080, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        assertEquals(View.GONE, visibility(R.id.empty_library_layout));
        // After the grant the scan finds two songs, the bundled one and Blue.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Blue", text(row(1), R.id.name));
    }

    @Test
    public void withNoMusicFoundTheLibraryIsEmpty() {
        // Storage is granted but no file is added and the bundled song is not set up, so the empty
        // layout shows.
        Device.grantStorage();
        open();
        assertEquals(View.VISIBLE, visibility(R.id.empty_library_layout));
        assertEquals(View.GONE, visibility(R.id.loadingLayout));
    }

    @Test
    public void aChangeInTheDevicesMediaRescans() {
        library();
        open();
        Device.removeFile("/sdcard/Music/b.mp3");
        Device.addFile("/sdcard/Music/a.mp3", "Amber", "Alto", 90000);
        // Tasks are held only after the screen has loaded, so just the rescan set off by the
        // change notification gets queued.
        Device.holdTasks();
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // While the rescan runs in the background, the list on screen still answers a tap.
        Device.heldTasks.remove(0).run();
        row(0).findViewById(R.id.detail).performClick();
        Device.runHeldTasks();
        DialogTextReader dialog = (DialogTextReader) screen.getFragmentManager().findFragmentByTag("TextReaderDialog");
        assertEquals(Device.BUNDLED, text(dialog.getView(), R.id.name));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // Once the rescan finishes, b.mp3 is gone and Amber sorts before Cyan, giving bundled,
        // Amber, Cyan.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Amber", text(row(1), R.id.name));
        assertEquals("Cyan", text(row(2), R.id.name));
    }

    @Test
    public void thePlayButtonPlaysPausesAndResumes() {
        library();
        // The bundled song takes half a second to prepare: the first press comes before that.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("bundled"), new ShadowMediaPlayer.MediaInfo(3000, 500));
        open();
        click(R.id.play);
        // The service counts as playing at once, even though the player only reaches STARTED after
        // the 600 ms wait below.
        assertTrue(service.isPlaying());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        click(R.id.play);
        assertFalse(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        click(R.id.play);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void aTapOnASongPlaysItFromTheStart() {
        library();
        open();
        row(1).performClick();
        ShadowLooper.idleMainLooper();
        // Moves Blue 60 s in, so that the check below can show Cyan does not take over that
        // position.
        service.setActiveSongProgress(60000);
        row(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Cyan", service.getActiveSong().getName());
        assertEquals(DataSource.toDataSource("/sdcard/Music/c.mp3"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // Cyan's file is loaded, and a position under 1000 ms shows the tap starts it from zero.
        assertTrue(service.getCurrentMediaPlayer().getCurrentPosition() < 1000);
        assertEquals("Cyan - Choir", text(R.id.song_info));
        assertEquals("1:00", text(R.id.song_duration));
    }

    private long interstitials() {
        // Counts log entries from the ad library that begin "loadAd interstitial"; tests compare
        // against a count taken earlier, since opening the screen may log some already.
        return ShadowLog.getLogsForTag("MobileAds").stream().filter(log -> log.msg.startsWith("loadAd interstitial")).count();
    }

    @Test
    public void nextAndPreviousTapsMoveInOrderOrAtRandomAndEveryThirdShowsAnAd() {
        library();
        open();
        // Shuffle starts on, so this click turns it off and the order becomes bundled, Blue, Cyan.
        click(R.id.shuffle);
        assertEquals("off", service.getShuffle());
        long shown = interstitials();
        press(R.id.next, 0);
        assertEquals("Blue - Band", text(R.id.song_info));
        press(R.id.next, 0);
        assertEquals("Cyan", service.getActiveSong().getName());
        // Two next taps have not yet loaded an interstitial.
        assertEquals(shown, interstitials());
        press(R.id.next, 0);
        assertEquals(Device.BUNDLED, service.getActiveSong().getName());
        // The third tap wraps from Cyan to the bundled song under repeat all, and loads exactly
        // one interstitial.
        assertEquals(shown + 1, interstitials());
        // Previous from the first song wraps back to Cyan, whose row at position 2 now gets the
        // active colour.
        press(R.id.previous, 0);
        assertEquals("Cyan", service.getActiveSong().getName());
        assertTrue(row(2).getBackground() instanceof RippleDrawable);
        assertEquals(0x80FFFFFF, ((ColorDrawable) ((RippleDrawable) row(2).getBackground()).getDrawable(0)).getColor());

        click(R.id.shuffle);
        assertEquals("on", service.getShuffle());
        boolean outOfOrder = false;
        for (int i = 0; i < 30; i++) {
            int before = service.getActiveSongPosition();
            press(R.id.next, 0);
            // With three songs the in-order successor of position p is (p + 1) % 3, for example 2
            // to 0; a single step off that rule is enough to pass.
            outOfOrder |= service.getActiveSongPosition() != (before + 1) % 3;
        }
        assertTrue(outOfOrder);
        // Previous goes back to the song that shuffle left.
        for (int i = 0; i < 5; i++) {
            int before = service.getActiveSongPosition();
            press(R.id.next, 0);
            press(R.id.previous, 0);
            assertEquals(before, service.getActiveSongPosition());
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void afterAPickFromTheListNextAndTheSongsEndGoOnFromThePickedSong() {
        library();
        Device.addFile("/sdcard/Music/d.mp3", "Dusk", "Duo", 90000);
        open();
        click(R.id.shuffle);
        // With shuffle on, the pick is Dusk, the fourth row; two nexts and two previous taps must
        // come back to it.
        row(3).performClick();
        press(R.id.next, 0);
        press(R.id.next, 0);
        press(R.id.previous, 0);
        press(R.id.previous, 0);
        assertEquals("Dusk", service.getActiveSong().getName());
        // Picking the bundled song and seeking it to 2950 ms makes it end within the 200 ms idle,
        // and with repeat all the next song is Blue.
        row(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("all", service.getRepeat());
        service.getCurrentMediaPlayer().seekTo(2950);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Blue", service.getActiveSong().getName());
    }

    @Test
    public void holdingSeeksInGrowingStepsClampedToTheSongAndDraggingSeeks() {
        library();
        open();
        // The bundled song lasts 3 s: steps of 0.5, 1 and 1.5 s reach its end.
        press(R.id.next, 1000);
        // Holding next seeks within the song instead of skipping it, so the bundled song stays
        // active.
        assertEquals(Device.BUNDLED, service.getActiveSong().getName());
        // The steps add up to exactly 3000 ms and the seek stops at the duration; holding previous
        // likewise stops at 0.
        assertEquals(3000, service.getActiveSongProgress());
        press(R.id.previous, 1000);
        assertEquals(0, service.getActiveSongProgress());

        SeekBar seekBar = screen.findViewById(R.id.music_seek_bar);
        long now = SystemClock.uptimeMillis();
        // A touch at half the bar's width puts the 3000 ms song somewhere between 1000 and 2000
        // ms, and the player must seek to the same value as the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, 5, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(seekBar.getProgress() > 1000 && seekBar.getProgress() < 2000);
        assertEquals(seekBar.getProgress(), service.getCurrentMediaPlayer().getCurrentPosition());
    }

    @Test
    public void shuffleSwitchesAndRepeatCyclesAllOneOff() {
        library();
        open();
        // The defaults are shuffle on and repeat all; each repeat state also changes the button's
        // icon.
        assertEquals("on", service.getShuffle());
        click(R.id.shuffle);
        assertEquals("off", service.getShuffle());
        click(R.id.shuffle);
        assertEquals("on", service.getShuffle());

        ImageButton repeat = screen.findViewById(R.id.repeat);
        assertEquals("all", service.getRepeat());
        click(R.id.repeat);
        assertEquals("one", service.getRepeat());
        assertEquals(R.drawable.ic_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.repeat);
        assertEquals("off", service.getRepeat());
        assertEquals(R.drawable.ic_repeat, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.repeat);
        assertEquals("all", service.getRepeat());
    }

    @Test
    public void theMenusHomeClosesThePlayerAndVolumeMutes() {
        library();
        open();
        click(R.id.play);
        // The volume icon mutes to 0 and a second tap sets the volume back to 1.
        menuIcon(R.id.volume).performClick();
        assertEquals(0f, player().getLeftVolume(), 0);
        menuIcon(R.id.volume).performClick();
        assertEquals(1f, player().getLeftVolume(), 0);

        menuIcon(R.id.home).performClick();
        assertTrue(screen.isFinishing());
        // Home only finishes the activity; driving it through destroy is what shows that closing
        // the player pauses playback and clears every notification.
        controller.pause().stop().destroy();
        assertFalse(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void theMenusShareSendsTheStoreLink() {
        library();
        open();
        menuIcon(R.id.share).performClick();
        // The share goes out inside a chooser, so the text sits on the inner intent carried in
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.ixvevan.music"));
    }

    @Test
    public void theLyricsIconShowsTheBundledSongsLyrics() {
        library();
        open();
        // Only the bundled song's row shows the lyrics icon; Blue's is gone.
        assertEquals(View.GONE, row(1).findViewById(R.id.detail).getVisibility());
        long shown = interstitials();
        row(0).findViewById(R.id.detail).performClick();
        ShadowLooper.idleMainLooper();
        // Opening the lyrics loads one interstitial, and the dialog is found by its tag.
        assertEquals(shown + 1, interstitials());
        DialogTextReader dialog = (DialogTextReader) screen.getFragmentManager().findFragmentByTag("TextReaderDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(Device.BUNDLED, text(dialog.getView(), R.id.name));
        assertTrue(text(dialog.getView(), R.id.text).startsWith("Out the door before the sun,\n"));
    }
}
