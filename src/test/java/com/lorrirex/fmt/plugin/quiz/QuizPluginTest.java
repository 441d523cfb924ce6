/*
 * Tests the quiz plugin end to end against a local CMS server that serves JSON built in quizData.
 * A tap on a page's image opens another page until the twentieth recorded click, which starts
 * ScreenQuiz instead. ScreenQuiz shows a start screen and then one radio-button group per question
 * of the stored quiz. Confirm checks the answers, and when all are right it stores a QuizWinner
 * and shows a winner code. Each test serves data, installs the app from it and drives activities
 * through Robolectric, calling SyncedDevice.idle() after steps whose work finishes later, before
 * any views are read.
 */
package com.lorrirex.fmt.plugin.quiz;

import static com.lorrirex.fmt.activity.PageSetup.add;
import static com.lorrirex.fmt.activity.PageSetup.content;
import static com.lorrirex.fmt.activity.PageSetup.first;
import static com.lorrirex.fmt.activity.PageSetup.find;
import static com.lorrirex.fmt.activity.PageSetup.nextStarted;
import static com.lorrirex.fmt.activity.PageSetup.page;
import static com.lorrirex.fmt.activity.PageSetup.row;
import static com.lorrirex.fmt.activity.PageSetup.start;
import static com.lorrirex.fmt.activity.PageSetup.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.SyncedDevice;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizWinner;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class QuizPluginTest {

    /**
     * Assigned by every test through SyncedDevice.serve; stopCms stops it after each test.
     */
    private CmsServer cms;

    @After
    public void stopCms() {
        // JUnit runs @After methods after each test, whether it passed or failed, so a failing
        // test still releases its server.
        cms.stop();
    }

    /**
     * Page 2 whose image opens the main page, the PLUGIN-QUIZ page 4 with the quiz's pictures and
     * quiz 1: questions 7 (answer B) and 8 (answer A) through set rows 1 and 2, two winner codes.
     */
    private static JSONObject quizData() throws Exception {
        // Starts from the shared sample data and adds rows to its "data" tables through
        // PageSetup.add.
        JSONObject data = SyncedDevice.sampleData();
        add(data, "page", page(2, 1, "Shops", false, false), page(4, 1, "PLUGIN-QUIZ", false, false));
        // Page 2's content is the sample's content row as a user would copy it
        add(data, "content", new JSONObject(first(data, "content").toString()).put("id", 2).put("page_id", 2)
                .put("ontouch_action_id", 1).put("ontouch_open_page_id", 1));
        // One IMG content per quiz context, numbered from 40. For example, i = 2 gives content 42
        // titled CONTEXT-RESULT-SUCCESS on page 4.
        String[] titles = {"CONTEXT-MAIN", "CONTEXT-QUESTION", "CONTEXT-RESULT-SUCCESS", "CONTEXT-RESULT-FAIL"};
        for (int i = 0; i < titles.length; i++) {
            add(data, "content", content(40 + i, 4, 1, "IMG", "welcome.png").put("content_title", titles[i]));
        }
        // The second test sets this quiz's id and every set_id to 2 and still gets both questions,
        // so the link between a quiz and its set rows follows the quiz id.
        add(data, "quiz", row("id", 1, "set_name", "Set 1", "status", 1, "fmt_id", 1));
        add(data, "quiz_set", row("id", 1, "set_id", 1, "question_id", 7), row("id", 2, "set_id", 1, "question_id", 8));
        // A question's answer_code names the right row in quiz_answer: question 7's right answer
        // is B, "Energy drink", and question 8's is A, "Every floor".
        add(data, "quiz_question",
                row("id", 7, "question", "Which drink has wings?", "answer_code", "B"),
                row("id", 8, "question", "Which floor has the lift?", "answer_code", "A"));
        add(data, "quiz_answer",
                row("id", 1, "question_id", 7, "answer_code", "A", "answer", "Water"),
                row("id", 2, "question_id", 7, "answer_code", "B", "answer", "Energy drink"),
                row("id", 3, "question_id", 8, "answer_code", "A", "answer", "Every floor"),
                row("id", 4, "question_id", 8, "answer_code", "B", "answer", "None"));
        // Two free codes. The first win takes code id 1, WIN123, as the winnerCodeId assertion
        // below checks.
        add(data, "quiz_winner_code", row("id", 1, "code", "WIN123", "status", "1"), row("id", 2, "code", "WIN456", "status", "1"));
        return data;
    }

    @Test
    public void twentiethClickStartsTheQuizAndAllRightAnswersWinACode() throws Exception {
        cms = SyncedDevice.serve(quizData());
        FMTapp app = SyncedDevice.install(cms);

        // 18 clicks so far; the 19th still opens the page, the 20th starts the quiz.
        for (int i = 0; i < 18; i++) {
            // recordClick only raises the click count that decides when a tap starts the quiz; it
            // opens nothing itself.
            app.recordClick();
        }
        // Opens page 2, whose slot 1 holds the copied content row with the touch action added in
        // quizData.
        ScreenPage screen = start(new Intent().putExtra("id", 2L));
        // Slot.getSlotLayoutId(1L) finds slot 1's layout inside the page layout, and the first
        // ImageView in it is the tappable content image.
        ImageView image = find(screen.rlPageLayout.findViewById(Slot.getSlotLayoutId(1L)), ImageView.class).get(0);
        tap(image);
        // The 19th click still opens an ordinary ScreenPage, which shows that the threshold is not
        // reached early.
        assertEquals(ScreenPage.class.getName(), nextStarted(screen).getComponent().getClassName());
        tap(image);
        Intent started = nextStarted(screen);
        assertEquals(ScreenQuiz.class.getName(), started.getComponent().getClassName());
        // Page 2 travels as PREV_PAGE_ID; the third test shows back navigation returning to the
        // page passed this way.
        assertEquals(2L, started.getLongExtra(ScreenPage.PREV_PAGE_ID, 0));

        // Start screen: the picture starts the questions, quiz 1's questions 7 and 8.
        ActivityController<ScreenQuiz> controller = Robolectric.buildActivity(ScreenQuiz.class, started).setup();
        ScreenQuiz quiz = controller.get();
        // Lets the start screen's pending work finish before its views are searched.
        SyncedDevice.idle();
        View root = quiz.findViewById(R.id.flRoot);
        assertEquals("Skip Quiz", find(root, Button.class).get(0).getText().toString());
        find(root, ImageView.class).get(0).performClick();
        SyncedDevice.idle();
        // Questions are shown numbered in set order, with "1) " and "2) " put in front of the
        // question text.
        assertTrue(texts(root).containsAll(Arrays.asList("1) Which drink has wings?", "2) Which floor has the lift?")));
        // Back from the background, the same form shows, once.
        controller.pause().stop().restart().resume();
        // Counting the groups after the restart is what proves the form was not rebuilt: a second
        // build on resume would give four groups.
        List<RadioGroup> questions = find(root, RadioGroup.class);
        assertEquals(2, questions.size());
        Button confirm = button(root, "Confirm");

        // With nothing checked, Confirm only shows the "answer all" alert and no result.
        confirm.performClick();
        assertEquals("Please answer all questions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Water is wrong for question 7 and Every floor is right for question 8, so a single wrong
        // answer must give the fail dialog and store no winner.
        answer(questions.get(0), "Water");
        answer(questions.get(1), "Every floor");
        confirm.performClick();
        AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fail.isShowing());
        // The fail message sits in the dialog's custom view, so it is read as that view's first
        // text, not through getMessage.
        assertEquals("Sorry, not all answers are correct. Please try again.", texts(shadowOf(fail).getView()).get(0));
        assertEquals(0, SugarRecord.count(QuizWinner.class));

        // Only question 7 changes; question 8's group keeps its earlier check, so both answers are
        // now right.
        answer(questions.get(0), "Energy drink");
        confirm.performClick();
        SyncedDevice.idle();
        // On failure the assertion message shows the first text on screen, which helps when the
        // code line is missing.
        assertTrue(texts(root).get(0), String.join(" ", texts(root)).contains("VIP Code:WIN123"));
        QuizWinner winner = SugarRecord.first(QuizWinner.class);
        assertNotNull(winner);
        // The winner row ties quiz 1 to winner code id 1.
        assertEquals(Long.valueOf(1), winner.quizId);
        assertEquals(Long.valueOf(1), winner.winnerCodeId);
        // Back from the background, the result stays as it was: no other code taken or shown.
        controller.pause().stop().restart().resume();
        assertEquals(1, SugarRecord.count(QuizWinner.class));
        // Splitting on "VIP Code" gives one more piece than there are matches, so a result of 1
        // means the code is shown exactly once.
        assertEquals(1, String.join(" ", texts(root)).split("VIP Code").length - 1);

        // Done goes home: the main page.
        button(root, "Done").performClick();
        Intent home = shadowOf(quiz).getNextStartedActivity();
        assertEquals(ScreenPage.class.getName(), home.getComponent().getClassName());
        // Home is page id 0; the default of -9 keeps a missing extra from passing as 0.
        assertEquals(0L, home.getLongExtra("id", -9));
        assertTrue(quiz.isFinishing());
    }

    /**
     * Quiz 2, the only one stored, is drawn; won with no code left, the fail result shows and no
     * winner is recorded; rebuilt from saved state, the quiz starts over.
     */
    @Test
    public void storedQuizIsDrawnAndAWinWithNoCodeLeftRecordsNoWinner() throws Exception {
        JSONObject data = quizData();
        // Renames the only quiz to 2 so that drawing cannot rely on a fixed id of 1.
        first(data, "quiz").put("id", 2);
        JSONArray sets = data.getJSONObject("data").getJSONArray("quiz_set");
        // Every set row is moved to set 2 so that quiz 2 still owns questions 7 and 8.
        for (int i = 0; i < sets.length(); i++) {
            sets.getJSONObject(i).put("set_id", 2);
        }
        // An empty winner-code table leaves no code to give to a winner.
        data.getJSONObject("data").put("quiz_winner_code", new JSONArray());
        cms = SyncedDevice.serve(data);
        SyncedDevice.install(cms);

        // An intent with no extras starts the quiz with no previous page.
        ActivityController<ScreenQuiz> controller = Robolectric.buildActivity(ScreenQuiz.class, new Intent()).setup();
        SyncedDevice.idle();
        View root = controller.get().findViewById(R.id.flRoot);
        find(root, ImageView.class).get(0).performClick();
        SyncedDevice.idle();
        List<RadioGroup> questions = find(root, RadioGroup.class);
        assertEquals(2, questions.size());
        // Both answers are right (B and A), yet without a code the "Sorry..." result shows and no
        // winner is saved.
        answer(questions.get(0), "Energy drink");
        answer(questions.get(1), "Every floor");
        button(root, "Confirm").performClick();
        SyncedDevice.idle();
        assertTrue(texts(root).contains("Sorry..."));
        assertEquals(0, SugarRecord.count(QuizWinner.class));

        // recreate rebuilds the activity from its saved state, so root has to be looked up again
        // on the new activity.
        controller.recreate();
        SyncedDevice.idle();
        root = controller.get().findViewById(R.id.flRoot);
        // Only the start screen's Skip Quiz label is left, which shows the quiz started over
        // rather than restoring the result.
        assertEquals(Arrays.asList("Skip Quiz"), texts(root));
    }

    @Test
    public void backFromTheQuizReturnsToThePreviousPage() throws Exception {
        cms = SyncedDevice.serve(quizData());
        SyncedDevice.install(cms);
        // The extras imitate a start from page 2, slot 1 and content 2.
        Intent intent = new Intent().putExtra(ScreenPage.PREV_PAGE_ID, 2L).putExtra(ScreenPage.PREV_SLOT_ID, 1L).putExtra(ScreenPage.PREV_CONTENT_ID, 2L);

        ScreenQuiz quiz = Robolectric.buildActivity(ScreenQuiz.class, intent).setup().get();
        SyncedDevice.idle();
        // Back starts ScreenPage for the previous page id, 2, and passes -2 as PREV_SLOT_ID, as
        // the assertions check.
        quiz.onBackPressed();
        Intent back = shadowOf(quiz).getNextStartedActivity();
        assertEquals(ScreenPage.class.getName(), back.getComponent().getClassName());
        assertEquals(2L, back.getLongExtra("id", 0));
        assertEquals(-2L, back.getLongExtra(ScreenPage.PREV_SLOT_ID, 0));

        // Skip on the start screen, confirmed, goes home.
        quiz = Robolectric.buildActivity(ScreenQuiz.class, intent).setup().get();
        SyncedDevice.idle();
        button(quiz.findViewById(R.id.flRoot), "Skip Quiz").performClick();
        // Presses the confirm dialog's positive button; only after that does Skip leave the quiz.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SyncedDevice.idle();
        // The default of -9 keeps a missing extra from passing as home, page 0.
        assertEquals(0L, shadowOf(quiz).getNextStartedActivity().getLongExtra("id", -9));
    }

    /**
     * Clicks the radio button whose label matches text exactly. An AssertionError fails the test
     * when no label matches, so a typo cannot leave a question silently unanswered.
     */
    private static void answer(RadioGroup question, String text) {
        for (RadioButton rb : find(question, RadioButton.class)) {
            if (rb.getText().toString().equals(text)) {
                rb.performClick();
                return;
            }
        }
        throw new AssertionError("no answer " + text);
    }

    /**
     * Returns the first Button whose label matches exactly, and fails the test when none does.
     */
    private static Button button(View root, String text) {
        for (Button b : find(root, Button.class)) {
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Collects the text of every TextView in find's order. Button labels are included, which is
     * why the start screen gives exactly ["Skip Quiz"].
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView tv : find(root, TextView.class)) {
            texts.add(tv.getText().toString());
        }
        return texts;
    }
}
