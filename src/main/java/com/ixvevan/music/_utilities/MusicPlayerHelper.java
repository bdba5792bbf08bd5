package com.ixvevan.music._utilities;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ixvevan.music.database.DatabaseHelper;
import com.ixvevan.music.database.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings the songs table in line with the device's music in MediaStore. MusicService calls
 * refreshMusicDatabase before it reads the available songs.
 */
public class MusicPlayerHelper {

	private Context context;
	private DatabaseHelper db;

	public MusicPlayerHelper(Context context) {
		this.context = context;
		this.db = DatabaseHelper.getInstance(context);
	}

	/**
	 * New files are added (available "yes", favorite "no"); rows whose file is no longer listed
	 * become available "no", and "yes" again when it returns. No provider, or an empty answer,
	 * means no device songs.
	 */
	public void refreshMusicDatabase() {
		Map<String, Song> deviceSongs = new LinkedHashMap<>();

		String[] projection = new String[] {
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATE_ADDED };
		String selection = MediaStore.Audio.Media.IS_MUSIC + "!=?";
		String[] selectionArgs = new String[] { "0" };

		Cursor c = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, null);

		if (c != null) {
			while (c.moveToNext()) {
				String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
				if (path == null) {
					continue;
				}
				File file = new File(path);

				Song song = new Song();
				song.setPath(path);
				song.setFolder(file.getParentFile() != null ? file.getParentFile().getName() : "");
				song.setName(orDefault(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)), UtilitiesHelper.stripExtension(file.getName())));
				song.setArtist(orDefault(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)), "Unknown Artist"));
				song.setAlbum(orDefault(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)), "Unknown Album"));
				song.setGenre("Unknown Genre");
				song.setDuration(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
				song.setAdded(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
				song.setFavorite("no");
				song.setAvailable("yes");
				deviceSongs.put(path, song);
			}
			c.close();
		}

		List<Song> changedSongs = new ArrayList<>();
		for (Song song : this.db.getAllSongs()) {
			String available = deviceSongs.remove(song.getPath()) != null ? "yes" : "no";
			if (!available.equals(song.getAvailable())) {
				song.setAvailable(available);
				changedSongs.add(song);
			}
		}

		this.db.updateSongs(changedSongs);
		this.db.createSongs(new ArrayList<>(deviceSongs.values()));
	}

	/**
	 * MediaStore answers "<unknown>" for a missing artist or album; the table's text columns take
	 * the "Unknown ..." defaults that MusicService gives bundled songs instead.
	 */
	private static String orDefault(String value, String defaultValue) {
		if (value == null || value.equals("") || value.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
			return defaultValue;
		}
		return value;
	}
}
