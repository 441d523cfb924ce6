/*
 * Checks the browser plugins opened from OPEN_PLUGIN content. WebViewBrowser and CrossWalkBrowser
 * load the content's URL, hide their toolbar 5 s after a page load and show it again on a touch,
 * reload and step back in the web history, return to the page they came from, send an idle browser
 * to the ads page, and record the visit as a PageDisplay with page id -4. openMainPage starts a
 * CMS stub, places three plugin contents in three 640 px slots and adds an ads page, then syncs
 * the device and shows the main page. tapSlot returns the intent fired by a tap, and each test
 * launches that intent itself with buildActivity. Main-looper time only advances in idleFor, so
 * the toolbar and ads timeouts fire only there.
 */
package com.lorrirex.fmt.plugin;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.find;
import static com.lorrirex.fmt.activity.PageSetup.first;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.row;
import static com.lorrirex.fmt.activity.PageSetup.size;
import static com.lorrirex.fmt.activity.PageSetup.slot;
import static com.lorrirex.fmt.activity.PageSetup.tap;
import static com.lorrirex.fmt.activity.PageSetup.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalmevan.ba08.MainActivity;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.stat.PageDisplay;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.crosswalk.XWalkView;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    /**
     * Set in openMainPage and stopped after each test.
     */
    private CmsServer cms;
    /**
     * Address of the sample image on the running stub. It serves both as plugin data and as the
     * URL the browsers are expected to load.
     */
    private String url;

    @After
    public void stopCms() {
        cms.stop();
    }

    /**
     * The main page with three OPEN_PLUGIN images: plugin 7 (".plugin.WebBrowser"), plugin 8 and
     * plugin 9 naming CrossWalkBrowser and the note acceptor screen by class; an ads page 3.
     */
    private ActivityController<ScreenPage> openMainPage() throws Exception {
        // The stub is started with the plain sample first so that its host is known when the URL
        // is built; the extended data is written to its folder afterwards.
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        url = cms.getHost() + "cms/uploads/DEMO01/welcome.png";
        JSONObject data = SyncedDevice.sampleData();
        add(data, "plugin_type",
                row("id", 7, "status", true, "name", "Web", "value", "com.lorrirex.fmt", "value2", ".plugin.WebBrowser", "remark", ""),
                row("id", 8, "status", true, "name", "XWalk", "value", "com.lorrirex.fmt", "value2", CrossWalkBrowser.class.getName(), "remark", ""),
                row("id", 9, "status", true, "name", "Note", "value", "com.lorrirex.fmt", "value2", MainActivity.class.getName(), "remark", ""));
        // Narrowing slot 1 to 640 px leaves room for slots 2 and 3 at x 640 and 1280, each 640 by
        // 1080, so the three slots span 1920 px.
        first(data, "slot").put("slot_width", 640);
        add(data, "slot", size(slot(2, "B1", 1, "SINGLE", 640, 0), 640, 1080), size(slot(3, "C1", 1, "SINGLE", 1280, 0), 640, 1080));
        first(data, "content").put("ontouch_action_id", 2).put("ontouch_open_plugin_type_id", 7).put("ontouch_plugin_data", url);
        // Content 2 opens plugin 8 with the same URL. Content 3 opens plugin 9 without plugin
        // data, and content 4 fills slot 1 of page 3.
        add(data, "content",
                content(2, 1, 2, "IMG", "welcome.png").put("ontouch_action_id", 2).put("ontouch_open_plugin_type_id", 8).put("ontouch_plugin_data", url),
                content(3, 1, 3, "IMG", "welcome.png").put("ontouch_action_id", 2).put("ontouch_open_plugin_type_id", 9),
                content(4, 3, 1, "IMG", "welcome.png"));
        // With this page present, the intent for the tapped content carries has_ads, which the
        // idle test relies on.
        add(data, "page", page(3, 1, "Ads", false, true));
        SyncedDevice.writeData(cms.getFolder(), data);
        // The device syncs from the stub before any page is built, so the main page reads the
        // extended data.
        SyncedDevice.install(cms);
        return showMainPage();
    }

    private static ActivityController<ScreenPage> showMainPage() throws Exception {
        // Id 0 asks for the main page; setup takes the activity through create, start and resume.
        final ActivityController<ScreenPage> screen = Robolectric.buildActivity(ScreenPage.class, new Intent().putExtra("id", 0L)).setup();
        // The page layout is built asynchronously, so it may still be null right after setup.
        waitUntil(() -> screen.get().rlPageLayout != null);
        return screen;
    }

    /**
     * Taps the image of the main page's slot and returns the intent it started; the page is then
     * paused, as the opened screen covers it.
     */
    private static Intent tapSlot(ActivityController<ScreenPage> screen, long slotId) {
        // getSlotLayoutId maps the slot id to the view id of its holder; the first ImageView found
        // inside it is the content image that is tapped.
        tap(find(screen.get().rlPageLayout.findViewById(Slot.getSlotLayoutId(slotId)), ImageView.class).get(0));
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        // Pause the page as the opened screen would cover it; the caller builds that screen from
        // the returned intent.
        screen.pause();
        return started;
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** After a page load the toolbar stays 5 s, then hides; a touch on the page shows it again. */
    private static void assertToolbarHidesThenShowsOnTouch(WebView web, View toolbar) {
        // Still visible at 4 s and gone by 6 s, which brackets the 5 s timeout within a second on
        // each side.
        idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, toolbar.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the web view is enough to bring the toolbar back.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    private static List<PageDisplay> browserDisplays() {
        // The browser's visits are stored under page id -4, the same value sent back as
        // PREV_SLOT_ID; the filter matches that column as a string.
        return SugarRecord.find(PageDisplay.class, "PAGEID = ?", "-4");
    }

    @Test
    public void openPluginContentShowsItsUrlInTheWebBrowser() throws Exception {
        ActivityController<ScreenPage> screen = openMainPage();
        Intent opened = tapSlot(screen, 1);
        assertEquals(WebViewBrowser.class.getName(), opened.getComponent().getClassName());

        ActivityController<WebViewBrowser> controller = Robolectric.buildActivity(WebViewBrowser.class, opened).setup();
        WebViewBrowser browser = controller.get();
        WebView web = (WebView) browser.findViewById(R.id.WebView);
        View toolbar = browser.findViewById(R.id.Toolbar);
        // Setup already loaded the content's URL from the intent's plugin_value.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The toolbar hides 5 s after a page has loaded; a touch brings it back.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Moving to another address lets the reload below be seen returning to the content's URL.
        web.loadUrl(cms.getHost() + "elsewhere.html");
        assertToolbarHidesThenShowsOnTouch(web, toolbar);

        // Reload goes to the content's URL again, the other arrow back in the web history.
        browser.findViewById(R.id.btnImgHome).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Without this, the shadow reports no history and the back arrow would have nothing to
        // step back to.
        shadowOf(web).setCanGoBack(true);
        browser.findViewById(R.id.btnImgBack).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Back returns to the page the content was on; the visit is recorded as page -4.
        browser.findViewById(R.id.btnBack).performClick();
        Intent back = shadowOf(browser).getNextStartedActivity();
        assertEquals(ScreenPage.class.getName(), back.getComponent().getClassName());
        assertEquals(0L, back.getLongExtra("id", -9));
        // -4 here is the same id as the page stored in the browser's PageDisplay row.
        assertEquals(-4L, back.getLongExtra(ScreenPage.PREV_SLOT_ID, 0));
        assertTrue(browser.isFinishing());
        // Pausing ends the visit; the display row is written off the main thread with time_end
        // set.
        controller.pause();
        waitUntil(() -> browserDisplays().size() == 1);
        PageDisplay display = browserDisplays().get(0);
        // The origin is stored as strings: main page 0, slot 1, content 1.
        assertEquals("0", display.from_page_id);
        assertEquals("1", display.from_slot_id);
        assertEquals("1", display.from_content_id);
        assertNotNull(display.time_end);
    }

    @Test
    public void idleBrowserGoesToTheAdsPageAndHomeToTheMainPage() throws Exception {
        ActivityController<ScreenPage> screen = openMainPage();
        Intent opened = tapSlot(screen, 1);
        assertTrue(opened.getBooleanExtra("has_ads", false));

        WebViewBrowser browser = Robolectric.buildActivity(WebViewBrowser.class, opened).setup().get();
        // With timeout T, nothing starts after T-1 s, and by T+1 s the ads page has started.
        idleFor(Duration.ofSeconds(Setting.TIMEOUT_TO_ADS - 1));
        assertNull(shadowOf(browser).getNextStartedActivity());
        idleFor(Duration.ofSeconds(2));
        Intent ads = shadowOf(browser).getNextStartedActivity();
        assertEquals(ScreenPage.class.getName(), ads.getComponent().getClassName());
        // The ads intent asks for page -1, flagged AS_ADVERTISEMENT, not the ads page's own id.
        assertEquals(-1L, ads.getLongExtra("id", 0));
        assertTrue(ads.getBooleanExtra(ScreenPage.AS_ADVERTISEMENT, false));
        assertTrue(browser.isFinishing());

        // A fresh browser from the same intent, so its ads timer starts over.
        browser = Robolectric.buildActivity(WebViewBrowser.class, opened).setup().get();
        browser.findViewById(R.id.btnHome).performClick();
        Intent home = shadowOf(browser).getNextStartedActivity();
        assertFalse(home.hasExtra("id"));
        // Having left through home, the browser must not fire the ads intent after the timeout has
        // passed.
        idleFor(Duration.ofSeconds(Setting.TIMEOUT_TO_ADS + 1));
        assertNull("no ads after leaving", shadowOf(browser).getNextStartedActivity());

        // Paused and resumed, the page runs again; left with the system back key, no ads follow.
        ActivityController<WebViewBrowser> controller = Robolectric.buildActivity(WebViewBrowser.class, opened).setup();
        // Pausing and resuming the activity must also resume its WebView.
        controller.pause().resume();
        assertTrue(shadowOf((WebView) controller.get().findViewById(R.id.WebView)).wasOnResumeCalled());
        // The system back key ends the visit as well, so no ads intent follows.
        controller.get().onBackPressed();
        idleFor(Duration.ofSeconds(Setting.TIMEOUT_TO_ADS + 1));
        assertNull("no ads after back", shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void crossWalkBrowserAndNoteAcceptorOpenByClassName() throws Exception {
        ActivityController<ScreenPage> screen = openMainPage();
        Intent opened = tapSlot(screen, 2);
        assertEquals(CrossWalkBrowser.class.getName(), opened.getComponent().getClassName());
        // The class named in the plugin's value2 must resolve to a registered activity.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0));

        ActivityController<CrossWalkBrowser> controller = Robolectric.buildActivity(CrossWalkBrowser.class, opened).setup();
        CrossWalkBrowser browser = controller.get();
        XWalkView web = (XWalkView) browser.findViewById(R.id.WebView);
        View toolbar = browser.findViewById(R.id.Toolbar);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Reload: the toolbar hides 5 s after the page has loaded. The main page has ads, so a
        // touch brings the toolbar back and the idle time opens the ads page.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The reload after the load callbacks restarts the 5 s toolbar timer checked next.
        browser.findViewById(R.id.btnImgHome).performClick();
        assertToolbarHidesThenShowsOnTouch(web, toolbar);
        idleFor(Duration.ofSeconds(Setting.TIMEOUT_TO_ADS + 1));
        // Unlike the home button and the back keys, staying idle here does lead to the ads intent.
        assertTrue(shadowOf(browser).getNextStartedActivity().getBooleanExtra(ScreenPage.AS_ADVERTISEMENT, false));
        // A link has loaded a second page: the back arrow steps back in the view's history.
        shadowOf(web).pushEntryToHistory(url);
        // Two history entries make the back arrow step from the second address to the first, which
        // getOriginalUrl then reports.
        shadowOf(web).pushEntryToHistory(url + "/second");
        browser.findViewById(R.id.btnImgBack).performClick();
        assertEquals(url, web.getOriginalUrl());
        browser.findViewById(R.id.btnBack).performClick();
        // The back button returns to the main page, id 0.
        assertEquals(0L, shadowOf(browser).getNextStartedActivity().getLongExtra("id", -9));
        controller.pause();
        // This visit adds one PageDisplay row under page -4, the first in this test.
        waitUntil(() -> browserDisplays().size() == 1);
        // Left with the system back key: no ads follow.
        browser = Robolectric.buildActivity(CrossWalkBrowser.class, opened).setup().get();
        // This third browser is left with the system back key, so no ads intent may follow.
        browser.onBackPressed();
        idleFor(Duration.ofSeconds(Setting.TIMEOUT_TO_ADS + 1));
        assertNull("no ads after back", shadowOf(browser).getNextStartedActivity());

        // A fresh main page, since the first one was paused by the first tap. Slot 3's content
        // opens plugin 9, which names MainActivity by class.
        Intent note = tapSlot(showMainPage(), 3);
        assertEquals(MainActivity.class.getName(), note.getComponent().getClassName());
        // The component's package comes from the plugin's value, not from the package of the named
        // class.
        assertEquals("com.lorrirex.fmt", note.getComponent().getPackageName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(note, 0));
    }
}
