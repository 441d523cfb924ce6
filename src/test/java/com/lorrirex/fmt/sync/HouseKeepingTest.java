/*
 * Checks that HouseKeeping deletes files in the save folder that nothing uses, and keeps content
 * files, the home and back button images named in the fmt row, data.json and logs.txt.
 */
package com.lorrirex.fmt.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class HouseKeepingTest {

    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    @Test
    public void deletesFilesNoContentUsesAndKeepsTheSkipList() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        // The fmt row names home.png and back.png, and both are written to the CMS upload folder
        // so the install downloads them.
        data.getJSONObject("data").getJSONObject("fmt").put("home_button", "home.png").put("back_button", "back.png");
        cms = SyncedDevice.serve(data);
        for (String name : new String[] {"home.png", "back.png"}) {
            Files.write(new File(cms.getFolder(), "uploads/DEMO01/" + name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        FMTapp app = SyncedDevice.install(cms);
        // No row names stale.png, so it is the file housekeeping must delete.
        File stale = new File(Setting.SAVE_PATH, "stale.png");
        Files.write(stale.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        new HouseKeeping(app).execute();

        assertFalse(stale.exists());
        // welcome.png is kept for content, the buttons are kept for the fmt row, and data.json and
        // logs.txt stay although no row names them.
        for (String name : new String[] {"welcome.png", "data.json", "home.png", "back.png", "logs.txt"}) {
            assertTrue(name, new File(Setting.SAVE_PATH, name).isFile());
        }
    }
}
