/*
 * Checks that the boot receiver, run before any settings exist, keeps checking on the main looper
 * and starts ScreenSplash only after settings.json appears, with checks falling on 10-second
 * steps.
 */
package com.lorrirex.fmt.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorrirex.fmt.activity.ScreenSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class OnRebootTest {

    /** No settings at boot: checked again every 10 s until settings.json appears. */
    @Test
    public void bootStartsTheSplashOnceSettingsExist() throws Exception {
        Device.restartApp();
        Application app = RuntimeEnvironment.getApplication();
        new OnReboot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The first 10 s pass without settings, so nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedActivity());

        Device.writeSettings("{\"fmt_code\":\"DEMO01\"}");
        // Settings are written at 10 s, and the next check falls at 20 s: 9 s more still starts
        // nothing, and the last second starts the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ScreenSplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
