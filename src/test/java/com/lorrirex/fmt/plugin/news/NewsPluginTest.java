/*
 * Robolectric tests for the news ticker widget. Each test serves the sample data with plugin type
 * 3 switched on or off and writes news.json into the server's folder. It then installs the data
 * and starts a ScreenPage. The first test checks that the ticker joins and scrolls the headlines,
 * rereads the feed every two minutes, hides on an empty or missing feed, and rebuilds after a
 * pause. The second test checks which pages carry the ticker at all.
 */
package com.lorrirex.fmt.plugin.news;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.row;
import static com.lorrirex.fmt.activity.PageSetup.start;
import static com.lorrirex.fmt.activity.PageSetup.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class NewsPluginTest {

    /**
     * Two titles under the bernama_news key; the ticker is expected to show them joined by a run
     * of spaces.
     */
    private static final String HEADLINES = "{\"bernama_news\":[{\"title\":\"Mall opens late\"},{\"title\":\"Lift A serviced\"}]}";

    /**
     * Server whose folder holds news.json; it is stopped after each test.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /** The sample data with the news plugin (3), active or not, a plain page 2 and ads page 3. */
    private static JSONObject newsData(boolean active) throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        // Plugin type 3 is the news plugin; its status flag decides whether any page gets the
        // ticker.
        add(data, "plugin_type", row("id", 3, "status", active, "name", "News", "value", "", "value2", "", "remark", ""));
        // Page 2 is a plain page; page 3 sets the page call's last flag, and the file names it the
        // ads page.
        add(data, "page", page(2, 1, "Plain", false, false), page(3, 1, "Ads", false, true));
        add(data, "content", content(2, 2, 1, "IMG", "welcome.png"), content(3, 3, 1, "IMG", "welcome.png"));
        return data;
    }

    private void feed(String json) throws Exception {
        // The feed is a file in the server's folder; passing null deletes it, so the next read
        // finds no feed.
        File news = new File(cms.getFolder(), "news.json");
        if (json == null) {
            news.delete();
        } else {
            Files.write(news.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void mainPageTickerScrollsTheHeadlinesAndHidesOnEmptyFeedOrError() throws Exception {
        cms = SyncedDevice.serve(newsData(true));
        feed(HEADLINES);
        SyncedDevice.install(cms);

        final ScreenPage screen = start(new Intent().putExtra("id", 0L));
        final View holder = screen.findViewById(R.id.NewsPluginHolder);
        final ScrollTextView ticker = (ScrollTextView) holder.findViewById(R.id.tvNewsText);
        // This waitUntil takes no step argument.
        waitUntil(() -> ticker.getText().toString().contains("Lift A serviced"));
        // Trimmed, because the ticker text may carry padding around the joined titles.
        assertEquals("Mall opens late             Lift A serviced", ticker.getText().toString().trim());
        assertEquals(View.VISIBLE, holder.getVisibility());
        // Two seconds of looper time let the scroll run; computeScroll then applies the pending
        // offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ticker.computeScroll();
        assertTrue("the ticker moves", ticker.getScrollX() > 0);

        // The feed is read again every two minutes.
        feed("{\"bernama_news\":[]}");
        // Two minutes of looper time reach the next read, which now finds an empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitUntil(() -> holder.getVisibility() == View.GONE);
        assertEquals("", ticker.getText().toString());

        feed(HEADLINES);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitUntil(() -> holder.getVisibility() == View.VISIBLE);

        // A missing file must hide the ticker just as an empty list does.
        feed(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitUntil(() -> holder.getVisibility() == View.GONE);
        assertEquals("", ticker.getText().toString());

        // Run again after a pause, the widget shows the news again; another widget reuses the
        // holder on the page.
        feed(HEADLINES);
        // Pausing and running the widget again rebuilds its views, so the ticker is looked up
        // afresh.
        screen.widgetNews.onActivityPause();
        screen.widgetNews.run();
        waitUntil(() -> screen.findViewById(R.id.tvNewsText) != null
                && ((ScrollTextView) screen.findViewById(R.id.tvNewsText)).getText().toString().contains("Lift A serviced"));
        View shown = screen.findViewById(R.id.NewsPluginHolder);
        // A second widget's initView must find the existing holder and reuse it, keeping it
        // attached.
        new NewsWidget(screen).initView(screen);
        assertSame(shown, screen.findViewById(R.id.NewsPluginHolder));
        assertNotNull(shown.getParent());
    }

    @Test
    public void tickerOnlyOnMainAndAdsPagesWhilePlugin3IsActive() throws Exception {
        cms = SyncedDevice.serve(newsData(true));
        feed(HEADLINES);
        SyncedDevice.install(cms);

        // Id -1 with AS_ADVERTISEMENT opens the ads screen, which shows the ticker.
        final ScreenPage ads = start(new Intent().putExtra("id", -1L).putExtra(ScreenPage.AS_ADVERTISEMENT, true));
        final ScrollTextView ticker = (ScrollTextView) ads.findViewById(R.id.tvNewsText);
        waitUntil(() -> ticker.getText().toString().contains("Mall opens late"));

        ScreenPage plain = start(new Intent().putExtra("id", 2L));
        // Page 2 is neither main nor ads, so no widget or holder is created.
        assertNull(plain.widgetNews);
        assertNull(plain.findViewById(R.id.NewsPluginHolder));

        // The data is rewritten with plugin 3 inactive and installed again; then even the main
        // page has no ticker.
        SyncedDevice.writeData(cms.getFolder(), newsData(false));
        SyncedDevice.install(cms);
        ScreenPage main = start(new Intent().putExtra("id", 0L));
        assertNull(main.widgetNews);
        assertNull(main.findViewById(R.id.NewsPluginHolder));
    }
}
