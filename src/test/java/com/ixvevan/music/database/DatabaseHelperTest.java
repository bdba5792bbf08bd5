/*
 * Exercises DatabaseHelper's song table: inserting, reading in sorted and filtered lists, fetching
 * by id, and three update paths. setUp clears the helper's private static singleton, so each test
 * gets a newly built helper rather than one left over from an earlier test.
 */
package com.ixvevan.music.database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The field name must match the helper's singleton field, or setStaticField throws before
        // any test runs.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The favorite and available values are "yes" or "no" strings; every other field is fixed so
     * that a read-back can be compared.
     */
    private static Song song(String name, String favorite, String available) {
        Song song = new Song();
        song.setPath("/sdcard/Music/" + name + ".mp3");
        song.setFolder("Music");
        song.setName(name);
        song.setArtist("Artist");
        song.setAlbum("Album");
        song.setGenre("Genre");
        song.setDuration(185000);
        song.setAdded(1700000000L);
        song.setFavorite(favorite);
        song.setAvailable(available);
        return song;
    }

    private static List<String> names(List<Song> songs) {
        return songs.stream().map(Song::getName).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void theSongsTableStoresReadsAndUpdatesSongs() {
        // Both insert paths add rows: three through createSongs and one through restoreSongs, four
        // in all, as the count at the end confirms.
        db.createSongs(Arrays.asList(song("beta", "no", "yes"), song("alpha", "no", "no"), song("gamma", "yes", "yes")));
        db.restoreSongs(Arrays.asList(song("delta", "no", "yes")));

        // Favorites first (as text, descending), then by name.
        List<Song> all = db.getAllSongs();
        assertEquals(Arrays.asList("gamma", "alpha", "beta", "delta"), names(all));
        // The argument filters on availability: "yes" keeps gamma, beta and delta in the same
        // favorite-then-name order, and "no" leaves only alpha.
        assertEquals(Arrays.asList("gamma", "beta", "delta"), names(db.getAllSongs("yes")));
        assertEquals(Arrays.asList("alpha"), names(db.getAllSongs("no")));

        // Index 2 of the sorted list is beta, and fetching it by id must give back every field
        // written by song().
        Song beta = db.getSong(all.get(2).getId());
        assertEquals("/sdcard/Music/beta.mp3", beta.getPath());
        assertEquals("Music", beta.getFolder());
        assertEquals("Artist", beta.getArtist());
        assertEquals("Album", beta.getAlbum());
        assertEquals("Genre", beta.getGenre());
        assertEquals(185000, beta.getDuration());
        assertEquals(1700000000L, beta.getAdded());
        // An unknown id returns a song with an empty name instead of null.
        assertEquals("", db.getSong(999).getName());

        beta.setName("bravo");
        // updateSong returns the number of rows changed, 1 here, and it refreshes the stored
        // lastUpdate past the copy's old value.
        assertEquals(1, db.updateSong(beta));
        assertEquals("bravo", db.getSong(beta.getId()).getName());
        assertTrue(db.getSong(beta.getId()).getLastUpdate() > beta.getLastUpdate());
        Song missing = song("ghost", "no", "yes");
        missing.setId(999);
        // For an id with no row, nothing is changed and the result is 0.
        assertEquals(0, db.updateSong(missing));

        Song alpha = all.get(1);
        Song delta = all.get(3);
        alpha.setAvailable("yes");
        delta.setAvailable("no");
        // The batch marks alpha available and delta unavailable and ignores missing; the two
        // stored rows share one new lastUpdate stamp.
        db.updateSongs(Arrays.asList(alpha, delta, missing));
        assertEquals(Arrays.asList("gamma", "alpha", "bravo"), names(db.getAllSongs("yes")));
        assertEquals(db.getSong(alpha.getId()).getLastUpdate(), db.getSong(delta.getId()).getLastUpdate());
        assertNotEquals(alpha.getLastUpdate(), db.getSong(alpha.getId()).getLastUpdate());

        alpha.setLastUpdate(42);
        alpha.setGenre("Jazz");
        // Unlike the other update paths, updateSongsWithId writes the caller's lastUpdate of 42 as
        // given; the count staying at 4 shows no row was added.
        db.updateSongsWithId(Arrays.asList(alpha));
        assertEquals(42, db.getSong(alpha.getId()).getLastUpdate());
        assertEquals("Jazz", db.getSong(alpha.getId()).getGenre());
        assertEquals(4, db.getAllSongs().size());
    }
}
