/*
 * Tests UpdateService started as its alarm would start it. The first start finds last_update
 * unchanged and logs NO UPDATE without broadcasting. After the CMS data gets a new last_update and
 * a second content row, the next start syncs the content and file and sends the CONTENT_UPDATED
 * broadcast to the receiver that an open ScreenPage registers. Progress is seen only through the
 * "SERV" log tag and the broadcasts recorded by the shadow application, so the test polls both.
 */
package com.lorrirex.fmt.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.util.Setting;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /**
     * The alarm starts UpdateService: check_status answers NO UPDATE while data.json's last_update
     * is the one synced; once it changes, UpdateTask syncs the new content and the open page is
     * told through the CONTENT_UPDATED broadcast.
     */
    @Test
    public void alarmStartSyncsNewContentAndBroadcastsTheUpdate() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        cms = SyncedDevice.serve(data);
        FMTapp app = SyncedDevice.install(cms);
        // Opening the main page is what registers the receiver for BROADCAST_ACTION.
        Robolectric.buildActivity(ScreenPage.class, new Intent(app, ScreenPage.class).putExtra("id", 0L)).setup();
        assertTrue(isRegistered(app));

        startByAlarm(app);
        // Polls for up to 10 s for the NO UPDATE log line, running main-looper work each round.
        for (int i = 0; i < 100 && !logged("Checking for status: NO UPDATE"); i++) {
            SyncedDevice.idle();
            Thread.sleep(100);
        }
        assertTrue(logged("Checking for status: NO UPDATE"));
        assertNull(broadcast(app));

        // A new last_update is what makes the next check see an update. The added content row and
        // its file give the sync something to download and store.
        data.getJSONObject("data").getJSONObject("fmt").put("last_update", "2026-12-02 09:00:00");
        data.getJSONObject("data").getJSONArray("content").put(
                new JSONObject(data.getJSONObject("data").getJSONArray("content").getJSONObject(0).toString())
                        .put("id", 2).put("content_file", "second.png"));
        Files.write(new File(cms.getFolder(), "uploads/DEMO01/second.png").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        SyncedDevice.writeData(cms.getFolder(), data);

        startByAlarm(app);
        // Polls for up to 10 s until the update broadcast is recorded.
        for (int i = 0; i < 100 && broadcast(app) == null; i++) {
            SyncedDevice.idle();
            Thread.sleep(100);
        }

        Intent broadcast = broadcast(app);
        assertNotNull(broadcast);
        // The broadcast lists three updated slots.
        assertEquals(3, broadcast.getStringArrayListExtra(UpdateService.UPDATED_SLOTS).size());
        assertEquals(2, SugarRecord.count(Content.class));
        assertTrue(new File(Setting.SAVE_PATH, "second.png").isFile());
        assertEquals("2026-12-02 09:00:00", FMT.getFMT(app).last_update);
    }

    /** As the alarm's PendingIntent does: the service created and started with its intent. */
    private static void startByAlarm(FMTapp app) {
        // create and then startCommand with flags 0 and start id 1 run the same lifecycle the
        // system runs for a started service.
        Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
    }

    private static boolean isRegistered(FMTapp app) {
        // True when any registered receiver's filter includes the update action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(UpdateService.BROADCAST_ACTION)) {
                return true;
            }
        }
        return false;
    }

    private static Intent broadcast(FMTapp app) {
        // Returns the first recorded broadcast with the update action, or null when there is none
        // yet.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (UpdateService.BROADCAST_ACTION.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static boolean logged(String message) {
        // Looks for an exact message among the entries logged under the "SERV" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SERV")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
