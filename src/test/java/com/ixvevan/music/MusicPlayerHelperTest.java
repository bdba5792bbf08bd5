/*
 * Checks MusicPlayerHelper.refreshMusicDatabase against Device's fake MediaStore and reads the
 * results back through DatabaseHelper. setUp resets the device without a provider, so only tests
 * that call withMediaProvider have any device files. The tests cover new files and their defaults,
 * a file that vanishes and returns, and the case with no media provider at all.
 */
package com.ixvevan.music;

import android.provider.MediaStore;

import com.ixvevan.music._utilities.MusicPlayerHelper;
import com.ixvevan.music.database.DatabaseHelper;
import com.ixvevan.music.database.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerHelperTest {

    private MusicPlayerHelper helper;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Passing false leaves MediaStore without a provider until a test registers one.
        Device.reset(false);
        helper = new MusicPlayerHelper(RuntimeEnvironment.getApplication());
        // This is the same singleton that the helper writes through.
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private void withMediaProvider() {
        Robolectric.setupContentProvider(Device.MediaProvider.class, "media");
    }

    @Test
    public void aScanAddsNewFilesWithDefaultsForWhatTheyLack() {
        withMediaProvider();
        Device.addFile("/sdcard/Music/Road/b.mp3", "Blue", "Band", 185000);
        // With a null title, the name falls back to the file name without its extension,
        // "untitled". The UNKNOWN_STRING artist becomes "Unknown Artist", and addFile's null album
        // becomes "Unknown Album".
        Device.addFile("/sdcard/Music/untitled.mp3", null, MediaStore.UNKNOWN_STRING, 60000);
        helper.refreshMusicDatabase();

        List<Song> songs = db.getAllSongs("yes");
        assertEquals(2, songs.size());
        // The test expects the rows in the order the files were scanned.
        Song blue = songs.get(0);
        assertEquals("/sdcard/Music/Road/b.mp3", blue.getPath());
        // The folder is the parent directory's name: /sdcard/Music/Road/b.mp3 gives "Road".
        assertEquals("Road", blue.getFolder());
        assertEquals("Band", blue.getArtist());
        assertEquals(185000, blue.getDuration());
        assertEquals(1700000000L, blue.getAdded());
        assertEquals("no", blue.getFavorite());
        Song untitled = songs.get(1);
        assertEquals("untitled", untitled.getName());
        assertEquals("Unknown Artist", untitled.getArtist());
        assertEquals("Unknown Album", untitled.getAlbum());
        assertEquals("Unknown Genre", untitled.getGenre());
    }

    @Test
    public void aGoneFileBecomesUnavailableAndReturnsWhenItIsBack() {
        withMediaProvider();
        Device.addFile("/sdcard/Music/b.mp3", "Blue", "Band", 185000);
        Device.addFile("/sdcard/Music/c.mp3", "Cyan", "Choir", 60000);
        helper.refreshMusicDatabase();
        Device.removeFile("/sdcard/Music/b.mp3");
        // The second scan no longer finds b.mp3, so its row turns "no". c.mp3 is still "yes", and
        // nothing new is created.
        helper.refreshMusicDatabase();
        assertEquals("Blue", db.getAllSongs("no").get(0).getName());
        assertEquals("Cyan", db.getAllSongs("yes").get(0).getName());

        Device.addFile("/sdcard/Music/b.mp3", "Blue", "Band", 185000);
        // The third scan finds b.mp3 again and removes it from the scan's map, so its old row
        // turns back to "yes" and no second row is created.
        helper.refreshMusicDatabase();
        assertEquals(2, db.getAllSongs("yes").size());
        // The total staying at 2 shows that the returning file was not inserted twice.
        assertEquals(2, db.getAllSongs().size());
    }

    @Test
    public void withNoMediaProviderNoDeviceSongIsAvailable() {
        Song song = new Song();
        song.setPath("/sdcard/Music/b.mp3");
        song.setAvailable("yes");
        // A row created directly, marked "yes", with no device file behind it.
        db.createSongs(Collections.singletonList(song));
        // With no provider, the scan finds no device songs, so every existing row is set to "no".
        helper.refreshMusicDatabase();
        assertTrue(db.getAllSongs("yes").isEmpty());
        assertEquals(1, db.getAllSongs("no").size());
    }
}
