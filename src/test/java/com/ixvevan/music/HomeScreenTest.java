/*
 * Drives HomeScreen through Robolectric and checks what it starts and stores. The start button
 * should start MusicService and SongsScreen when the storage permission is present. Without the
 * permission, it should ask for it and go on once the request is granted. A denial should write
 * false and start nothing. The more-app images and the back-button rate dialog should open store
 * pages or finish the screen.
 */
package com.ixvevan.music;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ixvevan.music._utilities.DialogRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference that HomeScreen and Device.grantStorage both use to record the storage
     * permission.
     */
    private final String key = "write_permission_granted";

    private HomeScreen home() {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    private void assertStartsThePlayer(HomeScreen screen) {
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false));
        // The service is read from the application's shadow and the activity from the screen's
        // shadow.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SongsScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithPermissionStartsTheServiceAndTheSongs() {
        // The permission is granted before the activity is built, so the click finds it already
        // present.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeScreen screen = home();
        screen.findViewById(R.id.start_button).performClick();
        assertStartsThePlayer(screen);
    }

    @Test
    public void startWithoutPermissionAsksAndGoesOnOnceGranted() {
        HomeScreen screen = home();
        screen.findViewById(R.id.start_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The result below must be delivered with this same request code.
        assertEquals(8882, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing may start before the permission request is answered.
        assertNull(shadowOf(app).getNextStartedService());
        // Taking this intent off the queue leaves SongsScreen as the next started activity for
        // assertStartsThePlayer.
        shadowOf(screen).getNextStartedActivity(); // the system's permission dialog

        // The grant is simulated by calling the result callback directly.
        screen.onRequestPermissionsResult(8882, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertStartsThePlayer(screen);
    }

    @Test
    public void aDenialStoresFalseAndStays() {
        HomeScreen screen = home();
        // The stored value starts as true, so reading false afterwards shows that the denial wrote
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).apply();
        screen.onRequestPermissionsResult(8882, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Reading with a default of true makes a missing key fail as well.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachMoreAppsImageOpensItsPageInThePlayStore() {
        HomeScreen screen = home();
        // Without the Play Store app, the store's web page.
        screen.findViewById(R.id.app_one).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=" + screen.getString(R.string.app_one_link),
                shadowOf(screen).getNextStartedActivity().getDataString());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);

        int[] images = {R.id.app_one, R.id.app_two, R.id.app_three, R.id.app_four, R.id.app_five, R.id.app_six};
        // The two arrays pair by position: image i must open link i.
        int[] links = {R.string.app_one_link, R.string.app_two_link, R.string.app_three_link, R.string.app_four_link, R.string.app_five_link, R.string.app_six_link};
        for (int i = 0; i < images.length; i++) {
            screen.findViewById(images[i]).performClick();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.android.vending", intent.getComponent().getPackageName());
            assertEquals("market://details?id=" + screen.getString(links[i]), intent.getDataString());
        }
    }

    private DialogRate backShowsTheRateDialog(HomeScreen screen) {
        // Idling lets the dialog's fragment transaction commit before the lookup by the
        // "RateDialog" tag.
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();
        DialogRate dialog = (DialogRate) screen.getFragmentManager().findFragmentByTag("RateDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(screen.isFinishing());
        return dialog;
    }

    @Test
    public void backShowsTheRateDialogWhoseExitFinishesHome() {
        HomeScreen screen = home();
        // Exit reaches HomeScreen through onRateExit, which finishes it.
        backShowsTheRateDialog(screen).getView().findViewById(R.id.exit).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRateDialogsRateOpensTheStorePage() {
        HomeScreen screen = home();
        backShowsTheRateDialog(screen).getView().findViewById(R.id.rate).performClick();
        // Rate opens the page and dismisses the dialog, but HomeScreen keeps running.
        assertEquals("market://details?id=com.ixvevan.music", shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(screen.isFinishing());
    }
}
