/*
 * Checks what a page does when left idle, by moving Robolectric's paused main looper clock on in
 * whole seconds. Each test builds data.json from the sample with the PageSetup builders and
 * installs it through PageSetup.install, which also copies the terminal's idle_time into
 * Setting.TIMEOUT_TO_ADS. It then starts ScreenPage and reads the intent the page starts next. The
 * cases are turning through several ads by their durations, staying on a single ad, setting no
 * timer for a page paused while loading, and falling back to the main page when there is no ad.
 */
package com.lorrirex.fmt.activity;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.nextStarted;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.slot;
import static com.lorrirex.fmt.activity.PageSetup.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorrirex.fmt.SyncedDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class IdleTimeoutTest {

    /**
     * Server of the running test, assigned by each test and stopped after it.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /** The terminal's idle time is 20 s; page 2 is neither the main page nor an ad. */
    private JSONObject pages() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        // PageSetup.install turns this idle_time of 20 into Setting.TIMEOUT_TO_ADS, which is why
        // the tests wait 19 seconds and then 1 more.
        data.getJSONObject("data").getJSONObject("fmt").put("idle_time", 20);
        add(data, "template", template(2, "Second", true, false));
        // Page 2 has both main and ads false, so it is a page the idle timer leaves.
        add(data, "page", page(2, 2, "Second", false, false));
        // One 960 x 540 slot at the top left of template 2, filled with the sample image by
        // content 211.
        add(data, "slot", slot(21, "B1", 2, "SINGLE", 0, 0));
        add(data, "content", content(211, 2, 21, "IMG", "welcome.png"));
        return data;
    }

    private static void idleFor(int seconds) {
        // Moves the looper clock on and runs each task that falls due, so delayed posts such as
        // the idle timer fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void idlePageGoesToTheAdsWhichTurnByTheirDuration() throws Exception {
        JSONObject data = pages();
        add(data, "template", template(5, "Ad", true, false));
        // Two ad pages on template 5 share slot 51.
        add(data, "page", page(5, 5, "Ad one", false, true), page(6, 5, "Ad two", false, true));
        add(data, "slot", slot(51, "E1", 5, "SINGLE", 0, 0));
        // Ad one's only content lasts 8 s and ad two's lasts 12 s, which gives the turn times
        // checked below.
        add(data, "content", content(501, 5, 51, "IMG", "welcome.png").put("duration", 8),
                content(601, 6, 51, "IMG", "welcome.png").put("duration", 12));
        cms = PageSetup.install(data);

        ScreenPage second = PageSetup.start(2);
        // At 19 s nothing has started; the 20th second reaches idle_time.
        idleFor(19);
        assertNull(shadowOf(second).getNextStartedActivity());
        idleFor(1);
        Intent ad = nextStarted(second);
        assertEquals(5L, ad.getLongExtra("id", -9));
        // The idle page opens ad page 5 by its id, with the advertisement flag set.
        assertTrue(ad.getBooleanExtra(ScreenPage.AS_ADVERTISEMENT, false));

        // Each ad stays for its contents' display time, then the next ad, wrapping to the first
        ScreenPage adOne = PageSetup.start(ad);
        idleFor(8);
        Intent next = nextStarted(adOne);
        assertEquals(6L, next.getLongExtra("id", -9));
        ScreenPage adTwo = PageSetup.start(next);
        // After 11 of ad two's 12 seconds it is still shown; one more second wraps back to page 5.
        idleFor(11);
        assertNull(shadowOf(adTwo).getNextStartedActivity());
        idleFor(1);
        assertEquals(5L, nextStarted(adTwo).getLongExtra("id", -9));
    }

    @Test
    public void idlePageGoesToTheOnlyAdWhichStays() throws Exception {
        JSONObject data = pages();
        // The only ad page reuses the main template 1 and its slot 1.
        add(data, "page", page(5, 1, "Ad", false, true));
        add(data, "content", content(501, 5, 1, "IMG", "welcome.png"));
        cms = PageSetup.install(data);

        ScreenPage second = PageSetup.start(2);
        idleFor(20);
        Intent ad = nextStarted(second);
        // With a single ad, the idle page starts id -1, the ads page, which resolves to page 5.
        assertEquals(-1L, ad.getLongExtra("id", -9));
        ScreenPage only = PageSetup.start(ad);
        assertEquals(5L, (long) only.getPageInfo().getPage().id);
        // A single ad has no next ad, so a minute passes without a start.
        idleFor(60);
        assertNull(shadowOf(only).getNextStartedActivity());
    }

    /** Page 2 left while it still loads: nothing shown, no timer after pause. */
    @Test
    public void pageLeftWhileLoadingSetsNoTimer() throws Exception {
        cms = PageSetup.install(pages());
        List<Runnable> loading = new ArrayList<>();
        // AsyncTasks are held in the list instead of running, so the page can be paused before its
        // load finishes.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ScreenPage second = Robolectric.buildActivity(ScreenPage.class, PageSetup.intent(2)).setup().pause().get();
        // The held loads finish only after the pause.
        loading.forEach(Runnable::run);
        idleFor(20);
        assertNull(second.rlPageLayout);
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void idlePageWithoutAdsReturnsToTheMainPage() throws Exception {
        cms = PageSetup.install(pages());

        ScreenPage second = PageSetup.start(2);
        idleFor(20);
        Intent main = nextStarted(second);
        // With no ads page, the idle page goes back to id 0, the main page.
        assertEquals(0L, main.getLongExtra("id", -9));

        // The main page has nowhere to go
        ScreenPage first = PageSetup.start(main);
        // Three times the idle time passes.
        idleFor(60);
        assertNull(shadowOf(first).getNextStartedActivity());
    }
}
