package com.lorrirex.fmt.plugin;

import static com.lorrirex.fmt.plugin.PluginContent.content;
import static com.lorrirex.fmt.plugin.PluginContent.find;
import static com.lorrirex.fmt.plugin.PluginContent.page;
import static com.lorrirex.fmt.plugin.PluginContent.row;
import static com.lorrirex.fmt.plugin.PluginContent.rows;
import static com.lorrirex.fmt.plugin.PluginContent.slot;
import static com.lorrirex.fmt.plugin.PluginContent.tap;
import static com.lorrirex.fmt.plugin.PluginContent.waitFor;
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

    private CmsServer cms;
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
        cms = SyncedDevice.serve(SyncedDevice.sampleData());
        url = cms.getHost() + "cms/uploads/DEMO01/welcome.png";
        JSONObject data = SyncedDevice.sampleData();
        rows(data, "plugin_type")
                .put(row("id", 7, "status", true, "name", "Web", "value", "com.lorrirex.fmt", "value2", ".plugin.WebBrowser", "remark", ""))
                .put(row("id", 8, "status", true, "name", "XWalk", "value", "com.lorrirex.fmt", "value2", CrossWalkBrowser.class.getName(), "remark", ""))
                .put(row("id", 9, "status", true, "name", "Note", "value", "com.lorrirex.fmt", "value2", MainActivity.class.getName(), "remark", ""));
        rows(data, "slot").getJSONObject(0).put("slot_width", 640);
        rows(data, "slot").put(slot(2, 1, "B1", "SINGLE", 640, 0, 640, 1080)).put(slot(3, 1, "C1", "SINGLE", 1280, 0, 640, 1080));
        rows(data, "content").getJSONObject(0).put("ontouch_action_id", 2).put("ontouch_open_plugin_type_id", 7).put("ontouch_plugin_data", url);
        rows(data, "content")
                .put(content(2, 1, 2, "welcome.png", 1).put("ontouch_action_id", 2).put("ontouch_open_plugin_type_id", 8).put("ontouch_plugin_data", url))
                .put(content(3, 1, 3, "welcome.png", 1).put("ontouch_action_id", 2).put("ontouch_open_plugin_type_id", 9))
                .put(content(4, 3, 1, "welcome.png", 1));
        rows(data, "page").put(page(3, 1, "Ads", 0).put("ads_status", true));
        SyncedDevice.writeData(cms.getFolder(), data);
        SyncedDevice.install(cms);
        return showMainPage();
    }

    private static ActivityController<ScreenPage> showMainPage() throws Exception {
        final ActivityController<ScreenPage> screen = Robolectric.buildActivity(ScreenPage.class, new Intent().putExtra("id", 0L)).setup();
        waitFor("the main page", () -> screen.get().rlPageLayout != null);
        return screen;
    }

    /**
     * Taps the image of the main page's slot and returns the intent it started; the page is then
     * paused, as the opened screen covers it.
     */
    private static Intent tapSlot(ActivityController<ScreenPage> screen, long slotId) {
        tap(find(screen.get().rlPageLayout.findViewById(Slot.getSlotLayoutId(slotId)), ImageView.class).get(0));
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause();
        return started;
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static List<PageDisplay> browserDisplays() {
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
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The toolbar hides 5 s after a page has loaded; a touch brings it back.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(cms.getHost() + "elsewhere.html");
        idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, toolbar.getVisibility());
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Reload goes to the content's URL again, the other arrow back in the web history.
        browser.findViewById(R.id.btnImgHome).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true);
        browser.findViewById(R.id.btnImgBack).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Back returns to the page the content was on; the visit is recorded as page -4.
        browser.findViewById(R.id.btnBack).performClick();
        Intent back = shadowOf(browser).getNextStartedActivity();
        assertEquals(ScreenPage.class.getName(), back.getComponent().getClassName());
        assertEquals(0L, back.getLongExtra("id", -9));
        assertEquals(-4L, back.getLongExtra(ScreenPage.PREV_SLOT_ID, 0));
        assertTrue(browser.isFinishing());
        controller.pause();
        waitFor("the page statistic", () -> browserDisplays().size() == 1);
        PageDisplay display = browserDisplays().get(0);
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
        idleFor(Duration.ofSeconds(Setting.TIMEOUT_TO_ADS - 1));
        assertNull(shadowOf(browser).getNextStartedActivity());
        idleFor(Duration.ofSeconds(2));
        Intent ads = shadowOf(browser).getNextStartedActivity();
        assertEquals(ScreenPage.class.getName(), ads.getComponent().getClassName());
        assertEquals(-1L, ads.getLongExtra("id", 0));
        assertTrue(ads.getBooleanExtra(ScreenPage.AS_ADVERTISEMENT, false));
        assertTrue(browser.isFinishing());

        browser = Robolectric.buildActivity(WebViewBrowser.class, opened).setup().get();
        browser.findViewById(R.id.btnHome).performClick();
        Intent home = shadowOf(browser).getNextStartedActivity();
        assertFalse(home.hasExtra("id"));
        idleFor(Duration.ofSeconds(Setting.TIMEOUT_TO_ADS + 1));
        assertNull("no ads after leaving", shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void crossWalkBrowserAndNoteAcceptorOpenByClassName() throws Exception {
        ActivityController<ScreenPage> screen = openMainPage();
        Intent opened = tapSlot(screen, 2);
        assertEquals(CrossWalkBrowser.class.getName(), opened.getComponent().getClassName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0));

        ActivityController<CrossWalkBrowser> controller = Robolectric.buildActivity(CrossWalkBrowser.class, opened).setup();
        CrossWalkBrowser browser = controller.get();
        XWalkView web = (XWalkView) browser.findViewById(R.id.WebView);
        View toolbar = browser.findViewById(R.id.Toolbar);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Reload: the toolbar hides 5 s after the page has loaded.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        browser.findViewById(R.id.btnImgHome).performClick();
        idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, toolbar.getVisibility());
        browser.findViewById(R.id.btnBack).performClick();
        assertEquals(0L, shadowOf(browser).getNextStartedActivity().getLongExtra("id", -9));
        controller.pause();
        waitFor("the page statistic", () -> browserDisplays().size() == 1);

        Intent note = tapSlot(showMainPage(), 3);
        assertEquals(MainActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("com.lorrirex.fmt", note.getComponent().getPackageName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(note, 0));
    }
}
