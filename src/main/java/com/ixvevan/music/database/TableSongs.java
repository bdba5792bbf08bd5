/*
 * Defines the songs table: its name, the column names that DatabaseHelper's queries and statements
 * share, and the create statement that DatabaseHelper.onCreate runs once when the database file is
 * first made.
 */
package com.ixvevan.music.database;

import android.database.sqlite.SQLiteDatabase;

public class TableSongs {

	public static final String
			TABLE_NAME = "songs",
			COLUMN_ID = "_id",
			COLUMN_LAST_UPDATE = "last_update",
			COLUMN_PATH = "path",
			COLUMN_FOLDER = "folder",
			COLUMN_NAME = "name",
			COLUMN_ARTIST = "artist",
			COLUMN_ALBUM = "album",
			COLUMN_GENRE = "genre",
			COLUMN_DURATION = "duration",
			COLUMN_ADDED = "added",
			COLUMN_FAVORITE = "favorite",
			COLUMN_AVAILABLE = "available";

	/**
	 * _id is an autoincrementing integer primary key, so SQLite never reuses an id, even after
	 * rows are deleted. Every other column is not null, so inserts and updates must supply all
	 * eleven values.
	 */
	private static final String DB_CREATE_TABLE_SONGS = "create table " +
			TABLE_NAME + "(" +
			COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_LAST_UPDATE + " integer not null, " +
			COLUMN_PATH + " text not null, " +
			COLUMN_FOLDER + " text not null, " +
			COLUMN_NAME + " text not null, " +
			COLUMN_ARTIST + " text not null, " +
			COLUMN_ALBUM + " text not null, " +
			COLUMN_GENRE + " text not null, " +
			COLUMN_DURATION + " integer not null, " +
			COLUMN_ADDED + " integer not null, " +
			COLUMN_FAVORITE + " text not null, " +
			COLUMN_AVAILABLE + " text not null" + ");";

	public static void onCreate(SQLiteDatabase db) { db.execSQL(DB_CREATE_TABLE_SONGS); }
}
