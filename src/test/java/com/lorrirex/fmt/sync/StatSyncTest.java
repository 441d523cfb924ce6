/*
 * Tests StatSync, which posts the click, content-display and page-display stat rows to one CMS
 * script each and deletes them once the upload succeeds. When the server is down, the rows are
 * kept and their BATCH is cleared so a later run can send them again. record writes one row of
 * each kind, and count adds up matches across all three tables.
 */
package com.lorrirex.fmt.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.stat.ContentClick;
import com.lorrirex.fmt.data.orm.stat.ContentDisplay;
import com.lorrirex.fmt.data.orm.stat.PageDisplay;
import com.lorrirex.fmt.util.DateUtil;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class StatSyncTest {

    /**
     * The three stat tables that count sums over.
     */
    private static final Class<?>[] STATS = {ContentClick.class, ContentDisplay.class, PageDisplay.class};

    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    @Test
    public void statsArePostedAndDeletedOnOk() throws Exception {
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        FMTapp app = SyncedDevice.install(cms);
        record(app);

        new StatSync(app).start();
        // Polls for at most 100 rounds of 100 ms, stopping as soon as every row is gone, and runs
        // pending main-looper work each round.
        for (int i = 0; i < 100 && count("1 = 1") > 0; i++) {
            SyncedDevice.idle();
            Thread.sleep(100);
        }

        assertEquals(0, count("1 = 1"));
        // Each script gets exactly one post carrying the client, the fmt id and the MAC address.
        for (String script : new String[] {"stat_click.php", "stat_content.php", "stat_page.php"}) {
            List<Map<String, String>> posts = cms.getPosts(script);
            assertEquals(script, 1, posts.size());
            assertEquals("DEMO", posts.get(0).get("client"));
            assertEquals("1", posts.get(0).get("fmt"));
            assertEquals("02:00:00:00:00:01", posts.get(0).get("mac_address"));
        }
        // Each row is one comma-separated line ending in a newline. The click line ends with the
        // coordinates 10.0 and 20.0 saved in record and includes the "PAGE" and "1" passed to
        // save.
        assertTrue(cms.getPosts("stat_click.php").get(0).get("data").matches("\\d+,1,1,1,PAGE,1,[^,]+,10.0,20.0\n"));
        assertTrue(cms.getPosts("stat_content.php").get(0).get("data").matches("\\d+,1,1,1,[^,]+,[^,]+,\n"));
        // The three zeros after the page id are the three "0" values PageDisplay was built with.
        assertTrue(cms.getPosts("stat_page.php").get(0).get("data").matches("\\d+,1,0,0,0,[^,]+,[^,]+,\n"));
    }

    /** A failed upload releases the batch: the rows stay for the next run. */
    @Test
    public void statsAreKeptWhenTheServerIsDown() throws Exception {
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        FMTapp app = SyncedDevice.install(cms);
        record(app);
        cms.stop();

        new StatSync(app).start();
        // An empty BATCH marks a released row; the loop waits until all three are released.
        for (int i = 0; i < 100 && count("BATCH = ?", "") < 3; i++) {
            SyncedDevice.idle();
            Thread.sleep(100);
        }

        assertEquals(3, count("BATCH = ?", ""));
        assertEquals(3, count("1 = 1"));
    }

    /** One row of each stat, recorded the way the pages record them, each saved on its own thread. */
    private static void record(FMTapp app) throws InterruptedException {
        // Content 1 from the sample data supplies the page, slot and content ids.
        Content content = SugarRecord.findById(Content.class, 1L);
        String now = DateUtil.getIsoFormatted(DateUtil.getTimeInMilis());
        new ContentClick(content.page_id.toString(), content.slot_id.toString(), content.id.toString(), now, "10.0", "20.0")
                .save("PAGE", "1");
        // The content display is tracked on the app and written to its table by saveAllTracking.
        app.setTrackingContentDisplay(content);
        app.saveAllTracking();
        new PageDisplay(content.page_id.toString(), "0", "0", "0", now).save(now);
        // Rows are saved on other threads, so this waits up to 50 rounds of 50 ms for all three to
        // appear.
        for (int i = 0; i < 50 && count("1 = 1") < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, count("1 = 1"));
    }

    /**
     * Sums SugarRecord.count over every STATS table with the same where clause and arguments; "1 =
     * 1" matches every row.
     */
    private static long count(String where, String... args) {
        long n = 0;
        for (Class<?> stat : STATS) {
            n += SugarRecord.count(stat, where, args);
        }
        return n;
    }
}
