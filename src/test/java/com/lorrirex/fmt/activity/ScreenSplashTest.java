/*
 * Tests the start-up of ScreenSplash under Robolectric: the checks on settings.json, the licence
 * check against a host, the launch mode chosen from stored preferences, and the switch to another
 * settings file opened through a view intent. Each scenario writes settings with
 * Device.writeSettings and calls Device.restartApp before it launches. Dialogs are found by title
 * or message among those Robolectric recorded as shown, through showing, message and waitFor.
 * waitFor polls because the licence check answers from background threads. The cms field is set
 * only by tests that serve content, and stopCms skips it when it is null.
 */
package com.lorrirex.fmt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.sync.PermissionChecker;
import com.lorrirex.fmt.util.FileIO;
import com.lorrirex.fmt.util.Setting;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import cms.CmsServer;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class ScreenSplashTest {

    /**
     * Set only by tests that serve a content folder; otherwise null.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        if (cms != null) {
            cms.stop();
        }
    }

    @Test
    public void settingsProblemsAreListedInTheExitDialog() throws Exception {
        // Restarted with no settings written, so the terminal's folder is missing.
        Device.restartApp();
        launch();
        // The start-up dialog's message lists each problem found.
        assertTrue(message("Start-up").contains("FMTv3 folder not found."));

        // settings.json gone after the app loaded it
        File settings = Device.writeSettings("{\"fmt_code\":\"DEMO01\"}");
        Device.restartApp();
        // Deleted after the restart, so the app has loaded the file but the launch no longer finds
        // it.
        settings.delete();
        launch();
        assertTrue(message("Start-up").contains("settings.json not found."));

        // With all three required fields empty, each is reported as Empty, in the order FMT_CODE,
        // HOST, API_PATH, joined by a newline and " - ".
        Device.writeSettings("{\"fmt_code\":\"\",\"host\":\"\",\"api_path\":\"\",\"cms_path\":\"cms/\"}");
        Device.restartApp();
        launch();
        String problems = message("Start-up");
        assertTrue(problems, problems.contains("FMT_CODE: Empty\n - HOST: Empty\n - API_PATH: Empty"));
    }

    /** No api_path, so the launch stops at the problem dialog before any call to the host. */
    @Test
    public void missingCmsPathHasItsOwnDialogAndTheOldHostIsRewritten() throws Exception {
        // The host has no trailing slash, and neither api_path nor cms_path is set.
        File settings = Device.writeSettings("{\"fmt_code\":\"DEMO01\",\"host\":\"http://203.0.113.61/fmt\"}");
        Device.restartApp();
        ScreenSplash splash = launch();

        assertNotNull(showing(splash.getString(R.string.fmt_cms_config_invalid)));
        // The start-up message ends with the missing API_PATH, so it is the last problem listed.
        assertTrue(message("Start-up").endsWith(" - API_PATH: Empty"));
        // The old host is replaced both in Setting.HOST, with a trailing slash, and in
        // settings.json, without one.
        assertEquals("http://cms.signage.example/fmt/", Setting.HOST);
        assertTrue(FileIO.read(settings.getPath()).contains("\"http://cms.signage.example/fmt\""));
    }

    /** Every field but cms_path set: its dialog, and no licence check or loading behind it. */
    @Test
    public void emptyCmsPathStopsTheStart() throws Exception {
        Device.writeSettings("{\"fmt_code\":\"DEMO01\",\"host\":\"http://127.0.0.1:9/\",\"api_path\":\"api/\",\"cms_path\":\"\"}");
        Device.restartApp();
        List<Runnable> tasks = new ArrayList<>();
        // Each AsyncTask is held in the list instead of running; an empty list after the launch
        // shows that no licence check or loading was started.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ScreenSplash splash = launch();
        assertNotNull(showing(splash.getString(R.string.fmt_cms_config_invalid)));
        // Only cms_path is empty, and that alone stops the start before any background task.
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void unregisteredDeviceIsOfferedTheRegisterDialogWithItsIdentifiers() throws Exception {
        // Content is served but no identifiers are set, because only SyncedDevice.install sets
        // them, so the licence check reports the device as not registered.
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        Device.writeSettings(cms.getHost(), SyncedDevice.CODE, "reseller/api/");
        Device.restartApp();
        // first run: the terminal's folder is made with its cache folder
        assertTrue(new File(Setting.CACHE_PATH).isDirectory());
        ScreenSplash splash = launch();
        // The expected MAC text comes from the same PermissionChecker method, not from a fixed
        // value.
        String mac = new PermissionChecker(splash).getAllMacAddresses(splash);
        // Accepting the not-registered dialog opens the register dialog once the main looper has
        // run.
        waitFor(splash.getString(R.string.i3d_not_registered)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SyncedDevice.idle();
        Dialog register = ShadowDialog.getLatestDialog();
        assertEquals(RegisterDeviceDialog.class, register.getClass());
        // With api_reseller_path set, the register dialog lists the FMT code, client code and MAC
        // addresses.
        assertTrue(shadowOf((AlertDialog) register).getMessage().toString().contains("FMT CODE : DEMO01\nCLIENT CODE : DEMO\nMAC ADDRESS : " + mac));
        register.dismiss();

        // settings.json without api_reseller_path: version 5
        Device.writeSettings(cms.getHost(), SyncedDevice.CODE, null);
        Device.restartApp();
        splash = launch();
        waitFor(splash.getString(R.string.i3d_not_registered)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SyncedDevice.idle();
        register = ShadowDialog.getLatestDialog();
        assertEquals(RegisterDeviceDialogV5.class, register.getClass());
        // The version 5 dialog shows the Android id instead.
        assertTrue(shadowOf((AlertDialog) register).getMessage().toString().contains("ANDROID ID : " + Setting.ANDROID_ID + "\n"));
    }

    /** A host whose server fails (500 with a text body) for versions 4 and 5, then a closed port. */
    @Test
    public void serverAndNetworkFailuresOfferRetry() throws Exception {
        // Port 0 lets the system pick a free port; every path answers 500 with a plain text body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "Internal Server Error".getBytes();
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        ScreenSplash splash;
        try {
            String host = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
            Device.writeSettings(host, SyncedDevice.CODE, "reseller/api/");
            Device.restartApp();
            splash = launch();
            waitFor("Server Error").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            SyncedDevice.idle();

            // The same failing host without a reseller path, that is version 5, also ends at the
            // server error dialog.
            Device.writeSettings(host, SyncedDevice.CODE, null);
            Device.restartApp();
            launch();
            assertNotNull(waitFor("Server Error"));
        } finally {
            // The server is stopped even when a wait fails.
            failing.stop(0);
        }
        assertTrue(splash.isFinishing());
        assertEquals(ScreenSplash.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        int closed;
        // Binding port 0 and closing the socket leaves a local port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        Device.writeSettings("http://127.0.0.1:" + closed + "/", SyncedDevice.CODE, "reseller/api/");
        Device.restartApp();
        launch();
        // A refused connection gives the network error, whose positive button reads Retry.
        assertEquals("Retry", waitFor("Network Error").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /** The first run records versionCode and fmtCode; a change of either resets the content. */
    @Test
    public void newFmtCodeOrVersionResetsTheContent() throws Exception {
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        Device.writeSettings(cms.getHost(), SyncedDevice.CODE, "reseller/api/");
        FMTapp app = Device.restartApp();
        // The first run, with no stored preferences, chooses the install mode; create stores
        // versionCode and fmtCode.
        assertEquals(ScreenSplash.INTENT_INSTALL, create().launchMode);
        SharedPreferences prefs = app.getSharedPreferences("FMT_Pref", Context.MODE_PRIVATE);
        assertEquals(Setting.VERSION_CODE, prefs.getInt("versionCode", 0));
        assertEquals(SyncedDevice.CODE, prefs.getString("fmtCode", ""));

        SyncedDevice.install(cms);
        // After an install, the same settings give the normal start mode.
        assertEquals(ScreenSplash.INTENT_START, create().launchMode);
        prefs.edit().putString("fmtCode", "OLD01").commit();
        // A different stored fmtCode forces a reset, and create writes the current code back.
        assertEquals(ScreenSplash.INTENT_RESET, create().launchMode);
        assertEquals(SyncedDevice.CODE, prefs.getString("fmtCode", ""));
        prefs.edit().putInt("versionCode", Setting.VERSION_CODE + 1).commit();
        // A stored versionCode one above the app's also forces a reset, and create writes the
        // app's version back.
        assertEquals(ScreenSplash.INTENT_RESET, create().launchMode);
        assertEquals(Setting.VERSION_CODE, prefs.getInt("versionCode", 0));
    }

    @Test
    public void fileViewIntentSwitchesToTheChosenSettings() throws Exception {
        Device.writeSettings("{\"fmt_code\":\"DEMO01\"}");
        File parent = Device.storage().getParentFile();
        // Shop holds its own settings.json with SHOP00 and the shop.json with SHOP01 that is
        // opened below.
        File chosen = new File(parent, "Shop");
        FileIO.write(chosen.getPath(), "settings.json", "{\"fmt_code\":\"SHOP00\"}");
        FileIO.write(chosen.getPath(), "shop.json", "{\"fmt_code\":\"SHOP01\"}");
        // A shop.json under deep/Shop, not in the Shop folder beside the terminal's.
        File outside = new File(parent, "deep/Shop/shop.json");
        FileIO.write(outside.getParent(), "shop.json", "{\"fmt_code\":\"DEEP01\"}");
        Device.restartApp();

        Robolectric.buildActivity(ScreenSplash.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))).setup();
        // Opening the deep file switches nothing: the file stays and no Switching done dialog
        // appears.
        assertTrue(outside.isFile());
        assertNull(showing("Switching done"));

        Robolectric.buildActivity(ScreenSplash.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(chosen, "shop.json")))).setup();
        assertNotNull(showing("Switching done"));
        // The switch moves Shop away: its shop.json becomes FMTv3/settings.json, its own
        // settings.json is kept as settings_1.json, and the former FMTv3 is kept as FMTv3_1.
        assertFalse(chosen.exists());
        assertTrue(FileIO.read(new File(parent, "FMTv3/settings.json").getPath()).contains("SHOP01"));
        assertTrue(FileIO.read(new File(parent, "FMTv3/settings_1.json").getPath()).contains("SHOP00"));
        assertTrue(FileIO.read(new File(parent, "FMTv3_1/settings.json").getPath()).contains("DEMO01"));
    }

    private static ScreenSplash launch() {
        // setup runs create, start and resume, so the launch's dialogs appear.
        return Robolectric.buildActivity(ScreenSplash.class).setup().get();
    }

    private static ScreenSplash create() {
        // Runs create only, which is enough to read launchMode without the rest of the start.
        return Robolectric.buildActivity(ScreenSplash.class).create().get();
    }

    /** The showing dialog with this title or message, or null. */
    private static AlertDialog showing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null title or message into the text "null", so a dialog
            // without a title or message does not throw.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The message of the latest showing dialog with this title. */
    private static String message(String title) {
        AlertDialog last = null;
        // Later matches overwrite earlier ones, so the last shown dialog with this title is the
        // one read.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                last = (AlertDialog) dialog;
            }
        }
        return shadowOf(last).getMessage().toString();
    }

    /** Runs the main looper until the licence check's background calls show this dialog. */
    private static AlertDialog waitFor(String title) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 s. Each round runs the main looper so that posted
        // results can show the dialog.
        for (int i = 0; i < 300; i++) {
            SyncedDevice.idle();
            AlertDialog dialog = showing(title);
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }
}
