package com.lorrirex.fmt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenSplashTest {

    @Test
    public void launcherShowsTheSplashLayout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FMTapp);
        ScreenSplash splash = Robolectric.buildActivity(ScreenSplash.class).create().get();
        assertNotNull(splash.findViewById(R.id.ivSplash));
        assertEquals(ImageView.class, splash.findViewById(R.id.ivSplash).getClass());
        assertTrue(splash.findViewById(R.id.tvMessags) instanceof TextView);
    }
}
