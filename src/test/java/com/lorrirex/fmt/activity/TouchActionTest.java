/*
 * Exercises the touch actions of content on a synced set of pages: opening a page and walking back
 * or home through the app's page history, loading a sub page into a slot, turning a pager,
 * switching the language, opening the browser plugin, and rebinding a list row. installPages
 * writes the CMS data before each test. Each test starts a page with PageSetup and then starts the
 * next page from the intent the previous one fired, so the history and the extras carry over as
 * they would on the device. Taps are also checked as stored ContentClick rows. These are written
 * asynchronously, which is why the counts are awaited with waitUntil.
 */
package com.lorrirex.fmt.activity;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.first;
import static com.lorrirex.fmt.activity.PageSetup.nextStarted;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.slot;
import static com.lorrirex.fmt.activity.PageSetup.tap;
import static com.lorrirex.fmt.activity.PageSetup.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.data.orm.stat.ContentClick;
import com.lorrirex.fmt.plugin.WebViewBrowser;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class TouchActionTest {

    /**
     * Started by installPages and stopped after each test.
     */
    private CmsServer cms;

    /**
     * Main page 1 opens page 2 on a tap; page 2 (template 2) opens page 3 from slot 21, has a
     * pager in slot 22, a slot 23 to load page 4 (a sub page) into, and a list in slot 24 whose
     * items load that page, switch the pager, change the language and open the web browser; its
     * last item is a text that does nothing.
     */
    @Before
    public void installPages() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        // The sample's first content row is the main page's slot 1 content. Action 1 with page 2
        // makes a tap on it open page 2, and its Chinese text is what the main page shows after
        // the language change.
        first(data, "content").put("ontouch_action_id", 1).put("ontouch_open_page_id", 2)
                .put("content_text", "Welcome").put("content_text_chn", "Huan ying");
        // Plugin type 5 names the WebBrowser class path; the list's plugin item is expected to
        // start WebViewBrowser through it.
        add(data, "plugin_type", new JSONObject().put("id", 5).put("name", "Browser").put("value", "com.lorrirex.fmt")
                .put("value2", ".plugin.WebBrowser").put("status", true).put("remark", "").put("pluginRefType", "OPEN_PAGE"));
        // Template 4 differs from templates 2 and 3 only in its last flag, and page 4 on it is the
        // page later loaded into slot 23 as a sub page.
        add(data, "template", template(2, "Second", true, false), template(3, "Third", true, false), template(4, "Sub", true, true));
        add(data, "page", page(2, 2, "Second", false, false), page(3, 3, "Third", false, false), page(4, 4, "Sub", false, false));
        // Slots 21 to 24 split template 2 into four parts at x 0 or 960 and y 0 or 540. Slot 24 is
        // the list, given a height of 100; slots 31 and 41 each fill pages 3 and 4.
        add(data, "slot", slot(21, "B1", 2, "SINGLE", 0, 0), slot(22, "B2", 2, "PAGER", 960, 0),
                slot(23, "B3", 2, "SINGLE", 0, 540), slot(24, "B4", 2, "LIST", 960, 540).put("slot_height", 100),
                slot(31, "C1", 3, "SINGLE", 0, 0), slot(41, "D1", 4, "SINGLE", 0, 0));
        // Content ids start with their slot's id, so 211 sits in slot 21. Slot 24's five rows
        // become the list's items, tapped by index: 241 loads page 4 into slot 23, 242 turns slot
        // 22 to content 222, 243 takes action 12, 244 opens plugin 5 with an address, and 245 is
        // text only.
        add(data, "content",
                content(211, 2, 21, "IMG", "welcome.png").put("ontouch_action_id", 1).put("ontouch_open_page_id", 3),
                content(221, 2, 22, "IMG", "welcome.png"), content(222, 2, 22, "IMG", "welcome.png"),
                content(231, 2, 23, "IMG", "welcome.png"),
                content(241, 2, 24, "IMG", "welcome.png").put("ontouch_action_id", 3).put("ontouch_open_page_id", 4).put("ontouch_load_slot_id", 23),
                content(242, 2, 24, "IMG", "welcome.png").put("ontouch_action_id", 5).put("ontouch_load_slot_id", 22).put("ontouch_load_content_id", 222),
                content(243, 2, 24, "IMG", "welcome.png").put("ontouch_action_id", 12),
                content(244, 2, 24, "IMG", "welcome.png").put("ontouch_action_id", 2).put("ontouch_open_plugin_type_id", 5)
                        .put("ontouch_plugin_data", "http://127.0.0.1/shop"),
                content(245, 2, 24, "IMG", "").put("content_text", "Sale"),
                content(311, 3, 31, "IMG", "welcome.png"),
                content(411, 4, 41, "IMG", "welcome.png"));
        // The data is written to the stub CMS and synced to the device before any page starts.
        cms = PageSetup.install(data);
    }

    @After
    public void stopCms() {
        cms.stop();
    }

    @Test
    public void openPageThenBackAndHomeThroughTheHistory() throws Exception {
        FMTapp app = PageSetup.app();
        ScreenPage main = PageSetup.start(0);
        // Child 0 of slot holder 1 is the main page's content view. Tapping it should start page 2
        // and finish the main page.
        tap(main.rlPageLayout.getSlotHolderById(1L).getChildAt(0));
        Intent open = nextStarted(main);
        // -9 as the default makes a missing extra fail instead of matching 0. A PREV_PAGE_ID of 0
        // records the main page as the origin.
        assertEquals(2L, open.getLongExtra("id", -9));
        assertEquals(0L, open.getLongExtra(ScreenPage.PREV_PAGE_ID, -9));
        assertTrue(main.isFinishing());

        ScreenPage second = PageSetup.start(open);
        tap(second.rlPageLayout.getSlotHolderById(21L).getChildAt(0));
        ScreenPage third = PageSetup.start(nextStarted(second));
        assertEquals(3L, (long) third.getPageInfo().getPage().id);
        // getLastPage is the top of the history, which is now 3 after main, then 2, then 3.
        assertEquals(3L, app.getLastPage());

        // Back: page 3 leaves the history and page 2 is shown again
        third.rlPageLayout.getLayoutBack().performClick();
        // The back button fires an intent for the previous page, flagged isBackPress.
        Intent back = nextStarted(third);
        assertEquals(2L, back.getLongExtra("id", -9));
        assertTrue(back.getBooleanExtra("isBackPress", false));
        ScreenPage secondAgain = PageSetup.start(back);
        // The last page being 2 again shows that page 3 was taken off the history.
        assertEquals(2L, app.getLastPage());

        // Home: the main page, the history emptied
        secondAgain.rlPageLayout.getLayoutHome().performClick();
        Intent home = nextStarted(secondAgain);
        // The home intent carries no id, and the page it starts is the main one, as
        // main_page_status confirms.
        assertFalse(home.hasExtra("id"));
        assertEquals(0L, app.getLastPage());
        assertTrue(PageSetup.start(home).getPageInfo().getPage().main_page_status);

        // Two taps and the two buttons counted; the taps stored as clicks on the pages opened
        assertEquals(4, app.getClickCount());
        PageSetup.waitUntil(() -> SugarRecord.count(ContentClick.class) == 2);
        List<String> clicks = new ArrayList<>();
        for (ContentClick click : SugarRecord.listAll(ContentClick.class)) {
            clicks.add(click.clicked_content_id + " " + click.click_type + " " + click.click_id);
        }
        assertTrue(clicks.contains("1 PAGE 2"));
        assertTrue(clicks.contains("211 PAGE 3"));
    }

    @Test
    public void listItemsLoadPageSwitchPagerChangeLanguageOpenPlugin() throws Exception {
        ScreenPage second = PageSetup.start(2);
        RecyclerView list = (RecyclerView) second.rlPageLayout.getSlotHolderById(24L).getChildAt(0);
        // The RecyclerView lays its rows out after the page starts, so all five must exist before
        // taps by index.
        PageSetup.waitUntil(() -> list.getChildCount() == 5);

        // LOAD_PAGE: page 4 shown in slot 23
        tap(list.getChildAt(0));
        SlotHolderLayout target = second.rlPageLayout.getSlotHolderById(23L);
        // The sub page is appended as the slot holder's last child, and the page registers it so
        // getPageLayout(4) returns the same view.
        PageLayout loaded = (PageLayout) target.getChildAt(target.getChildCount() - 1);
        assertEquals(4L, (long) loaded.getPageInfo().getPage().id);
        assertEquals(loaded, second.getPageLayout(4L));
        // The sub page's own slot 41 is filled as well, so the loaded page is rendered and not
        // just attached.
        assertTrue(loaded.getSlotHolderById(41L).getChildCount() > 0);

        // SWITCH_CONTENT: the pager of slot 22 turned to content 222
        JazzyViewPager pager = (JazzyViewPager) second.rlPageLayout.getSlotHolderById(22L).getChildAt(0);
        // Index 0 is content 221; content 222, the target of item 242, is index 1.
        assertEquals(0, pager.getCurrentItem());
        tap(list.getChildAt(1));
        assertEquals(1, pager.getCurrentItem());

        // Language 12: the main page again, its text in Chinese
        tap(list.getChildAt(2));
        Intent lang = nextStarted(second);
        // Action 12 restarts on the main page with REQUESTED_LANG set to LANG_CHN. Child 1 of slot
        // holder 1 is the text view showing content_text_chn.
        assertEquals(ScreenPage.LANG_CHN, lang.getIntExtra(ScreenPage.REQUESTED_LANG, 0));
        ScreenPage main = PageSetup.start(lang);
        SlotHolderLayout a1 = main.rlPageLayout.getSlotHolderById(1L);
        assertEquals("Huan ying", ((TextView) a1.getChildAt(1)).getText().toString());

        // OPEN_PLUGIN: the web browser with the content's address
        tap(list.getChildAt(3));
        Intent plugin = nextStarted(second);
        assertEquals(WebViewBrowser.class.getName(), plugin.getComponent().getClassName());
        assertEquals("http://127.0.0.1/shop", plugin.getStringExtra("plugin_value"));

        // Each of the four list taps stores one row, typed by its action.
        PageSetup.waitUntil(() -> SugarRecord.count(ContentClick.class) == 4);
        List<String> types = new ArrayList<>();
        for (ContentClick click : SugarRecord.listAll(ContentClick.class)) {
            types.add(click.click_type);
        }
        assertTrue(types.containsAll(Arrays.asList("LOAD_PAGE", "SWITCH_CONTENT", "CHANGE_LANGUAGE", "PLUGIN")));
    }

    /** A list row bound again to other content shows its text or image and takes its action. */
    @Test
    public void listRowReboundToOtherContent() throws Exception {
        ScreenPage second = PageSetup.start(2);
        RecyclerView list = (RecyclerView) second.rlPageLayout.getSlotHolderById(24L).getChildAt(0);
        PageSetup.waitUntil(() -> list.getChildCount() == 5);
        // The holder of row 0 is rebound in place below to other positions.
        SlotRecyclerViewAdapter adapter = (SlotRecyclerViewAdapter) list.getAdapter();
        SlotRecyclerViewAdapter.ViewHolder row = (SlotRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(0));

        // Position 4 is content 245, which has text and no image, so its text view shows. Its tap
        // takes no action, so page 4 is never loaded.
        adapter.bindViewHolder(row, 4);
        assertEquals(View.VISIBLE, row.tv.getVisibility());
        tap(row.rl);
        assertNull(second.getPageLayout(4L));

        // Rebinding to position 0 shows the image view again, so binding sets visibility for each
        // row rather than keeping the last one.
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.iv.getVisibility());
    }
}
