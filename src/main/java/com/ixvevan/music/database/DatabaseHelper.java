/*
 * Stores the music library's songs in a single SQLite table and maps its rows to and from Song
 * objects. Callers share one instance through getInstance. When the database file is first made,
 * onCreate has TableSongs run the create statement, and onOpen turns on foreign key checks for
 * writable connections. Batch writes reuse one compiled INSERT or UPDATE inside one transaction
 * and stamp rows with UtilitiesHelper.getUniqueDate. Reads project every column and sort by the
 * favorite text descending, then by name ascending.
 */
package com.ixvevan.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ixvevan.music._utilities.UtilitiesHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name handed to SQLiteOpenHelper, which opens it from the app's private databases
	 * directory.
	 */
	static final String DATABASE_NAME = "music.db";
	/**
	 * Schema version given to SQLiteOpenHelper; the framework compares it with the version stored
	 * in the file to decide between onCreate and onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper mInstance;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the shared helper on the first call. It is synchronized so that two threads calling
	 * it for the first time at once still get a single instance. Only the application context is
	 * kept, so the singleton never holds on to a shorter-lived Activity or Service context that
	 * was passed in.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database file does not exist yet; the songs table is the only schema
		// created here.
		TableSongs.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		// SQLite keeps foreign key enforcement off by default, per connection, so it is switched
		// on each time a connection opens; read-only connections are left as they are.
		if (!db.isReadOnly()) { db.setForeignKeyConstraintsEnabled(true); }
	}


	/* Table songs */

	public void createSongs(List<Song> songsList) {
		// Inserts every song in one transaction, so the whole list becomes visible together when
		// endTransaction commits. _id is not among the inserted columns, so SQLite assigns a new
		// id to each row.
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();

		String sql = "INSERT INTO " + TableSongs.TABLE_NAME + " (" +
				TableSongs.COLUMN_LAST_UPDATE + ", " +
				TableSongs.COLUMN_PATH + ", " +
				TableSongs.COLUMN_FOLDER + ", " +
				TableSongs.COLUMN_NAME + ", " +
				TableSongs.COLUMN_ARTIST + ", " +
				TableSongs.COLUMN_ALBUM + ", " +
				TableSongs.COLUMN_GENRE + ", " +
				TableSongs.COLUMN_DURATION + ", " +
				TableSongs.COLUMN_ADDED + ", " +
				TableSongs.COLUMN_FAVORITE + ", " +
				TableSongs.COLUMN_AVAILABLE + ") " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		SQLiteStatement statement = db.compileStatement(sql);

		// The timestamp is taken once for the whole batch, so every row inserted by this call
		// shares the same last_update value.
		long updateTime = UtilitiesHelper.getUniqueDate();

		for (int x = 0; x < songsList.size(); x++) {

			// Bindings are reset before the eleven parameters are bound again for the next song,
			// so no value from the previous row can carry over.
			statement.clearBindings();

			statement.bindLong(1, updateTime);
			// bindString rejects null, so each text getter must return a non-null string here; the
			// table's not null columns require the same.
			statement.bindString(2, songsList.get(x).getPath());
			statement.bindString(3, songsList.get(x).getFolder());
			statement.bindString(4, songsList.get(x).getName());
			statement.bindString(5, songsList.get(x).getArtist());
			statement.bindString(6, songsList.get(x).getAlbum());
			statement.bindString(7, songsList.get(x).getGenre());
			statement.bindLong(8, songsList.get(x).getDuration());
			statement.bindLong(9, songsList.get(x).getAdded());
			statement.bindString(10, songsList.get(x).getFavorite());
			statement.bindString(11, songsList.get(x).getAvailable());

			// executeInsert returns the new row id, but it is dropped here, so the ids of inserted
			// songs can only be learned by querying again.
			statement.executeInsert();
		}
		statement.close();

		// Marks the batch for commit; endTransaction commits only after this call and otherwise
		// rolls back every insert.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Runs the same insert as createSongs, column for column, with a fresh shared last_update. The
	 * songs' own ids and lastUpdate values are not written, so restored rows get new ids and a new
	 * timestamp.
	 */
	public void restoreSongs(List<Song> songsList) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();

		String sql = "INSERT INTO " + TableSongs.TABLE_NAME + " (" +
				TableSongs.COLUMN_LAST_UPDATE + ", " +
				TableSongs.COLUMN_PATH + ", " +
				TableSongs.COLUMN_FOLDER + ", " +
				TableSongs.COLUMN_NAME + ", " +
				TableSongs.COLUMN_ARTIST + ", " +
				TableSongs.COLUMN_ALBUM + ", " +
				TableSongs.COLUMN_GENRE + ", " +
				TableSongs.COLUMN_DURATION + ", " +
				TableSongs.COLUMN_ADDED + ", " +
				TableSongs.COLUMN_FAVORITE + ", " +
				TableSongs.COLUMN_AVAILABLE + ") " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		SQLiteStatement statement = db.compileStatement(sql);

		long updateTime = UtilitiesHelper.getUniqueDate();

		for (int x = 0; x < songsList.size(); x++) {

			statement.clearBindings();

			statement.bindLong(1, updateTime);
			statement.bindString(2, songsList.get(x).getPath());
			statement.bindString(3, songsList.get(x).getFolder());
			statement.bindString(4, songsList.get(x).getName());
			statement.bindString(5, songsList.get(x).getArtist());
			statement.bindString(6, songsList.get(x).getAlbum());
			statement.bindString(7, songsList.get(x).getGenre());
			statement.bindLong(8, songsList.get(x).getDuration());
			statement.bindLong(9, songsList.get(x).getAdded());
			statement.bindString(10, songsList.get(x).getFavorite());
			statement.bindString(11, songsList.get(x).getAvailable());

			statement.executeInsert();
		}
		statement.close();

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Looks up the row with the given _id and copies each column into a new Song. When no row
	 * matches, the Song is returned as its no-arg constructor left it, with no setter called.
	 */
	public Song getSong(long Id) {

		String[] PROJECTION = new String[] {
				TableSongs.COLUMN_ID,
				TableSongs.COLUMN_LAST_UPDATE,
				TableSongs.COLUMN_PATH,
				TableSongs.COLUMN_FOLDER,
				TableSongs.COLUMN_NAME,
				TableSongs.COLUMN_ARTIST,
				TableSongs.COLUMN_ALBUM,
				TableSongs.COLUMN_GENRE,
				TableSongs.COLUMN_DURATION,
				TableSongs.COLUMN_ADDED,
				TableSongs.COLUMN_FAVORITE,
				TableSongs.COLUMN_AVAILABLE };

		String whereClause = TableSongs.COLUMN_ID + "=?";
		String[] whereArgs = new String[] { Long.toString(Id)};

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query(TableSongs.TABLE_NAME, PROJECTION, whereClause, whereArgs, null, null, TableSongs.COLUMN_FAVORITE + " DESC, " + TableSongs.COLUMN_NAME + " ASC");

		Song song = new Song();

		// The cursor is closed whether or not a row was found.
		if (c != null) {
			if (c.moveToFirst()) {

				song.setId(c.getLong(c.getColumnIndex(TableSongs.COLUMN_ID)));
				song.setLastUpdate(c.getLong(c.getColumnIndex(TableSongs.COLUMN_LAST_UPDATE)));
				song.setPath(c.getString(c.getColumnIndex(TableSongs.COLUMN_PATH)));
				song.setFolder(c.getString(c.getColumnIndex(TableSongs.COLUMN_FOLDER)));
				song.setName(c.getString(c.getColumnIndex(TableSongs.COLUMN_NAME)));
				song.setAlbum(c.getString(c.getColumnIndex(TableSongs.COLUMN_ALBUM)));
				song.setGenre(c.getString(c.getColumnIndex(TableSongs.COLUMN_GENRE)));
				song.setArtist(c.getString(c.getColumnIndex(TableSongs.COLUMN_ARTIST)));
				// Duration is stored as an integer but read back with getInt, so only values
				// within int range round-trip unchanged.
				song.setDuration(c.getInt(c.getColumnIndex(TableSongs.COLUMN_DURATION)));
				song.setAdded(c.getLong(c.getColumnIndex(TableSongs.COLUMN_ADDED)));
				song.setFavorite(c.getString(c.getColumnIndex(TableSongs.COLUMN_FAVORITE)));
				song.setAvailable(c.getString(c.getColumnIndex(TableSongs.COLUMN_AVAILABLE)));
			}
			c.close();
		}
		return song;
	}

	/**
	 * Returns every row as a Song. An empty table yields an empty list, because moveToFirst
	 * returns false and the loop body never runs.
	 */
	public List<Song> getAllSongs() {

		List<Song> songs = new ArrayList<>();

		String[] PROJECTION = new String[] {
				TableSongs.COLUMN_ID,
				TableSongs.COLUMN_LAST_UPDATE,
				TableSongs.COLUMN_PATH,
				TableSongs.COLUMN_FOLDER,
				TableSongs.COLUMN_NAME,
				TableSongs.COLUMN_ARTIST,
				TableSongs.COLUMN_ALBUM,
				TableSongs.COLUMN_GENRE,
				TableSongs.COLUMN_DURATION,
				TableSongs.COLUMN_ADDED,
				TableSongs.COLUMN_FAVORITE,
				TableSongs.COLUMN_AVAILABLE };

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query(TableSongs.TABLE_NAME, PROJECTION, null, null, null, null, TableSongs.COLUMN_FAVORITE + " DESC, " + TableSongs.COLUMN_NAME + " ASC");

		// The do-while reads the current row before advancing, which relies on moveToFirst having
		// placed the cursor on the first row.
		if (c.moveToFirst()) {
			do {
				Song song = new Song();

				song.setId(c.getLong(c.getColumnIndex(TableSongs.COLUMN_ID)));
				song.setLastUpdate(c.getLong(c.getColumnIndex(TableSongs.COLUMN_LAST_UPDATE)));
				song.setPath(c.getString(c.getColumnIndex(TableSongs.COLUMN_PATH)));
				song.setFolder(c.getString(c.getColumnIndex(TableSongs.COLUMN_FOLDER)));
				song.setName(c.getString(c.getColumnIndex(TableSongs.COLUMN_NAME)));
				song.setArtist(c.getString(c.getColumnIndex(TableSongs.COLUMN_ARTIST)));
				song.setAlbum(c.getString(c.getColumnIndex(TableSongs.COLUMN_ALBUM)));
				song.setGenre(c.getString(c.getColumnIndex(TableSongs.COLUMN_GENRE)));
				song.setDuration(c.getInt(c.getColumnIndex(TableSongs.COLUMN_DURATION)));
				song.setAdded(c.getLong(c.getColumnIndex(TableSongs.COLUMN_ADDED)));
				song.setFavorite(c.getString(c.getColumnIndex(TableSongs.COLUMN_FAVORITE)));
				song.setAvailable(c.getString(c.getColumnIndex(TableSongs.COLUMN_AVAILABLE)));

				songs.add(song);

			} while (c.moveToNext());
		}

		c.close();
		return songs;
	}

	/**
	 * Same as getAllSongs() but keeps only rows whose available text equals the argument exactly,
	 * using SQLite's default case-sensitive text comparison. A null argument cannot be bound as a
	 * selection value.
	 */
	public List<Song> getAllSongs(String available) {

		List<Song> songs = new ArrayList<>();

		String[] PROJECTION = new String[] {
				TableSongs.COLUMN_ID,
				TableSongs.COLUMN_LAST_UPDATE,
				TableSongs.COLUMN_PATH,
				TableSongs.COLUMN_FOLDER,
				TableSongs.COLUMN_NAME,
				TableSongs.COLUMN_ARTIST,
				TableSongs.COLUMN_ALBUM,
				TableSongs.COLUMN_GENRE,
				TableSongs.COLUMN_DURATION,
				TableSongs.COLUMN_ADDED,
				TableSongs.COLUMN_FAVORITE,
				TableSongs.COLUMN_AVAILABLE };

		String whereClause = TableSongs.COLUMN_AVAILABLE + "=?";
		String[] whereArgs = new String[] { available };

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query(TableSongs.TABLE_NAME, PROJECTION, whereClause, whereArgs, null, null, TableSongs.COLUMN_FAVORITE + " DESC, " + TableSongs.COLUMN_NAME + " ASC");

		if (c.moveToFirst()) {
			do {
				Song song = new Song();

				song.setId(c.getLong(c.getColumnIndex(TableSongs.COLUMN_ID)));
				song.setLastUpdate(c.getLong(c.getColumnIndex(TableSongs.COLUMN_LAST_UPDATE)));
				song.setPath(c.getString(c.getColumnIndex(TableSongs.COLUMN_PATH)));
				song.setFolder(c.getString(c.getColumnIndex(TableSongs.COLUMN_FOLDER)));
				song.setName(c.getString(c.getColumnIndex(TableSongs.COLUMN_NAME)));
				song.setArtist(c.getString(c.getColumnIndex(TableSongs.COLUMN_ARTIST)));
				song.setAlbum(c.getString(c.getColumnIndex(TableSongs.COLUMN_ALBUM)));
				song.setGenre(c.getString(c.getColumnIndex(TableSongs.COLUMN_GENRE)));
				song.setDuration(c.getInt(c.getColumnIndex(TableSongs.COLUMN_DURATION)));
				song.setAdded(c.getLong(c.getColumnIndex(TableSongs.COLUMN_ADDED)));
				song.setFavorite(c.getString(c.getColumnIndex(TableSongs.COLUMN_FAVORITE)));
				song.setAvailable(c.getString(c.getColumnIndex(TableSongs.COLUMN_AVAILABLE)));

				songs.add(song);

			} while (c.moveToNext());
		}

		c.close();
		return songs;
	}

	/**
	 * Rewrites every column of the row whose _id equals the song's id and stamps a new
	 * last_update. It returns the number of rows changed: 1 on a match, since _id is the primary
	 * key, and 0 if no row has that id.
	 */
	public long updateSong(Song song) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		// The song's own lastUpdate is ignored here and replaced with a fresh stamp.
		values.put(TableSongs.COLUMN_LAST_UPDATE, UtilitiesHelper.getUniqueDate());
		values.put(TableSongs.COLUMN_PATH, song.getPath());
		values.put(TableSongs.COLUMN_FOLDER, song.getFolder());
		values.put(TableSongs.COLUMN_NAME, song.getName());
		values.put(TableSongs.COLUMN_ARTIST, song.getArtist());
		values.put(TableSongs.COLUMN_ALBUM, song.getAlbum());
		values.put(TableSongs.COLUMN_GENRE, song.getGenre());
		values.put(TableSongs.COLUMN_DURATION, song.getDuration());
		values.put(TableSongs.COLUMN_ADDED, song.getAdded());
		values.put(TableSongs.COLUMN_FAVORITE, song.getFavorite());
		values.put(TableSongs.COLUMN_AVAILABLE, song.getAvailable());

		String whereClause = TableSongs.COLUMN_ID + "=?";
		String[] whereArgs = new String[] { String.valueOf(song.getId()) };

		return db.update(TableSongs.TABLE_NAME, values, whereClause, whereArgs);
	}

	/**
	 * Updates rows by each song's id, all in one transaction, and gives every row the same
	 * last_update taken once before the loop. A song whose id matches no row changes nothing and
	 * raises no error.
	 */
	public void updateSongs(List<Song> songsList) {

		long updateTime = UtilitiesHelper.getUniqueDate();

		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();

		String sql = "UPDATE " + TableSongs.TABLE_NAME + " SET " +
				TableSongs.COLUMN_LAST_UPDATE + "=?, " +
				TableSongs.COLUMN_PATH + "=?, " +
				TableSongs.COLUMN_FOLDER + "=?, " +
				TableSongs.COLUMN_NAME + "=?, " +
				TableSongs.COLUMN_ARTIST + "=?, " +
				TableSongs.COLUMN_ALBUM + "=?, " +
				TableSongs.COLUMN_GENRE + "=?, " +
				TableSongs.COLUMN_DURATION + "=?, " +
				TableSongs.COLUMN_ADDED + "=?, " +
				TableSongs.COLUMN_FAVORITE + "=?, " +
				TableSongs.COLUMN_AVAILABLE + "=? " +
				"WHERE " + TableSongs.COLUMN_ID + "=?";

		SQLiteStatement statement = db.compileStatement(sql);

		for (int x = 0; x < songsList.size(); x++) {

			statement.clearBindings();

			statement.bindLong(1, updateTime);
			statement.bindString(2, songsList.get(x).getPath());
			statement.bindString(3, songsList.get(x).getFolder());
			statement.bindString(4, songsList.get(x).getName());
			statement.bindString(5, songsList.get(x).getArtist());
			statement.bindString(6, songsList.get(x).getAlbum());
			statement.bindString(7, songsList.get(x).getGenre());
			statement.bindLong(8, songsList.get(x).getDuration());
			statement.bindLong(9, songsList.get(x).getAdded());
			statement.bindString(10, songsList.get(x).getFavorite());
			statement.bindString(11, songsList.get(x).getAvailable());
			// Parameter 12 fills the WHERE _id=? placeholder, so the id selects the row rather
			// than being written to it.
			statement.bindLong(12, songsList.get(x).getId());

			statement.executeUpdateDelete();
		}
		statement.close();

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Runs the same batch UPDATE as updateSongs, but writes each song's own lastUpdate back
	 * instead of a fresh stamp. The stored timestamps therefore end up exactly as the caller holds
	 * them.
	 */
	public void updateSongsWithId(List<Song> songsList) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();

		String sql = "UPDATE " + TableSongs.TABLE_NAME + " SET " +
				TableSongs.COLUMN_LAST_UPDATE + "=?, " +
				TableSongs.COLUMN_PATH + "=?, " +
				TableSongs.COLUMN_FOLDER + "=?, " +
				TableSongs.COLUMN_NAME + "=?, " +
				TableSongs.COLUMN_ARTIST + "=?, " +
				TableSongs.COLUMN_ALBUM + "=?, " +
				TableSongs.COLUMN_GENRE + "=?, " +
				TableSongs.COLUMN_DURATION + "=?, " +
				TableSongs.COLUMN_ADDED + "=?, " +
				TableSongs.COLUMN_FAVORITE + "=?, " +
				TableSongs.COLUMN_AVAILABLE + "=? " +
				"WHERE " + TableSongs.COLUMN_ID + "=?";

		SQLiteStatement statement = db.compileStatement(sql);

		for (int x = 0; x < songsList.size(); x++) {

			statement.clearBindings();

			statement.bindLong(1, songsList.get(x).getLastUpdate());
			statement.bindString(2, songsList.get(x).getPath());
			statement.bindString(3, songsList.get(x).getFolder());
			statement.bindString(4, songsList.get(x).getName());
			statement.bindString(5, songsList.get(x).getArtist());
			statement.bindString(6, songsList.get(x).getAlbum());
			statement.bindString(7, songsList.get(x).getGenre());
			statement.bindLong(8, songsList.get(x).getDuration());
			statement.bindLong(9, songsList.get(x).getAdded());
			statement.bindString(10, songsList.get(x).getFavorite());
			statement.bindString(11, songsList.get(x).getAvailable());
			statement.bindLong(12, songsList.get(x).getId());

			statement.executeUpdateDelete();
		}
		statement.close();

		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
