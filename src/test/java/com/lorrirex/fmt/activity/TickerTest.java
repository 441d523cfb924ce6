package com.lorrirex.fmt.activity;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;
import com.lorrirex.fmt.sync.DataSync;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class TickerTest {

    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /**
     * ordering follows the id, so texts show in id order; 0 for start or end leaves that side of
     * the window open.
     */
    private static JSONObject scrollText(long id, String description, long start, long end) throws Exception {
        return new JSONObject().put("id", id).put("title", "Text " + id).put("description", description).put("duration", 10)
                .put("display_start", start).put("display_end", end).put("ordering", id).put("status", true);
    }

    /** The CMS's scroll texts replaced by these, and the device's database synced from it. */
    private void syncTexts(JSONObject data, JSONObject... texts) throws Exception {
        // Emptied first, so only the given texts remain; with none given the CMS has no scroll
        // texts.
        data.getJSONObject("data").put("scroll_text", new JSONArray());
        add(data, "scroll_text", texts);
        SyncedDevice.writeData(cms.getFolder(), data);
        // The database is updated here directly, so the next refresh reads it without waiting for
        // a sync.
        DataSync sync = new DataSync(PageSetup.app());
        sync.load_json();
        sync.updateDatabase(sync.json);
    }

    /**
     * The main page's ticker shows the texts active now (0 leaves a side of the window open), 3 s
     * after the page, and is hidden at the next minute's refresh once none is active.
     */
    @Test
    public void tickerShowsTheActiveTextsAndHidesWhenNone() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject data = SyncedDevice.sampleData();
        data.getJSONObject("data").put("scroll_text", new JSONArray());
        // Only 1 (no window) and 2 (started a minute ago) are active; 3 ended a minute ago, and 4
        // starts in an hour.
        add(data, "scroll_text", scrollText(1, "Welcome to the lobby", 0, 0), scrollText(2, "Cafe open", now - 60000, 0),
                scrollText(3, "Yesterday's news", 0, now - 60000), scrollText(4, "Coming soon", now + 3600000, 0));
        cms = PageSetup.install(data);

        ScreenPage main = PageSetup.start(0);
        ScrollTextView ticker = main.getScrollTextView();
        // Hidden as GONE before the first display; once no text is active it becomes INVISIBLE
        // instead.
        assertEquals(View.GONE, ticker.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PageSetup.waitUntil(() -> ticker.getVisibility() == View.VISIBLE);
        // Leading spaces, then each active text in ordering followed by four spaces.
        assertTrue(ticker.getText().toString().matches(" +Welcome to the lobby    Cafe open    "));

        // The texts end; the refresh a minute later finds none
        syncTexts(data);
        // 3 s plus 60 s passes the next minute's refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        PageSetup.waitUntil(() -> ticker.getVisibility() == View.INVISIBLE);
    }

    /**
     * A refresh that finds the same texts leaves the ticker scrolling where it is; new texts replace
     * them. The text is long enough to need more than a minute for one pass.
     */
    @Test
    public void refreshKeepsTheScrollUntilTheTextsChange() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        data.getJSONObject("data").put("scroll_text", new JSONArray());
        // 21 characters times 500 is 10,500 characters, so one pass lasts more than a minute.
        add(data, "scroll_text", scrollText(1, "Welcome to the lobby ".repeat(500), 0, 0));
        cms = PageSetup.install(data);

        ScreenPage main = PageSetup.start(0);
        ScrollTextView ticker = main.getScrollTextView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PageSetup.waitUntil(() -> ticker.getVisibility() == View.VISIBLE);
        // At 58 s, still before the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        // computeScroll advances the scroller so getScrollX reflects the idled time.
        ticker.computeScroll();
        int before = ticker.getScrollX();
        assertTrue(before > 0);

        // The refresh at 63 s finds the same text
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Waits for the second matching ScrollText log line, so the refresh has run before the
        // scroll is read.
        PageSetup.waitUntil(() -> ShadowLog.getLogsForTag("ScrollText").stream()
                .filter(log -> log.msg.endsWith("change in scroll text") || log.msg.equals("Scroll text changed")).count() == 2);
        ticker.computeScroll();
        // Further along, not back at the start.
        assertTrue(ticker.getScrollX() > before);

        syncTexts(data, scrollText(2, "Cafe open", 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        PageSetup.waitUntil(() -> ticker.getText().toString().matches(" +Cafe open    "));
    }
}
