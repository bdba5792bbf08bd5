package com.ixvevan.music.database;

/**
 * One row of the songs table (see TableSongs), plus the active flag that the song list and
 * MusicService set on the song being played. The strings start as "", since DatabaseHelper binds
 * each of them with bindString, which rejects null.
 */
public class Song {

	private long id;
	private long lastUpdate;
	private String path = "";
	private String folder = "";
	private String name = "";
	private String artist = "";
	private String album = "";
	private String genre = "";
	private int duration;
	private long added;
	private String favorite = "";
	private String available = "";
	private boolean active = false;

	public long getId() { return id; }

	public void setId(long id) { this.id = id; }

	public long getLastUpdate() { return lastUpdate; }

	public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate; }

	public String getPath() { return path; }

	public void setPath(String path) { this.path = path; }

	public String getFolder() { return folder; }

	public void setFolder(String folder) { this.folder = folder; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getArtist() { return artist; }

	public void setArtist(String artist) { this.artist = artist; }

	public String getAlbum() { return album; }

	public void setAlbum(String album) { this.album = album; }

	public String getGenre() { return genre; }

	public void setGenre(String genre) { this.genre = genre; }

	public int getDuration() { return duration; }

	public void setDuration(int duration) { this.duration = duration; }

	public long getAdded() { return added; }

	public void setAdded(long added) { this.added = added; }

	public String getFavorite() { return favorite; }

	public void setFavorite(String favorite) { this.favorite = favorite; }

	public String getAvailable() { return available; }

	public void setAvailable(String available) { this.available = available; }

	public boolean isActive() { return active; }

	public void setActive(boolean active) { this.active = active; }
}
