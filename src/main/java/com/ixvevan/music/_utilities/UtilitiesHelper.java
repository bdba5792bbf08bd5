package com.ixvevan.music._utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvevan.music.R;

import java.util.Locale;

/**
 * Wraps one application-wide Context, like {@link ThemesHelper}, for the small helpers that the
 * screens, the adapter, MusicService and DatabaseHelper share.
 */
public class UtilitiesHelper extends ContextWrapper {

	private static UtilitiesHelper mInstance;

	private static long lastUniqueDate;

	private UtilitiesHelper(Context base) {
		super(base);
	}

	/**
	 * Returns a static instance of {@link UtilitiesHelper} class. The first context passed is
	 * wrapped and kept; later arguments are ignored.
	 */
	public static UtilitiesHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UtilitiesHelper(context);
		}
		return mInstance;
	}

	/**
	 * The height of the system status bar in pixels, or 0 when the system has no such dimension.
	 */
	public int getStatusBarHeight() {
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * Opens a share chooser whose text carries the app's store link. Callers pass the application
	 * context, so the chooser starts in a new task.
	 */
	public void shareApplication(Context context) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + context.getPackageName());

		Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.share));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public int dpToPixels(int dp) {
		return ThemesHelper.getInstance(this).dpToPixels(dp);
	}

	/**
	 * Formats milliseconds as minutes and two-digit seconds: 185000 gives "3:05".
	 */
	public static String timeMSToMinutes(int ms) {
		int seconds = ms / 1000;
		return (seconds / 60) + ":" + String.format(Locale.US, "%02d", seconds % 60);
	}

	/**
	 * Drops the file extension, if any, from the last path segment: "a/b.mp3" gives "a/b".
	 */
	public static String stripExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
	}

	/**
	 * The last-update stamp of the songs table: the current time in milliseconds, raised where
	 * needed so that no two calls return the same value.
	 */
	public static synchronized long getUniqueDate() {
		lastUniqueDate = Math.max(System.currentTimeMillis(), lastUniqueDate + 1);
		return lastUniqueDate;
	}

	/**
	 * Decodes embedded cover art, sampled down by a power of two while both sides stay at least
	 * the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
