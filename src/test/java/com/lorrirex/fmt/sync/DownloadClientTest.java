/*
 * Tests the sync's file downloads: each file is reported to the CMS at start and at finish, or
 * with an error, and each transfer is logged to logs.txt. A later sync leaves an existing file
 * alone. A part left in the temp folder is restarted from the beginning when the server ignores
 * ranges.
 */
package com.lorrirex.fmt.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.util.Setting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadClientTest {

    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /**
     * The sync's downloads report each file to reportV10.php and log to logs.txt; a file the CMS
     * lacks leaves nothing behind; on the next sync a file already there is skipped.
     */
    @Test
    public void downloadsAreReportedAndExistingFilesSkipped() throws Exception {
        // Adds a copy of the content row with id 2, naming a file the CMS does not hold.
        JSONObject data = SyncedDevice.sampleData();
        JSONObject missing = new JSONObject(data.getJSONObject("data").getJSONArray("content").getJSONObject(0).toString())
                .put("id", 2).put("content_file", "missing.png");
        data.getJSONObject("data").getJSONArray("content").put(missing);
        cms = SyncedDevice.serve(data);
        FMTapp app = SyncedDevice.install(cms);

        // The start report for welcome.png must come in before its finish report is checked.
        SyncedDevice.awaitReport(cms, "welcome.png", "a", Report.DOWNLOAD_START);
        Map<String, String> finish = SyncedDevice.awaitReport(cms, "welcome.png", "a", Report.DOWNLOAD_FINISH);
        // The finish report carries the device's MAC address, the device id, the channel code and
        // an empty p1.
        assertEquals("02:00:00:00:00:01", finish.get("m"));
        assertEquals("android-id", finish.get("d"));
        assertEquals("DEMO01", finish.get("f"));
        assertEquals("", finish.get("p1"));
        assertTrue(new File(Setting.SAVE_PATH, "welcome.png").isFile());
        String logs = new String(Files.readAllBytes(new File(Setting.SAVE_PATH, "logs.txt").toPath()), StandardCharsets.UTF_8);
        // Each log line holds tab-separated fields, including the save path and the file name.
        assertTrue(logs, logs.contains("\tSTARTING TRANSFER\tDOWNLOAD\tDOWNLOADER\t" + Setting.SAVE_PATH + "\twelcome.png\t"));

        // A file the server cannot supply is reported as an error and leaves no file in the save
        // folder.
        SyncedDevice.awaitReport(cms, "missing.png", "a", Report.DOWNLOAD_ERROR);
        assertFalse(new File(Setting.SAVE_PATH, "missing.png").exists());

        // Replaces the local copy with different bytes; the sync must report FILE_EXIST and keep
        // "local" instead of downloading again.
        Files.write(new File(Setting.SAVE_PATH, "welcome.png").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        DataSync d = new DataSync(app);
        d.load_json_file();
        d.updateFiles();
        SyncedDevice.awaitReport(cms, "welcome.png", "a", Report.DOWNLOAD_FILE_EXIST);
        assertEquals("local", new String(Files.readAllBytes(new File(Setting.SAVE_PATH, "welcome.png").toPath()), StandardCharsets.UTF_8));

        // a part left in the temp folder, resumed from a server that ignores the range: the file
        // starts afresh; logs.txt holds each transfer's line once
        cms.ranges = false;
        byte[] whole = Files.readAllBytes(new File(cms.getFolder(), "uploads/DEMO01/welcome.png").toPath());
        assertTrue(new File(Setting.SAVE_PATH, "welcome.png").delete());
        // Puts the first 10 bytes of the file into the .FMT_v3 temp folder on external storage as
        // an unfinished part.
        Files.write(new File(Environment.getExternalStorageDirectory(), ".FMT_v3/welcome.png").toPath(), Arrays.copyOf(whole, 10));
        d.updateFiles();
        // An exact match shows the download restarted from the beginning; appending to the 10-byte
        // part would give 10 extra bytes at the front.
        assertArrayEquals(whole, Files.readAllBytes(new File(Setting.SAVE_PATH, "welcome.png").toPath()));
        logs = new String(Files.readAllBytes(new File(Setting.SAVE_PATH, "logs.txt").toPath()), StandardCharsets.UTF_8);
        // With a limit of -1, split keeps empty trailing pieces, so the number of pieces minus one
        // is the number of "STARTING TRANSFER" lines.
        assertEquals(logs, 2, logs.split("\tSTARTING TRANSFER\t", -1).length - 1);
    }
}
