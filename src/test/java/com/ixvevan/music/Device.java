/*
 * Fakes the parts of the host device that the player's tests depend on. Static lists hold the fake
 * audio files and any deferred background tasks, and MediaProvider serves those files to
 * MediaStore queries. Call reset first in each test so that the singletons, the lists and the
 * AsyncTask executor start fresh. Then call addFile, bundledSongDecodes and grantStorage as
 * needed, and startService before openSongsScreen.
 */
package com.ixvevan.music;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ixvevan.music._utilities.ThemesHelper;
import com.ixvevan.music._utilities.UtilitiesHelper;
import com.ixvevan.music.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's parts that the player's tests set up: the device's audio files in a media provider,
 * what its decoders know of each file, the storage permission, and SongsScreen bound to a
 * MusicService as Android binds them.
 */
public class Device {

    /**
     * The title that the decoders report for the bundled asset, registered in bundledSongDecodes.
     */
    static final String BUNDLED = "Morning Walk";
    /**
     * Each map is one audio file keyed by MediaStore column name, filled by addFile and read by
     * MediaProvider.query. The list is static, so it keeps its contents until reset clears it.
     */
    static final List<Map<String, Object>> files = new ArrayList<>();
    /**
     * Work queued while holdTasks is in force, run first-in first-out by runHeldTasks.
     */
    static final List<Runnable> heldTasks = new ArrayList<>();

    /** The device's MediaStore: answers with the audio files listed in {@link #files}. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor carries only the requested columns. A column that a file's map lacks
            // yields a null cell, because HashMap.get returns null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The selection, its arguments and sortOrder are ignored, so every listed file is
            // returned in insertion order, whatever the IS_MUSIC filter asks.
            for (Map<String, Object> file : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = file.get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A fresh device: the app's shared helpers forgotten, no files, no permission, tasks run at once. */
    static void reset(boolean withMediaProvider) {
        // The open database is closed before its singleton is cleared, so the next getInstance
        // opens a new helper.
        DatabaseHelper db = ReflectionHelpers.getStaticField(DatabaseHelper.class, "mInstance");
        if (db != null) {
            db.close();
        }
        for (Class<?> helper : new Class<?>[]{DatabaseHelper.class, ThemesHelper.class, UtilitiesHelper.class}) {
            // Each class must keep its singleton in a static field named exactly mInstance, or
            // this reflective write fails.
            ReflectionHelpers.setStaticField(helper, "mInstance", null);
        }
        files.clear();
        heldTasks.clear();
        // With this executor, AsyncTask work runs synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any media source set from a file descriptor becomes the data source "bundled", which is
        // where bundledSongDecodes registers its metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        if (withMediaProvider) {
            // Registers MediaProvider under the "media" authority, so queries on MediaStore URIs
            // reach it. Without this call, the scan gets no answer from MediaStore.
            Robolectric.setupContentProvider(MediaProvider.class, "media");
        }
    }

    /** Background tasks wait until {@link #runHeldTasks}, as a slow library load does. */
    static void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
    }

    static void runHeldTasks() {
        // Immediate execution is restored before draining, so a task that a held task starts runs
        // at once instead of joining the queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        while (!heldTasks.isEmpty()) {
            heldTasks.remove(0).run();
        }
        // Idling the main looper delivers what the finished tasks posted back to it.
        ShadowLooper.idleMainLooper();
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Also stores the same preference key that HomeScreen writes once the permission is
        // granted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("write_permission_granted", true).apply();
    }

    static void addFile(String path, String title, String artist, int duration) {
        Map<String, Object> file = new HashMap<>();
        file.put(MediaStore.Audio.Media.DATA, path);
        file.put(MediaStore.Audio.Media.TITLE, title);
        file.put(MediaStore.Audio.Media.ARTIST, artist);
        // A null album lets the scan fall back to its "Unknown Album" default.
        file.put(MediaStore.Audio.Media.ALBUM, null);
        file.put(MediaStore.Audio.Media.DURATION, duration);
        // Every file gets this same added value, which MusicPlayerHelperTest asserts.
        file.put(MediaStore.Audio.Media.DATE_ADDED, 1700000000L);
        files.add(file);
        // Lets MediaPlayer prepare this path with the given duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    static void removeFile(String path) {
        // Removes every entry with that path. The player's media info for the path stays
        // registered.
        files.removeIf(file -> path.equals(file.get(MediaStore.Audio.Media.DATA)));
    }

    /** The decoders know the bundled asset, music/morning_walk.wav. */
    static void bundledSongDecodes(int duration) {
        DataSource bundled = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_TITLE, BUNDLED);
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(bundled, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    static MusicService startService() {
        // Idling afterwards runs whatever the service posted to the main looper while it was being
        // created.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** SongsScreen started and bound to the service, as Android binds them. */
    static ActivityController<SongsScreen> openSongsScreen(MusicService service) {
        Application app = RuntimeEnvironment.getApplication();
        // This must come before setup, so that a bindService call to MusicService receives this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        ActivityController<SongsScreen> controller = Robolectric.buildActivity(SongsScreen.class).setup();
        // Idling delivers the connection callbacks that binding posts to the main looper.
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
