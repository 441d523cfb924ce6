/*
 * The constructor measures the display and publishes the results through static fields that other
 * code reads. It snaps a few known measured heights, then scales a 1080x1920 portrait or 1920x1080
 * landscape design to the measured height. That gives the working size, RESIZE_FACTOR and
 * TICKER_SIZE. getDeviceOrientation measures again and reports which side is longer, and its
 * "VERTICAL" result matches the constructor's case-insensitive check.
 */
package com.lorrirex.fmt.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Util class containing various settings regarding screen size.
 */
@SuppressLint("DefaultLocale")
public class Screen {

    /**
     * ActivityInfo constant chosen by the constructor: sensor portrait for "vertical", sensor
     * landscape for anything else.
     */
    public static int ACTIVITY_ORIENTATION;
    private static final String LOG_TAG = "Screen.Setting";

    /**
     * Measured display size in pixels; getDeviceOrientation also overwrites these values.
     */
    public static Integer SCREEN_WIDTH_ORI;
    public static Integer SCREEN_HEIGHT_ORI;
    public static String SCREEN_ORIENTATION;
    private static int STATUS_BAR_HEIGHT = 0;

    @SuppressWarnings("unused")
    private static int TITLE_BAR_HEIGHT = 0;

    /**
     * Working size after the design size is scaled to the measured height.
     */
    public static Integer SCREEN_WIDTH = 0;
    public static Integer SCREEN_HEIGHT = 0;
    /**
     * Measured height divided by design height. It keeps its value when the two heights already
     * match.
     */
    public static float RESIZE_FACTOR = 1;
    /**
     * Base size 50, scaled by RESIZE_FACTOR and rounded down.
     */
    public static int TICKER_SIZE = 50;

    public Screen(String orientation, Activity activity) {
        SCREEN_ORIENTATION = orientation;

        Context c = activity.getApplicationContext();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            SCREEN_HEIGHT_ORI = displaymetrics.heightPixels;
            SCREEN_WIDTH_ORI = displaymetrics.widthPixels;

            // The status bar height is only logged here and never enters the size calculations.
            STATUS_BAR_HEIGHT = Screen.getStatusBarHeight(c);
            Log.i(LOG_TAG, "StatusBar Height= " + STATUS_BAR_HEIGHT + " , TitleBar Height = " + TITLE_BAR_HEIGHT);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            // getRealSize includes the system bars, so on KITKAT and later the height is the full
            // panel while the width still comes from getMetrics.
            display.getRealSize(size);
            SCREEN_HEIGHT_ORI = size.y;
        } else {

            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            SCREEN_WIDTH_ORI = size.x;
            SCREEN_HEIGHT_ORI = size.y;
        }

        // Brute force screen size for some mobile

        if (SCREEN_HEIGHT_ORI == 1872) SCREEN_HEIGHT_ORI = 1920;
        if (SCREEN_HEIGHT_ORI == 1032) SCREEN_HEIGHT_ORI = 1080;
        // These checks also require a matching width, so only that exact measured size is
        // rewritten.
        if (SCREEN_HEIGHT_ORI == 1232 && SCREEN_WIDTH_ORI == 720) SCREEN_HEIGHT_ORI = 1280;
        if (SCREEN_HEIGHT_ORI == 672 && SCREEN_WIDTH_ORI == 1280) SCREEN_HEIGHT_ORI = 720;
        if (SCREEN_HEIGHT_ORI == 1232 && SCREEN_WIDTH_ORI == 800) SCREEN_HEIGHT_ORI = 1280;
        if (SCREEN_HEIGHT_ORI == 752 && SCREEN_WIDTH_ORI == 1280) SCREEN_HEIGHT_ORI = 800;

        Log.i(LOG_TAG, "SCREEN_WIDTH ORI: " + SCREEN_WIDTH_ORI);
        Log.i(LOG_TAG, "SCREEN_HEIGHT ORI: " + SCREEN_HEIGHT_ORI);

        // The check ignores case, so "Vertical" or "VERTICAL" gives portrait and any other string
        // gives landscape.
        if ("vertical".equalsIgnoreCase(SCREEN_ORIENTATION)) {
            ACTIVITY_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else {
            ACTIVITY_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        if (Screen.SCREEN_ORIENTATION.toUpperCase(Locale.US).equals("VERTICAL")) {
            Screen.SCREEN_WIDTH = 1080;
            Screen.SCREEN_HEIGHT = 1920;
            // Compares the Integer values; a screen of the design height keeps the design size.
            if (!Screen.SCREEN_HEIGHT_ORI.equals(Screen.SCREEN_HEIGHT)) {
                // For example, a measured height of 960 gives a factor of 960/1920 = 0.5, width
                // 1080 * 0.5 = 540, height 960 and TICKER_SIZE 25.
                Screen.RESIZE_FACTOR = (float) Screen.SCREEN_HEIGHT_ORI / (float) Screen.SCREEN_HEIGHT;
                Screen.SCREEN_WIDTH = (int) ((float) Screen.SCREEN_WIDTH * Screen.RESIZE_FACTOR);
                Screen.SCREEN_HEIGHT = Screen.SCREEN_HEIGHT_ORI;
            }

        } else {
            Screen.SCREEN_WIDTH = 1920;
            Screen.SCREEN_HEIGHT = 1080;
            if (!Screen.SCREEN_HEIGHT_ORI.equals(Screen.SCREEN_HEIGHT)) {
                // Landscape scales only the height and takes the width straight from the
                // measurement. A measured height of 540 gives factor 0.5 and height 540.
                Screen.RESIZE_FACTOR = (float) Screen.SCREEN_HEIGHT_ORI / (float) Screen.SCREEN_HEIGHT;
                Screen.SCREEN_HEIGHT = (int) ((float) Screen.SCREEN_HEIGHT * Screen.RESIZE_FACTOR);
                Screen.SCREEN_WIDTH = Screen.SCREEN_WIDTH_ORI;
            }

        }
        // Floors before the cast, so a factor of 0.53 gives 50 * 0.53 = 26.5, which becomes 26.
        Screen.TICKER_SIZE = (int) Math.floor(50 * RESIZE_FACTOR);

        Log.i(LOG_TAG, "RESIZE_FACTOR: " + RESIZE_FACTOR);
        Log.i(LOG_TAG, "SCREEN_ORIENTATION: " + SCREEN_ORIENTATION);
        Log.i(LOG_TAG, "SCREEN_WIDTH: " + SCREEN_WIDTH);
        Log.i(LOG_TAG, "SCREEN_HEIGHT: " + SCREEN_HEIGHT);
    }

    /**
     * Returns the status bar height in pixels, or 0 if it cannot be resolved.
     */
    private static int getStatusBarHeight(Context c) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. An id of 0 means it was not
        // found, and the result stays 0.
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    public static String getDeviceOrientation(Context c) {
        // Get screen size

        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

        // Unlike the constructor, this path uses getMetrics for both sides on KITKAT and later,
        // and getMetrics can leave out system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            SCREEN_HEIGHT_ORI = displaymetrics.heightPixels;
            SCREEN_WIDTH_ORI = displaymetrics.widthPixels;
        } else {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            SCREEN_WIDTH_ORI = size.x;
            SCREEN_HEIGHT_ORI = size.y;
        }

        // A square display reports VERTICAL, because only a strictly wider screen counts as
        // horizontal.
        if (SCREEN_WIDTH_ORI > SCREEN_HEIGHT_ORI) {
            return "HORIZONTAL";
        } else {
            return "VERTICAL";
        }
    }

}
