/*
 * Tests DataSync, which fetches data.json from the CMS, saves it with a backup, downloads the
 * files it names, fills the tables and reports the update. The update test calls the steps in this
 * order: load_json, jsonCorrect, jsonFileSave, load_json_file, updateFiles, updateDatabase with
 * d.json, and reportLastUpdate. The offline reset runs restoreJson, load_json_file, jsonCorrect,
 * databaseReset and then updateDatabase. The last test maps three ways load_json can fail to
 * DataSync.JsonStatus values.
 */
package com.lorrirex.fmt.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.helper.HelperPage;
import com.lorrirex.fmt.data.helper.HelperSlot;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.source.DataSourceScrollText;
import com.lorrirex.fmt.util.Setting;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import cms.CmsServer;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    @Test
    public void installFillsTheTablesAndDownloadsTheFiles() throws Exception {
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        FMTapp app = SyncedDevice.install(cms);

        // The device row's code comes from the settings that SyncedDevice.install writes.
        assertEquals("DEMO01", FMT.getFMT(RuntimeEnvironment.getApplication()).code);
        assertEquals(1, SugarRecord.count(Page.class));
        assertEquals(1, SugarRecord.count(Content.class));
        assertTrue(new File(Setting.SAVE_PATH, "welcome.png").isFile());
        assertTrue(new File(Setting.SAVE_PATH, "data.json").isFile());
        // The backup copy is what the offline reset test restores from after data.json is deleted.
        assertTrue(new File(Setting.SAVE_PATH, "backup/data.json").isFile());
        // A full sync leaves the stored download percentage at 100.
        assertEquals(100f, downloadPercentage(app), 0f);

        // two table helpers made before either opens: each creates its own table and indexes
        HelperPage pages = new HelperPage(app);
        HelperSlot slots = new HelperSlot(app);
        // Counting rows in an SQLite table that does not exist throws, so a count of 0 proves each
        // helper created its own table.
        assertEquals(0, DatabaseUtils.queryNumEntries(pages.getWritableDatabase(), HelperPage.TABLE_NAME));
        assertEquals(0, DatabaseUtils.queryNumEntries(slots.getWritableDatabase(), HelperSlot.TABLE_NAME));
    }

    /** SplashTask's update: data.json fetched again, files, tables swept and refilled, last update reported. */
    @Test
    public void updateSweepsRemovedRowsAddsNewOnesAndReportsTheLastUpdate() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        cms = SyncedDevice.serve(data);
        FMTapp app = SyncedDevice.install(cms);

        // The new data changes last_update, empties scroll_text and replaces content 1 with
        // content 2, which names a new file. second.png is placed in the CMS upload folder so it
        // can be downloaded.
        data.getJSONObject("data").getJSONObject("fmt").put("last_update", "2026-12-02 09:00:00");
        data.getJSONObject("data").put("scroll_text", new JSONArray());
        data.getJSONObject("data").getJSONArray("content").getJSONObject(0).put("id", 2).put("content_file", "second.png");
        Files.write(new File(cms.getFolder(), "uploads/DEMO01/second.png").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        SyncedDevice.writeData(cms.getFolder(), data);

        DataSync d = new DataSync(app);
        d.load_json();
        assertTrue(d.jsonCorrect());
        d.jsonFileSave();
        d.load_json_file();
        d.updateFiles();
        d.updateDatabase(d.json);
        d.reportLastUpdate();

        List<Content> contents = SugarRecord.listAll(Content.class);
        // Content 1 is gone and only content 2 is left, which shows that rows missing from the new
        // JSON are swept away.
        assertEquals(1, contents.size());
        assertEquals(Long.valueOf(2), contents.get(0).id);
        assertTrue(new DataSourceScrollText(app).getAll().isEmpty());
        assertEquals("2026-12-02 09:00:00", FMT.getFMT(app).last_update);
        assertEquals("second", new String(Files.readAllBytes(new File(Setting.SAVE_PATH, "second.png").toPath()), StandardCharsets.UTF_8));
        assertEquals(100f, downloadPercentage(app), 0f);

        // Waits until the CMS gets a data.json report whose "r" value is the new last_update, then
        // checks its action and channel code.
        Map<String, String> report = SyncedDevice.awaitReport(cms, "data.json", "r", "2026-12-02 09:00:00");
        assertEquals(String.valueOf(Report.DOWNLOAD_FINISH), report.get("a"));
        assertEquals("DEMO01", report.get("f"));
    }

    /** SplashTask's reset with the server down and data.json lost: the backup restored, tables emptied and refilled. */
    @Test
    public void resetOfflineRefillsTheTablesFromTheBackup() throws Exception {
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        FMTapp app = SyncedDevice.install(cms);
        // With the server down and data.json deleted, only the backup written at install is left.
        cms.stop();
        assertTrue(new File(Setting.SAVE_PATH, "data.json").delete());

        DataSync d = new DataSync(app);
        // Confirms the file is really gone before restoreJson copies the backup back.
        assertFalse(d.jsonExist());
        d.restoreJson();
        d.load_json_file();
        assertTrue(d.jsonCorrect());
        // databaseReset empties the device row and the Page and Content tables, as the three
        // checks after it show.
        d.databaseReset();
        assertNull(FMT.getFMT(app));
        assertEquals(0, SugarRecord.count(Page.class));
        assertEquals(0, SugarRecord.count(Content.class));
        d.updateDatabase(d.json);

        assertEquals("DEMO01", FMT.getFMT(app).code);
        assertEquals(1, SugarRecord.count(Page.class));
        assertEquals(1, SugarRecord.count(Content.class));
        assertEquals(1, new DataSourceScrollText(app).getAll().size());

        // the ticker closing its scroll text source leaves the sync's open
        DataSourceScrollText sync = new DataSourceScrollText(app);
        // A separate instance is opened and closed; the source opened first must still read its
        // one row afterwards.
        new DataSourceScrollText(app).close();
        assertEquals(1, sync.getAll().size());
    }

    @Test
    public void jsonStatusTellsJsonServerAndNetworkErrors() throws Exception {
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        // JSON a lenient reader takes but data.json's reader does not: unquoted names.
        Files.write(new File(cms.getFolder(), "data.json").toPath(),
                "{status:'OK',data:{fmt:{code:'DEMO01'}}}".getBytes(StandardCharsets.UTF_8));
        // Points the app at the local server with the sample channel; the third argument is null.
        Device.writeSettings(cms.getHost(), SyncedDevice.CODE, null);
        // A restarted app makes the new DataSync read the settings that were just written.
        DataSync d = new DataSync(Device.restartApp());
        d.load_json();
        // The server answered but the strict reader rejected the body, which gives JSON_ERROR
        // rather than a server or network error.
        assertEquals(DataSync.JsonStatus.JSON_ERROR, d.getJsonStatus());

        // a channel the CMS does not know: 404
        Device.writeSettings(cms.getHost(), "OTHER1", null);
        // An unknown channel gets a 404 from the CMS, which gives SERVER_ERROR.
        d = new DataSync(Device.restartApp());
        d.load_json();
        assertEquals(DataSync.JsonStatus.SERVER_ERROR, d.getJsonStatus());

        // With the server stopped, no connection can be made, which gives NETWORK_ERROR, and
        // jsonCorrect is then false.
        cms.stop();
        d.load_json();
        assertEquals(DataSync.JsonStatus.NETWORK_ERROR, d.getJsonStatus());
        assertFalse(d.jsonCorrect());
    }

    /**
     * Reads the per-channel percentage from the FMT_Pref preferences; -1 marks a value that was
     * never stored.
     */
    private static float downloadPercentage(FMTapp app) {
        return app.getSharedPreferences("FMT_Pref", Context.MODE_PRIVATE)
                .getFloat("current_download_percentage_" + SyncedDevice.CODE, -1f);
    }
}
