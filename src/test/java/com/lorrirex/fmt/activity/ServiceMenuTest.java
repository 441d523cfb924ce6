/*
 * Drives a page's hidden service menu: helpers find the button pinned to the page's top right
 * corner, tap it three times and type a password, and the test then walks through a wrong
 * password, a dialog left to time out, the terminal's password and the menu's first action. The
 * CMS stub started by PageSetup.install is held in a field so the After method can stop it.
 * Between steps the shadow's dialog record is reset, so that getLatestAlertDialog only sees the
 * dialog the next step opens.
 */
package com.lorrirex.fmt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.SyncedDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceMenuTest {

    /**
     * Assigned by the test before any page starts; stopCms calls stop on it unconditionally, so
     * every test in this class has to set it.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        cms.stop();
    }

    /** The page's hidden button: the view pinned to the top right corner. */
    private static View serviceButton(ScreenPage page) {
        // Only direct children of the page layout are scanned, and the first one aligned to both
        // the parent's top and right is returned. The cast expects every child to carry
        // RelativeLayout.LayoutParams.
        for (int i = 0; i < page.rlPageLayout.getChildCount(); i++) {
            View v = page.rlPageLayout.getChildAt(i);
            int[] rules = ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules();
            // getRules holds one entry per verb; for boolean verbs such as ALIGN_PARENT_TOP, any
            // nonzero entry means the rule is set.
            if (rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                return v;
            }
        }
        throw new AssertionError("no service button");
    }

    /** Three taps on the hidden button, then the password; returns the dialog shown. */
    private static AlertDialog enterPassword(ScreenPage page, String password) {
        View button = serviceButton(page);
        button.performClick();
        button.performClick();
        // Two taps must not open anything. This check also relies on no dialog having been
        // recorded since the last reset.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        button.performClick();
        // The third tap shows the password dialog. Its field is filled here but not confirmed; the
        // caller either presses the positive button or lets the dialog time out.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        return dialog;
    }

    @Test
    public void hiddenButtonPasswordAndMenu() throws Exception {
        cms = PageSetup.install(SyncedDevice.sampleData());
        ScreenPage page = PageSetup.start(0);

        // A wrong password: its toast, no menu
        AlertDialog password = enterPassword(page, "0000");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedDevice.idle();
        assertFalse(password.isShowing());
        assertEquals(page.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        // Forget this dialog so the next enterPassword's null check after two taps holds again.
        ShadowAlertDialog.reset();

        // Left alone, the password dialog closes 3 s before the idle time ends
        password = enterPassword(page, "");
        // 27 s of main-looper time plus the 3 s margin named above gives the 30 s idle time, so
        // the dialog must be gone by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
        assertFalse(password.isShowing());
        ShadowAlertDialog.reset();

        // The terminal's password: the menu with the device's status
        password = enterPassword(page, "1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Let the work queued by the click finish before the menu dialog is read.
        SyncedDevice.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertEquals("DEMO01", ((TextView) menu.findViewById(R.id.tvFmtIDValue)).getText().toString());
        assertEquals("ONLINE", ((TextView) menu.findViewById(R.id.tvConnectivityValue)).getText().toString());
        assertEquals("100.0%", ((TextView) menu.findViewById(R.id.tvDownloadStatusValue)).getText().toString());
        // Five actions are listed; the positive button below runs the one checked, which is the
        // first by default.
        assertEquals(5, menu.getListView().getCount());

        // Run with the first action checked: update content through the splash screen
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedDevice.idle();
        Intent update = PageSetup.nextStarted(page);
        assertEquals(ScreenSplash.class.getName(), update.getComponent().getClassName());
        assertEquals(ScreenSplash.INTENT_UPDATE, update.getIntExtra("mode", 0));
        // Starting the splash screen also finishes the page.
        assertTrue(page.isFinishing());
    }
}
