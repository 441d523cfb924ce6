/*
 * Robolectric tests that build device data with the PageSetup helpers, serve it from a local
 * CmsServer, install it and start a ScreenPage, then inspect the views the page's slot holders
 * made. Each test follows the same order: sample data is extended, the server is started, uploads
 * are written, the CMS is installed and only then the page is started. The first test maps every
 * slot type to the view it shows and checks a pager falling back to a single view and back. The
 * second test walks a stack of sub pages in one slot and follows the first sub page's audio player
 * as pages are hidden and shown.
 */
package com.lorrirex.fmt.view;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.slot;
import static com.lorrirex.fmt.activity.PageSetup.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.activity.PageSetup;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.SlotWebView;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.slot.ImageView360;
import com.lorrirex.fmt.view.slot.Rss;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class SlotHolderLayoutTest {

    /**
     * Written to the CMS as doc.pdf for both PDF contents, so the pager's second page and the PDF
     * slot each open a real file rather than a missing one.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>\nendobj\nxref\n0 4\n0000000000 65535 f \n0000000009 00000 n \n0000000058 00000 n \n0000000115 00000 n \ntrailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n186\n%%EOF\n";
    /**
     * Two items, so the RSS view ends up with four text children, a title and a description for
     * each; the first description carries escaped markup to check that tags are removed from the
     * shown text.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Lobby</title>"
            + "<item><title>Opening hours</title><description>From &lt;b&gt;9&lt;/b&gt; to 5</description></item>"
            + "<item><title>Car park</title><description>Level B1</description></item></channel></rss>";

    /**
     * Set by each test when it starts serving, and stopped after it so no server outlives its
     * test.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /**
     * One page (2, template 2) with a slot of each type, and a sub page (3, template 3) in the
     * PLUGIN_PAGE slot.
     */
    @Test
    public void eachSlotTypeShowsItsView() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        add(data, "template", template(2, "Slots", true, false), template(3, "Sub", true, true));
        add(data, "page", page(2, 2, "Slots", false, false), page(3, 3, "Sub", false, false));
        add(data, "slot",
                slot(11, "P1", 2, "PAGER", 0, 0).put("auto_scroll", true).put("pager_transition", "Accordion"),
                slot(12, "L1", 2, "LIST", 960, 0),
                slot(13, "L2", 2, "LISTVIEWHORIZONTAL", 0, 540),
                slot(14, "G1", 2, "GRIDVIEW", 960, 540).put("grid_horizontal_spacing", 20).put("grid_vertical_spacing", 10),
                slot(15, "V1", 2, "VIEW360", 0, 0),
                slot(16, "M1", 2, "SINGLE", 0, 0),
                slot(17, "W1", 2, "SINGLE", 0, 0),
                slot(18, "D1", 2, "SINGLE", 0, 0),
                slot(19, "R1", 2, "SINGLE", 0, 0),
                slot(20, "T1", 2, "SCROLLTEXT", 0, 0),
                slot(21, "S1", 2, "SINGLE", 0, 0),
                slot(31, "A1", 3, "SINGLE", 0, 0));
        add(data, "content",
                content(111, 2, 11, "IMG", "p1.png").put("duration", 3).put("content_text", "Floor <b>1</b>"),
                content(112, 2, 11, "PDF", "doc.pdf"),
                content(121, 2, 12, "IMG", "l1.png"), content(122, 2, 12, "IMG", "l2.png"),
                content(131, 2, 13, "IMG", "l1.png"), content(132, 2, 13, "IMG", "l2.png"),
                content(141, 2, 14, "IMG", "l1.png"), content(142, 2, 14, "IMG", "l2.png"), content(143, 2, 14, "IMG", "p1.png"),
                content(151, 2, 15, "IMG", "p1.png"), content(152, 2, 15, "IMG", "p2.png"),
                content(161, 2, 16, "MP4", "clip.mp4"),
                content(171, 2, 17, "WEB", null).put("content_text", "http://127.0.0.1/web/index.html"),
                content(181, 2, 18, "PDF", "doc.pdf"),
                content(191, 2, 19, "RSS", null),
                content(211, 2, 21, "PLUGIN_PAGE", null).put("content_page_id", 3),
                content(311, 3, 31, "IMG", "l1.png"));
        // The server must be running before uploads are written and before their URLs can be asked
        // for.
        cms = SyncedDevice.serve(data);
        for (String image : new String[]{"p1.png", "p2.png", "l1.png", "l2.png"}) {
            PageSetup.copyImage(cms, image);
        }
        PageSetup.writeUpload(cms, "clip.mp4", "not really a video");
        PageSetup.writeUpload(cms, "doc.pdf", PDF);
        PageSetup.writeUpload(cms, "feed.xml", RSS);
        // The feed's address is the content's text, as for a web content.
        data.getJSONObject("data").getJSONArray("content").getJSONObject(15).put("content_text", PageSetup.uploadUrl(cms, "feed.xml"));
        SyncedDevice.writeData(cms.getFolder(), data);
        PageSetup.install(cms);

        ScreenPage screen = PageSetup.start(2);
        PageLayout layout = screen.rlPageLayout;

        // PAGER: an image with its text and a PDF, turned by the image's duration
        JazzyViewPager pager = (JazzyViewPager) layout.getSlotHolderById(11L).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup first = (ViewGroup) pager.findViewFromObject(0);
        // The second child of the first page is its text view; the content text's bold tags are
        // stripped, so the shown text is plain.
        assertEquals("Floor 1", ((TextView) first.getChildAt(1)).getText().toString());
        assertTrue(pager.findViewFromObject(1) instanceof PDFView);
        assertEquals(0, pager.getCurrentItem());
        // Content 111 has a duration of 3 seconds, so idling the main looper 4 seconds lets the
        // auto-run timer fire once and turn from page 0 to page 1, well before the 10 second
        // default for untagged pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, pager.getCurrentItem());

        // LIST, LISTVIEWHORIZONTAL, GRIDVIEW: recycler views with their layouts
        RecyclerView list = (RecyclerView) layout.getSlotHolderById(12L).getChildAt(0);
        assertEquals(LinearLayoutManager.VERTICAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView row = (RecyclerView) layout.getSlotHolderById(13L).getChildAt(0);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) row.getLayoutManager()).getOrientation());
        RecyclerView grid = (RecyclerView) layout.getSlotHolderById(14L).getChildAt(0);
        // The grid is expected to lay out two columns; its three contents therefore take two rows.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getAdapter().getItemCount());
        // The item decorations are read through RecyclerView's private list to prove the spacing
        // decoration set from the slot's grid spacings is the first one.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        decorations.setAccessible(true);
        assertTrue(((List<?>) decorations.get(grid)).get(0) instanceof GridSpacingItemDecoration);

        // VIEW360, VIDEO, WEB, PDF
        assertTrue(layout.getSlotHolderById(15L).getChildAt(0) instanceof ImageView360);
        assertTrue(layout.getSlotHolderById(16L).getChildAt(0) instanceof ResizeableVideoView);
        SlotWebView web = (SlotWebView) layout.getSlotHolderById(17L).getChildAt(0);
        assertEquals("http://127.0.0.1/web/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(layout.getSlotHolderById(18L).getChildAt(0) instanceof PDFView);

        // RSS: the feed's items listed, fetched from the CMS
        Rss rss = (Rss) layout.getSlotHolderById(19L).getChildAt(0);
        ViewGroup items = (ViewGroup) rss.getChildAt(0);
        // The feed is fetched over HTTP, so the test waits until both items have added their title
        // and description.
        PageSetup.waitUntil(() -> items.getChildCount() == 4);
        assertEquals("Opening hours", ((TextView) items.getChildAt(0)).getText().toString());
        // The description arrives with escaped bold tags, which are unescaped and then dropped
        // when shown.
        assertEquals("From 9 to 5", ((TextView) items.getChildAt(1)).getText().toString());

        // SCROLLTEXT: the page's ticker
        assertSame(screen.getScrollTextView(), layout.getSlotHolderById(20L).getChildAt(0));
        assertTrue(screen.getScrollTextView() instanceof ScrollTextView);

        // PLUGIN_PAGE: the sub page with its own slot
        PageLayout sub = (PageLayout) layout.getSlotHolderById(21L).getChildAt(0);
        assertEquals(3L, (long) sub.getPageInfo().getPage().id);
        // The sub page's layout is also registered with the screen under its page id, so later
        // lookups by id find this same view.
        assertSame(sub, screen.getPageLayout(3L));
        ImageView subImage = (ImageView) sub.getSlotHolderById(31L).getChildAt(0);
        // The sub page's image loads asynchronously, so only a drawable appearing proves the slot
        // was filled.
        PageSetup.waitUntil(() -> subImage.getDrawable() != null);

        // PAGER down to one item and back to two: a pager again
        SlotHolderLayout pagerSlot = layout.getSlotHolderById(11L);
        // Deleting content 112 leaves the pager slot one image; reloadContents then shows a plain
        // ImageView instead of a pager, and saving it again brings a pager back.
        Content pdf = SugarRecord.findById(Content.class, 112L);
        SugarRecord.delete(pdf);
        pagerSlot.reloadContents();
        assertTrue(pagerSlot.getChildAt(0) instanceof ImageView);
        SugarRecord.save(pdf);
        pagerSlot.reloadContents();
        assertTrue(pagerSlot.getChildAt(0) instanceof JazzyViewPager);
    }

    /**
     * Sub pages 3, 4, 5 opened in a slot: back twice shows 4, then 3; page 3's audio stops each
     * time the page is hidden.
     */
    @Test
    public void backThroughSubPagesAndTheirAudio() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        add(data, "template", template(2, "Slots", true, false), template(3, "Sub", true, true));
        add(data, "page", page(2, 2, "Slots", false, false), page(3, 3, "Sub", false, false).put("audio_file", "song.mp3"),
                page(4, 3, "Sub 4", false, false), page(5, 3, "Sub 5", false, false));
        add(data, "slot", slot(21, "S1", 2, "SINGLE", 0, 0), slot(31, "A1", 3, "SINGLE", 0, 0));
        add(data, "content", content(211, 2, 21, "PLUGIN_PAGE", null).put("content_page_id", 3),
                content(311, 3, 31, "IMG", "welcome.png"), content(411, 4, 31, "IMG", "welcome.png"),
                content(511, 5, 31, "IMG", "welcome.png"));
        cms = SyncedDevice.serve(data);
        PageSetup.writeUpload(cms, "song.mp3", "not really audio");
        PageSetup.install(cms);
        // The file URL must match the source the page's player opens, or the shadow player has no
        // media info for it and cannot prepare.
        String song = "file://" + new File(Setting.SAVE_PATH, "song.mp3").getAbsolutePath();
        // The shadow player is told the song lasts 60000 ms and needs no preparation time, so it
        // can start playing right away.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));

        ScreenPage screen = PageSetup.start(2);
        SlotHolderLayout holder = screen.rlPageLayout.getSlotHolderById(21L);
        PageLayout first = screen.getPageLayout(3L);
        // The page's player is private, so it is read by reflection from the first sub page's
        // layout.
        Field player = PageLayout.class.getDeclaredField("audioPlayer");
        player.setAccessible(true);
        MediaPlayer audio = (MediaPlayer) player.get(first);
        PageSetup.waitUntil(audio::isPlaying);

        // Opening pages 4 and 5 in the same holder stacks them over page 3, which hides page 3 and
        // should stop its audio.
        holder.initSubPage(screen, 4L);
        holder.initSubPage(screen, 5L);
        assertFalse(audio.isPlaying());
        holder.showPreviousPage();
        // The page shown is the holder's last child, so after one step back that child must be
        // page 4's layout.
        assertSame(screen.getPageLayout(4L), holder.getChildAt(holder.getChildCount() - 1));
        holder.showPreviousPage();
        assertSame(first, holder.getChildAt(holder.getChildCount() - 1));
        // Back on page 3 its audio plays again, and showing page 4 from the outside hides page 3
        // and stops the audio once more.
        assertTrue(audio.isPlaying());
        holder.showPageLayout(screen.getPageLayout(4L));
        assertFalse(audio.isPlaying());
    }
}
