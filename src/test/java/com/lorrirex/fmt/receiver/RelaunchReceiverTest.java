/*
 * Checks that RelaunchReceiver, given a broadcast addressed to it, starts ScreenSplash with
 * FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is started from a context that is
 * not an activity.
 */
package com.lorrirex.fmt.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorrirex.fmt.activity.ScreenSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelaunchReceiverTest {

    @Test
    public void relaunchStartsTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        new RelaunchReceiver().onReceive(app, new Intent(app, RelaunchReceiver.class));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenSplash.class.getName(), started.getComponent().getClassName());
        // Masking with the flag checks that it is set while still allowing any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
