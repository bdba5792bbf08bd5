/*
 * Drives LaunchScreen through Robolectric. The tests check that a launch applies the themed image
 * and background and makes one call each to start the ad SDK, initialise MobileAds and load a
 * banner. They also check that rate, share and start open the right pages or screens.
 */
package com.ixvevan.music;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LaunchScreen launch() {
        return Robolectric.buildActivity(LaunchScreen.class).setup().get();
    }

    @Test
    public void launchOpensThemedAndStartsTheAds() {
        // Clearing the log first means the counts below cover only this launch.
        ShadowLog.clear();
        LaunchScreen screen = launch();
        ShadowLooper.idleMainLooper();

        ImageView image = screen.findViewById(R.id.image);
        assertEquals(R.drawable.image_launch, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(Color.parseColor(screen.getString(R.string.background_color)),
                ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
        // Each count requires exactly one matching log line under that tag, so a second
        // initialisation or load fails the test.
        assertEquals(1, ShadowLog.getLogsForTag("StartAppSDK").size());
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").stream().filter(l -> l.msg.startsWith("initialize")).count());
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").stream().filter(l -> l.msg.startsWith("loadAd banner")).count());
    }

    @Test
    public void rateOpensTheMarketPageOrElseTheWebPage() {
        LaunchScreen screen = launch();
        screen.findViewById(R.id.rate_button).performClick();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ixvevan.music", market.getDataString());

        // No app handles market:// links: only a browser is installed.
        String web = "http://play.google.com/store/apps/details?id=com.ixvevan.music";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. That exception drives the rate button to its web fallback.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.rate_button).performClick();
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsAChooserWithTheStoreLink() {
        launch().findViewById(R.id.share_button).performClick();
        // The chooser is read from the application's shadow, because shareApplication starts it
        // from the context it is given.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.ixvevan.music"));
    }

    @Test
    public void startOpensHomeAndLeavesTheBackStack() {
        LaunchScreen screen = launch();
        screen.findViewById(R.id.start_text_button).performClick();
        // finish() is called on LaunchScreen, so it does not stay on the back stack under
        // HomeScreen.
        assertTrue(screen.isFinishing());
        assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
