/*
 * Drives ScreenPage under Robolectric against data.json that is served by a local CMS and
 * installed with PageSetup.install, then checks what is built on screen. The tests cover the main
 * page from its dynamic template, with its image, overlaid text, download strip and ticker. They
 * also cover a page on a legacy layout, the ads page id -1 and a missing page id. Further cases
 * are the layout size derived from the 1920 x 1080 design on a smaller screen and in a vertical
 * orientation, and the dialog shown when the storage folder is gone. Images come from a background
 * loader, so checks on them wait through PageSetup.waitUntil.
 */
package com.lorrirex.fmt.activity;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.first;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.slot;
import static com.lorrirex.fmt.activity.PageSetup.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.SlotHolderLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenPageTest {

    /**
     * Server of the running test; stopCms stops it after each test.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /** The image of a slot, once the image loader has put it in. */
    private static ImageView loadedImage(SlotHolderLayout holder) {
        // The slot's first child is its image view. The loader sets its drawable later, so this
        // polls the main looper until the drawable is there.
        ImageView iv = (ImageView) holder.getChildAt(0);
        PageSetup.waitUntil(() -> iv.getDrawable() != null);
        return iv;
    }

    /**
     * The main page of one single slot: the image with its text over it, the QR strip of its
     * download address, the ticker at the bottom.
     */
    @Test
    public void mainPageFromItsDynamicTemplate() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        // Content 1 gets HTML text, which is shown with its tags removed, and a download address,
        // behind which the page adds a QR strip.
        first(data, "content").put("content_text", "Welcome <b>guests</b>").put("download_file_url", "http://127.0.0.1/app.apk");
        cms = PageSetup.install(data);

        ScreenPage page = PageSetup.start(0);

        // On a dynamic template, the page layout itself is the view found by rlRoot.
        assertSame(page.rlPageLayout, page.findViewById(R.id.rlRoot));
        SlotHolderLayout a1 = page.rlPageLayout.getSlotHolderById(1L);
        loadedImage(a1);
        // The text overlay is the holder's second child, after the image.
        assertEquals("Welcome guests", ((TextView) a1.getChildAt(1)).getText().toString());
        SlotDownloadableContent strip = null;
        // Keeps the last SlotDownloadableContent among the layout's direct children; if there is
        // none, strip stays null and the next assertion fails.
        for (int i = 0; i < page.rlPageLayout.getChildCount(); i++) {
            if (page.rlPageLayout.getChildAt(i) instanceof SlotDownloadableContent) {
                strip = (SlotDownloadableContent) page.rlPageLayout.getChildAt(i);
            }
        }
        assertNotNull(((ImageView) strip.getChildAt(0)).getDrawable());
        // The ticker is attached directly to the page layout.
        assertSame(page.rlPageLayout, page.getScrollTextView().getParent());
        // Id 0 is recorded as the last page shown.
        assertEquals(0L, PageSetup.app().getLastPage());

        // Back: the main page stays until the fifth press
        for (int i = 0; i < 4; i++) {
            page.onBackPressed();
        }
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /**
     * Page 2 on the legacy layout template_1v (named by its template's page_name), the ads page
     * (-1) and a page that doesn't exist.
     */
    @Test
    public void pageByIdOnTheLegacyLayoutAdsPageAndMissingPage() throws Exception {
        JSONObject data = SyncedDevice.sampleData();
        // isDynamic is false, so the layout is chosen by page_name instead of being built
        // dynamically.
        add(data, "template", template(2, "Template 1V", false, false));
        // Page 5 is an ads page on the main template 1 and is the target of id -1 below.
        add(data, "page", page(2, 2, "Legacy", false, false), page(5, 1, "Ad", false, true));
        add(data, "slot", slot(21, "A1", 2, "SINGLE", 0, 0));
        add(data, "content", content(211, 2, 21, "IMG", "welcome.png"), content(501, 5, 1, "IMG", "welcome.png"));
        cms = PageSetup.install(data);

        ScreenPage legacy = PageSetup.start(2);
        // On the legacy layout, rlRoot is a child of the page layout and holds the slot holders.
        assertEquals(R.id.rlRoot, legacy.rlPageLayout.getChildAt(0).getId());
        SlotHolderLayout a1 = legacy.rlPageLayout.getSlotHolderById(21L);
        assertSame(legacy.rlPageLayout.findViewById(R.id.rlRoot), a1.getParent());
        loadedImage(a1);
        assertEquals(2L, PageSetup.app().getLastPage());
        assertEquals(View.VISIBLE, legacy.findViewById(R.id.btnHome).getVisibility());
        ((Button) legacy.findViewById(R.id.btnBack)).performClick();
        // The back button on a non-main page leads to page id 0.
        assertEquals(0L, PageSetup.nextStarted(legacy).getLongExtra("id", -9));

        ScreenPage ads = PageSetup.start(-1);
        assertEquals(5L, (long) ads.getPageInfo().getPage().id);
        // Showing the ads page leaves the recorded last page at 0.
        assertEquals(0L, PageSetup.app().getLastPage());
        assertEquals(View.GONE, ads.rlPageLayout.getLayoutHome().getVisibility());

        // No page 99: a toast, and the hidden service button is all the screen holds
        ScreenPage missing = Robolectric.buildActivity(ScreenPage.class, PageSetup.intent(99)).setup().get();
        // The toast follows the background load, so this polls for it.
        PageSetup.waitUntil(() -> "Data not complete PAGE_ID=99".equals(ShadowToast.getTextOfLatestToast()));
        View only = ((android.view.ViewGroup) missing.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(only instanceof ImageView);
    }

    /**
     * A 1440 x 1080 screen: the 1920 x 1080 design kept at its height; vertical, also in Turkish,
     * scaled from 1080 x 1920 by the height.
     */
    @Test
    @Config(qualifiers = "w1440dp-h1080dp-mdpi")
    public void layoutSizeFromTheDesign() throws Exception {
        cms = PageSetup.install(SyncedDevice.sampleData());
        ScreenPage page = PageSetup.start(0);
        // SCREEN_WIDTH and SCREEN_HEIGHT report the 1920 x 1080 design size, not the 1440 x 1080
        // device size.
        assertEquals(1920, (int) Screen.SCREEN_WIDTH);
        assertEquals(1080, (int) Screen.SCREEN_HEIGHT);

        Locale locale = Locale.getDefault();
        // The Turkish locale changes the case mapping of the letter i, so this checks that the
        // orientation name is still recognised; the finally restores the default locale for later
        // tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            new Screen("vertical", page);
        } finally {
            Locale.setDefault(locale);
        }
        // The vertical design of 1080 x 1920 is fitted by height: 1080 / 1920 = 0.5625, and 1920 x
        // 0.5625 = 1080.
        assertEquals(1080 / 1920f, Screen.RESIZE_FACTOR, 0.001f);
        assertEquals(1080, (int) Screen.SCREEN_HEIGHT);
    }

    /** SAVE_PATH missing: the dialog; once the disk is back, OK starts the page again. */
    @Test
    public void storageMissingDialogRetries() throws Exception {
        cms = PageSetup.install(SyncedDevice.sampleData());
        File save = new File(Setting.SAVE_PATH);
        File away = new File(save.getParentFile(), "away");
        // Moving SAVE_PATH away makes the storage look missing; asserting the rename stops the
        // test early if it did not happen.
        assertTrue(save.renameTo(away));

        Intent intent = PageSetup.intent(0);
        ScreenPage page = Robolectric.buildActivity(ScreenPage.class, intent).setup().get();
        // The dialog is shown during setup, so it is the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof StorageMissingDialog);
        assertTrue(dialog.isShowing());

        // The folder is put back before OK, so the restarted page can find it.
        assertTrue(away.renameTo(save));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        SyncedDevice.idle();
        assertFalse(dialog.isShowing());
        // OK finishes this page and starts a new ScreenPage for id 0, which then loads the main
        // page.
        assertTrue(page.isFinishing());
        Intent again = PageSetup.nextStarted(page);
        assertEquals(ScreenPage.class.getName(), again.getComponent().getClassName());
        assertEquals(0L, again.getLongExtra("id", -9));
        assertTrue(PageSetup.start(again).getPageInfo().getPage().main_page_status);
    }
}
