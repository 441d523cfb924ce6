package com.lorrirex.fmt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrirex.fmt.sync.DataSync;
import com.lorrirex.fmt.sync.PermissionChecker;
import com.lorrirex.fmt.util.Setting;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import cms.CmsServer;
import host.Device;

/**
 * Test set-up: a content folder served by the stand-in CMS, and a device synced from it behind the
 * licence check.
 */
public final class SyncedDevice {

    /**
     * The terminal code: it names the uploads folder in both the sample and the served content
     * folder, and it is written into settings.json.
     */
    public static final String CODE = "DEMO01";

    private SyncedDevice() {
    }

    /** The sample data.json (one main page with one image slot), to change per test. */
    public static JSONObject sampleData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/sample/data.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the CMS on a new content folder holding data.json and the sample's files. */
    public static CmsServer serve(JSONObject data) throws Exception {
        File folder = Files.createTempDirectory("cms").toFile();
        File uploads = new File(folder, "uploads/" + CODE);
        uploads.mkdirs();
        // listFiles returns null when the sample folder is missing, so this loop then throws
        // NullPointerException instead of serving an empty folder.
        for (File file : new File("stubs/server/sample/uploads/" + CODE).listFiles()) {
            Files.copy(file.toPath(), new File(uploads, file.getName()).toPath());
        }
        writeData(folder, data);
        CmsServer cms = new CmsServer(folder);
        cms.start();
        return cms;
    }

    public static void writeData(File folder, JSONObject data) throws IOException {
        Files.write(new File(folder, "data.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Points the device at the CMS, restarts the app and, as a passed licence check would, sets the
     * device's identifiers; then runs the install sync as ScreenSplash does.
     */
    public static FMTapp install(CmsServer cms) throws Exception {
        Device.writeSettings(cms.getHost(), CODE, "reseller/api/");
        FMTapp app = Device.restartApp();
        Setting.PERMISSION_SETTING = new PermissionChecker.Setting("android-id", "serial", "02:00:00:00:00:01", "", "", "", "");
        DataSync sync = new DataSync(app);
        // Each step works on what the step before it left: fetch, save, read back the saved file,
        // fetch the files, then fill the database from sync.json. Keep this order.
        sync.load_json();
        sync.jsonFileSave();
        sync.load_json_file();
        sync.updateFiles();
        sync.updateDatabase(sync.json);
        // Runs whatever the sync posted to the main looper before the app is handed back.
        idle();
        return app;
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The report on the given file whose field (a: action, r: result) has the given value; reports
     * are posted on their own threads.
     */
    public static Map<String, String> awaitReport(CmsServer cms, String file, String field, Object value) throws InterruptedException {
        // Up to 100 rounds of 100 ms, so about 10 s before the test fails.
        for (int i = 0; i < 100; i++) {
            for (Map<String, String> post : cms.getPosts("reportV10.php")) {
                // p2 carries the file name. String.valueOf lets a number or boolean value match
                // the posted strings.
                if (file.equals(post.get("p2")) && String.valueOf(value).equals(post.get(field))) {
                    return post;
                }
            }
            Thread.sleep(100);
        }
        // The message lists every post, so a wrong field or value shows in the failure.
        throw new AssertionError("no report " + field + "=" + value + " on " + file + ": " + cms.getPosts("reportV10.php"));
    }
}
