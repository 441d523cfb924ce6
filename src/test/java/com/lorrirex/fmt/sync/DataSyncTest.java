package com.lorrirex.fmt.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.util.Setting;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cms.CmsServer;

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
        SyncedDevice.install(cms);

        assertEquals("DEMO01", FMT.getFMT(RuntimeEnvironment.getApplication()).code);
        assertEquals(1, SugarRecord.count(Page.class));
        assertEquals(1, SugarRecord.count(Content.class));
        assertTrue(new File(Setting.SAVE_PATH, "welcome.png").isFile());
        assertTrue(new File(Setting.SAVE_PATH, "data.json").isFile());
    }
}
