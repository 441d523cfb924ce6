package com.lorrirex.fmt.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cms.CmsServer;

/**
 * Test set-up for the plugin tests: data.json rows built in code (keys as README.md and
 * sync/DataSync read them), sample image copies on the CMS, waits and taps.
 */
public final class PluginContent {

    private PluginContent() {
    }

    /** The list data[key], made when missing. */
    public static JSONArray rows(JSONObject data, String key) throws JSONException {
        JSONObject d = data.getJSONObject("data");
        if (!d.has(key)) {
            d.put(key, new JSONArray());
        }
        return d.getJSONArray(key);
    }

    /** A JSON object from alternating keys and values. */
    public static JSONObject row(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    public static JSONObject template(long id, boolean subPage, String pluginRef) throws JSONException {
        return row("id", id, "page_name", "T" + id, "width", 1920, "height", 1080, "orientation", "HORIZONTAL",
                "isDynamic", true, "is_sub_page", subPage, "adv_status", false, "remark", "", "plugin_ref", pluginRef);
    }

    public static JSONObject page(long id, long templateId, String title, long pluginId) throws JSONException {
        return row("id", id, "fmt_id", 1, "page_title", title, "page_template_id", templateId,
                "main_page_status", false, "ads_status", false, "plugin_id", pluginId, "total_col", 1, "total_row", 1);
    }

    public static JSONObject slot(long id, long templateId, String code, String type, int x, int y, int width, int height) throws JSONException {
        return row("id", id, "slot_code", code, "page_template_id", templateId, "slot_display_type", type,
                "slot_x", x, "slot_y", y, "slot_width", width, "slot_height", height, "frame_width", width, "frame_height", height,
                "grid_column", 1, "grid_row", 1, "grid_horizontal_spacing", 0, "grid_vertical_spacing", 0, "style_id", 0,
                "pager_transition", "", "multiple_status", false, "auto_scroll", false, "ordering", id,
                "orientation", "HORIZONTAL", "group", "");
    }

    /** An image content with no touch action. */
    public static JSONObject content(long id, long pageId, long slotId, String file, int priority) throws JSONException {
        return row("id", id, "fmt_id", 1, "page_id", pageId, "slot_id", slotId, "content_type", "IMG",
                "content_file", file, "content_title", file, "content_text", "", "priority", priority, "duration", 10,
                "status", true, "start_date", 0, "end_date", 0, "ontouch_action_id", 0, "plugin_id", 0);
    }

    /** Copies the sample image under the given names into the CMS's uploads. */
    public static void images(CmsServer cms, String... names) throws IOException {
        File folder = new File(cms.getFolder(), "uploads/DEMO01");
        for (String name : names) {
            Files.copy(new File(folder, "welcome.png").toPath(), new File(folder, name).toPath());
        }
    }

    /**
     * Runs the main looper, 100 ms of clock at a time, until the condition holds (background
     * threads get real time between the steps); fails after 20 s of clock.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** A finger put down and lifted on the view, as ContentOnTouchListener takes it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Every view of the given type under root, depth first. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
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
}
