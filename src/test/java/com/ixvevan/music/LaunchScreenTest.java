package com.ixvevan.music;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        ShadowLog.clear();
        LaunchScreen screen = launch();
        ShadowLooper.idleMainLooper();

        ImageView image = screen.findViewById(R.id.image);
        assertEquals(R.drawable.image_launch, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(Color.parseColor(screen.getString(R.string.background_color)),
                ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(1, ShadowLog.getLogsForTag("StartAppSDK").size());
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").stream().filter(l -> l.msg.startsWith("initialize")).count());
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").stream().filter(l -> l.msg.startsWith("loadAd banner")).count());
    }
}
