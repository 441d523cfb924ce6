/*
 * Starts MainActivity under Robolectric and drives its buttons by clicking them, then reads the
 * one TextView where the activity writes each answer. press() clicks a button and drains the main
 * looper so posted work has run before the text is read. enterPosition() builds on press(): it
 * fills in and confirms the position dialog that the button opens. Each test gets a fresh activity
 * from setUp().
 */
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
 * The note acceptor test screen, run against the stand-in driver libraries from
 * stubs/native (loaded through java.library.path), which answer each call with its name and
 * arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact text expected whenever a position dialog rejects its input.
     */
    private static final String WARNING = "warm: value must be 1 or 2!";

    private MainActivity activity;
    private TextView text;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the start-up answer is
        // already in the text view.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        text = (TextView) activity.findViewById(R.id.textView);
    }

    @Test
    public void startsAndShowsEachButtonsAnswer() {
        assertEquals("StartGrgCommManager: OK", text.getText().toString());

        // buttons and calls are parallel arrays, paired by index. The loop runs over
        // buttons.length, so calls must be at least as long.
        int[] buttons = {R.id.Bu_CIM_SetCommParam, R.id.Bu_CIM_CloseComm, R.id.Bu_CIM_GetStatus,
                R.id.Bu_CIM_PrepareDeposit, R.id.Bu_CIM_CancelPrepare, R.id.Bu_CIM_GetCashInfo,
                R.id.Bu_CIM_GetCapabilities, R.id.Bu_CIM_GetAllRecogniseAbility, R.id.Bu_CIM_GetAllRecogniseNum,
                R.id.Bu_CIM_GetRecogniseNum, R.id.Bu_CIM_GetRecogniseAbility};
        String[] calls = {"CIMSetCommPara", "CIMCloseComm", "CIMGetStatus", "CIMPrepareDeposit", "CIMCancelPrepare",
                "CIMGetCashInfo", "CIMGetCapabilities", "CIMGetAllRecogniseAbility", "CIMGetAllRecogniseNum",
                "CIMGetRecogniseNum", "CIMGetRecogniseAbility"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(calls[i] + ": OK", press(buttons[i]));
        }
        // The clean button is expected to empty the text view.
        assertEquals("", press(R.id.Bu_Clean));
    }

    /** Init and SetRecogniseAbility pass the number, CashInTo and CashOutFrom its digit's code. */
    @Test
    public void positionDialogsPassOneOrTwoAndRejectTheRest() {
        int[] buttons = {R.id.Bu_CIM_Init, R.id.Bu_CIM_CashInTo, R.id.Bu_CIM_CashOutFrom, R.id.Bu_CIM_SetRecogniseAbility};
        String[] answers = {"CIMInit(%s): OK", "CIMCashInTo('%s'): OK", "CIMCashOutFrom('%s'): OK", "CIMSetRecogniseAbility(%s): OK"};
        // One rejected input per button, in the same order: out of range, not a digit, empty and
        // zero.
        String[] rejected = {"3", "x", "", "0"};
        for (int i = 0; i < buttons.length; i++) {
            // For example, answers[1] with "1" gives "CIMCashInTo('1'): OK".
            assertEquals(String.format(answers[i], "1"), enterPosition(buttons[i], "1"));
            assertEquals(String.format(answers[i], "2"), enterPosition(buttons[i], "2"));
            assertEquals(WARNING, enterPosition(buttons[i], rejected[i]));
        }
        // Checked only once, after the last rejected input, so it shows the warning is drawn in
        // red.
        assertEquals(Color.RED, text.getCurrentTextColor());
    }

    /** Clicks the button and returns what the text view shows then. */
    private String press(int id) {
        activity.findViewById(id).performClick();
        // Runs everything queued on the main looper, so text set through posted messages is
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        return text.getText().toString();
    }

    /** Clicks the button, types the input into its position dialog and confirms it. */
    private String enterPosition(int id, String input) {
        press(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails when the button opened no dialog. An earlier dialog that is still showing would
        // also pass here.
        assertTrue(dialog.isShowing());
        // Finds the input field by walking the dialog's views; a dialog without one ends in a
        // NullPointerException.
        findEditText(dialog.getWindow().getDecorView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog must close on confirm, even when the input was rejected.
        assertFalse(dialog.isShowing());
        return text.getText().toString();
    }

    /**
     * A depth-first search that returns the first EditText in child order, or null when there is
     * none.
     */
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
