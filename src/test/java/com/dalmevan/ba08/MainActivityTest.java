package com.dalmevan.ba08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrirex.fmt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 18: the note acceptor test screen, run against the stand-in driver libraries from
 * stubs/native (loaded through java.library.path). The libraries keep their state for the whole
 * JVM, so each test checks what its own calls change.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String WARNING = "warm: value must be 1 or 2!";

    private MainActivity activity;
    private TextView text;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        text = (TextView) activity.findViewById(R.id.textView);
    }

    @Test
    public void startsAndShowsEachButtonsResult() {
        assertTrue(text.getText().toString(), text.getText().toString().matches(
                "StartGrgCommManager: (OK, comm manager started|already running) \\(start 1\\)"));

        assertEquals("CIMSetCommPara: OK, /dev/ttyS1 9600 8N1", press(R.id.Bu_CIM_SetCommParam)
                .replaceAll(" (opened|already open).*", ""));
        assertEquals("CIMCloseComm: OK, /dev/ttyS1 closed", press(R.id.Bu_CIM_CloseComm));
        assertEquals("CIMCloseComm: /dev/ttyS1 not open", press(R.id.Bu_CIM_CloseComm));

        assertEquals("CIMPrepareDeposit: OK, 1 note in escrow", press(R.id.Bu_CIM_PrepareDeposit));
        assertEquals("CIMCancelPrepare: OK, deposit cancelled, 1 note returned",
                press(R.id.Bu_CIM_CancelPrepare));
        assertEquals("CIMCancelPrepare: no deposit prepared", press(R.id.Bu_CIM_CancelPrepare));

        assertTrue(press(R.id.Bu_CIM_GetCapabilities).startsWith("CIMGetCapabilities: 2 positions"));
        assertTrue(press(R.id.Bu_CIM_GetCashInfo).startsWith("CIMGetCashInfo: position 1: "));
        assertTrue(press(R.id.Bu_CIM_GetAllRecogniseAbility)
                .startsWith("CIMGetAllRecogniseAbility: 1"));
        assertTrue(press(R.id.Bu_CIM_GetAllRecogniseNum).startsWith("CIMGetAllRecogniseNum: "));
        assertEquals("", press(R.id.Bu_Clean));
    }

    @Test
    public void positionDialogsPassOneOrTwoAndRejectTheRest() {
        assertEquals("CIMInit(1): OK", enterPosition(R.id.Bu_CIM_Init, "1"));
        assertTrue(press(R.id.Bu_CIM_GetStatus).startsWith("CIMGetStatus: ready, init position 1"));
        assertEquals(WARNING, enterPosition(R.id.Bu_CIM_Init, "3"));
        assertTrue(press(R.id.Bu_CIM_GetStatus).startsWith("CIMGetStatus: ready, init position 1"));

        // a rejected CashInTo leaves the prepared deposit alone
        press(R.id.Bu_CIM_PrepareDeposit);
        assertEquals(WARNING, enterPosition(R.id.Bu_CIM_CashInTo, "7"));
        assertEquals("CIMCashInTo('2'): OK, 1 note into position 2 (1 held)",
                enterPosition(R.id.Bu_CIM_CashInTo, "2"));
        assertEquals("CIMGetRecogniseNum: 1 note(s) in the last deposit",
                press(R.id.Bu_CIM_GetRecogniseNum));

        assertEquals(WARNING, enterPosition(R.id.Bu_CIM_CashOutFrom, "x"));
        assertTrue(press(R.id.Bu_CIM_GetCashInfo).endsWith("position 2: 1 note(s)"));
        assertEquals("CIMCashOutFrom('2'): OK, 1 note(s) out of position 2",
                enterPosition(R.id.Bu_CIM_CashOutFrom, "2"));

        assertEquals("CIMSetRecogniseAbility(2): OK",
                enterPosition(R.id.Bu_CIM_SetRecogniseAbility, "2"));
        assertEquals(WARNING, enterPosition(R.id.Bu_CIM_SetRecogniseAbility, ""));
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals("CIMGetRecogniseAbility: 2", press(R.id.Bu_CIM_GetRecogniseAbility));
    }

    /** Clicks the button and returns what the text view shows then. */
    private String press(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text.getText().toString();
    }

    /** Clicks the button, types the input into its position dialog and confirms it. */
    private String enterPosition(int id, String input) {
        press(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        findEditText(dialog.getWindow().getDecorView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return text.getText().toString();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
