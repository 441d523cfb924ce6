package com.lorrirex.fmt.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.util.Setting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cms.CmsServer;

/**
 * Test set-up for the page and plugin tests: rows of data.json built in code, files put in the CMS
 * content folder, ScreenPage started as ScreenSplash starts it, views found, tapped and waited for.
 */
public final class PageSetup {

    private PageSetup() {
    }

    public static JSONObject template(long id, String pageName, boolean dynamic, boolean subPage) throws JSONException {
        // Every template is 1920 x 1080 and horizontal. The fixed slot sizes below are taken
        // against this.
        return new JSONObject().put("id", id).put("page_name", pageName).put("width", 1920).put("height", 1080)
                .put("orientation", "HORIZONTAL").put("isDynamic", dynamic).put("is_sub_page", subPage)
                .put("adv_status", false).put("remark", "").put("plugin_ref", "");
    }

    public static JSONObject page(long id, long templateId, String title, boolean main, boolean ads) throws JSONException {
        return new JSONObject().put("id", id).put("fmt_id", 1).put("page_title", title).put("page_template_id", templateId)
                .put("main_page_status", main).put("ads_status", ads).put("plugin_id", 0).put("total_col", 1).put("total_row", 1);
    }

    /** A slot of 960 x 540 at x, y of the 1920 x 1080 template. */
    public static JSONObject slot(long id, String code, long templateId, String type, int x, int y) throws JSONException {
        // ordering takes the id, so slots sort in id order. grid_column 2 is left as it is.
        return new JSONObject().put("id", id).put("slot_code", code).put("page_template_id", templateId).put("slot_display_type", type)
                .put("slot_x", x).put("slot_y", y).put("slot_width", 960).put("slot_height", 540)
                .put("frame_width", 960).put("frame_height", 540).put("grid_column", 2).put("grid_row", 1)
                .put("grid_horizontal_spacing", 0).put("grid_vertical_spacing", 0).put("style_id", 0)
                .put("pager_transition", "").put("multiple_status", false).put("auto_scroll", false).put("ordering", id)
                .put("orientation", "HORIZONTAL").put("group", "");
    }

    /** Gives the slot (and its frame) another size. */
    public static JSONObject size(JSONObject slot, int width, int height) throws JSONException {
        // JSONObject.put changes the row in place and returns it, so this chains and alters the
        // caller's row.
        return slot.put("slot_width", width).put("slot_height", height).put("frame_width", width).put("frame_height", height);
    }

    public static JSONObject content(long id, long pageId, long slotId, String type, String file) throws JSONException {
        // priority follows the id, so contents of one slot sort by id. The duration of 10 s is
        // what the idle tests override per content.
        return new JSONObject().put("id", id).put("fmt_id", 1).put("page_id", pageId).put("slot_id", slotId)
                .put("content_type", type).put("content_file", file).put("content_title", "Content " + id)
                .put("content_text", "").put("priority", id).put("duration", 10).put("status", true)
                .put("start_date", 0).put("end_date", 0).put("ontouch_action_id", 0).put("plugin_id", 0)
                .put("ontouch_open_page_id", 0).put("ontouch_open_plugin_type_id", 0).put("ontouch_load_slot_id", 0)
                .put("ontouch_load_content_id", 0).put("ontouch_load_plugin_id", 0).put("content_page_id", 0);
    }

    /** A row from alternating keys and values, for tables the builders above don't cover. */
    public static JSONObject row(Object... keysAndValues) throws JSONException {
        JSONObject row = new JSONObject();
        // An odd count throws ArrayIndexOutOfBoundsException on the last key. A key that is not a
        // String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** Adds rows to one list of data.json's data, made when missing. */
    public static void add(JSONObject sample, String list, JSONObject... rows) throws JSONException {
        JSONObject data = sample.getJSONObject("data");
        // A list missing from the sample is made here, so rows can be added to tables it lacks.
        if (!data.has(list)) {
            data.put(list, new JSONArray());
        }
        JSONArray array = data.getJSONArray(list);
        for (JSONObject row : rows) {
            array.put(row);
        }
    }

    /** The first row of one list of data.json's data (in the sample: main page 1, slot 1, content 1). */
    public static JSONObject first(JSONObject sample, String list) throws JSONException {
        // Throws JSONException when the list is missing or empty.
        return sample.getJSONObject("data").getJSONArray(list).getJSONObject(0);
    }

    /** Puts copies of the sample image in the CMS content folder under other names. */
    public static void copyImage(CmsServer cms, String... names) throws IOException {
        File uploads = new File(cms.getFolder(), "uploads/" + SyncedDevice.CODE);
        for (String name : names) {
            // Files.copy throws FileAlreadyExistsException when the name already exists, which
            // includes "welcome.png" itself.
            Files.copy(new File(uploads, "welcome.png").toPath(), new File(uploads, name).toPath());
        }
    }

    /** Writes a file in the CMS content folder. */
    public static void writeUpload(CmsServer cms, String name, String text) throws IOException {
        // Overwrites any existing file. The uploads folder must already exist, as serve makes it.
        Files.write(new File(cms.getFolder(), "uploads/" + SyncedDevice.CODE + "/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The address of a file in the CMS content folder. */
    public static String uploadUrl(CmsServer cms, String name) {
        return cms.getHost() + "uploads/" + SyncedDevice.CODE + "/" + name;
    }

    /**
     * Serves the data, installs it on the device and sets the idle time from the terminal's
     * idle_time, as ScreenSplash does before it starts the first page.
     */
    public static CmsServer install(JSONObject data) throws Exception {
        // Serving comes first, so the content folder and server exist before the device syncs from
        // them.
        return install(SyncedDevice.serve(data));
    }

    /** Installs what the CMS serves, for files put in its folder after serve. */
    public static CmsServer install(CmsServer cms) throws Exception {
        SyncedDevice.install(cms);
        FMT fmt = FMT.getFMT(RuntimeEnvironment.getApplication());
        // Set only after the sync, because idle_time is read from what the sync installed.
        Setting.TIMEOUT_TO_ADS = fmt.idle_time;
        return cms;
    }

    /** The intent ScreenSplash starts the first page with, plus the page id. */
    public static Intent intent(long id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScreenPage.class);
        // Same extras as ScreenSplash uses. The id is the page: 0 gives the main page and -1 the
        // ads page, as these tests use them.
        i.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        i.putExtra("prev_slot_id", 0L);
        i.putExtra("prev_content_id", 0L);
        i.putExtra("id", id);
        return i;
    }

    /** Starts ScreenPage with the intent and waits until its page is shown. */
    public static ScreenPage start(Intent intent) {
        ScreenPage page = Robolectric.buildActivity(ScreenPage.class, intent).setup().get();
        // setup() returns before the page's background load ends, so wait until both its info and
        // its layout are set.
        waitUntil(() -> page.getPageInfo() != null && page.rlPageLayout != null);
        return page;
    }

    public static ScreenPage start(long id) {
        return start(intent(id));
    }

    /** The activity the page started last; fails when there is none. */
    public static Intent nextStarted(ScreenPage page) {
        // Robolectric removes the intent it returns here, so a second call gets the next one
        // started.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** A finger put down on the view and lifted 50 ms later, a few pixels on. */
    public static void tap(View view) {
        // Both events share down time 0 and are 50 ms apart, so the pair reads as one gesture.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 14, 12, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /** Every view of the given type under root, depth first. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts, so a root of the type comes first in the list.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    public static FMTapp app() {
        return (FMTapp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for work of background threads. */
    public static void waitUntil(Callable<Boolean> condition) {
        // A zero step runs only what is already due. Delayed messages stay queued.
        waitUntil(Duration.ZERO, condition);
    }

    /** As waitUntil, with the main looper's clock moved on by step each round (frames, delays). */
    public static void waitUntil(Duration step, Callable<Boolean> condition) {
        try {
            // 200 rounds with a 50 ms sleep each: about 10 s of real time, plus the looper work.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(step);
                if (condition.call()) {
                    return;
                }
                // The sleep gives background threads time to post their results. The looper clock
                // moves only by step.
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test at once instead of being retried.
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }
}
