/*
 * Runs a quiz as its own activity. It loads the PLUGIN-QUIZ page's contents, then shows a start, a
 * questions and a result fragment in turn in flRoot. The fragments call back into it to read
 * contents, move on, restart the idle timer or go home. Every step restarts a two-minute countdown
 * that sends the user back to ScreenPage; onPause cancels it and onResume starts it again. A
 * PageDisplay record covers each visible stretch and is saved on pause.
 */
package com.lorrirex.fmt.plugin.quiz;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.stat.PageDisplay;
import com.lorrirex.fmt.data.source.DataSourceContent;
import com.lorrirex.fmt.data.source.DataSourcePage;
import com.lorrirex.fmt.plugin.quiz.fragment.QuestionsFragment;
import com.lorrirex.fmt.plugin.quiz.fragment.ResultFragment;
import com.lorrirex.fmt.plugin.quiz.fragment.StartFragment;
import com.lorrirex.fmt.util.DateUtil;

import java.util.HashMap;

public class ScreenQuiz extends Activity {
    private Button btnBack, btnHome;
    /**
     * The first slot's contents keyed by content_title. A duplicate title keeps the last entry
     * read.
     */
    private HashMap<String, Content> contents;
    private Page page;
    private PageDisplay trackPageDisplay;
    private int prevOrientation;
    /**
     * Where the user came from, read from the launching intent. The page id is sent back on
     * back-press.
     */
    private long prevPageId, prevSlotId, prevContentId;
    private RelativeLayout rlSlot;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_quiz);
        Intent intent = getIntent();
        // Missing extras default to 0.
        prevOrientation = intent.getIntExtra("orientation", 0);
        prevPageId = intent.getLongExtra("prev_page_id", 0);
        prevSlotId = intent.getLongExtra("prev_slot_id", 0);
        prevContentId = intent.getLongExtra("prev_content_id", 0);

        DataSourcePage dsPage = new DataSourcePage(getApplicationContext());
        page = dsPage.getByTitle("PLUGIN-QUIZ");
        DataSourceContent dsContent = new DataSourceContent(getApplicationContext());
        LongSparseArray<LongSparseArray<Content>> contentsBySlot = dsContent.getPageContentsIndexBySlot(page, FMT.getFMT(getApplicationContext()).id, 0L, 0L, null);
        // Only one slot is used. LongSparseArray keeps its keys sorted, so keyAt(0) is the lowest
        // slot key, and an empty result throws here.
        LongSparseArray<Content> contentsInSlot = contentsBySlot.get(contentsBySlot.keyAt(0));
        contents = new HashMap<>(contentsInSlot.size());
        for (int j = 0; j < contentsInSlot.size(); j++) {
            Content content = contentsInSlot.get(contentsInSlot.keyAt(j));
            contents.put(content.content_title, content);
        }
        // The start screen shows at once, without waiting for input.
        onClickTriggerQuiz();
    }

    /**
     * Returns the map itself, which the fragments read directly.
     */
    public HashMap<String, Content> getContents() {
        return contents;
    }

    /**
     * replace() is used without adding to the back stack, so Back leaves the activity instead of
     * stepping through fragments.
     */
    public void onClickTriggerQuiz() {
        restartIdleCountdown();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.flRoot, new StartFragment());
        ft.commit();
    }

    public void onClickStartQuiz() {
        restartIdleCountdown();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.anim_enter, R.animator.anim_exit);
        ft.replace(R.id.flRoot, new QuestionsFragment());
        ft.commit();
    }

    /**
     * QuestionsFragment calls this with true and the chosen quiz's id once every answer is
     * correct.
     */
    public void onShowResult(boolean status, Long id) {
        restartIdleCountdown();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.anim_enter, R.animator.anim_exit);
        // ResultFragment takes its values through the constructor; one rebuilt from saved state
        // has none, but onCreate then starts the quiz over.
        ft.replace(R.id.flRoot, new ResultFragment(status, id));
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new record opens on every resume, holding this page's id, the previous ids and the
        // start time. onPause closes it with the end time.
        trackPageDisplay = new PageDisplay(page.id.toString(), String.valueOf(prevPageId), String.valueOf(prevSlotId),
                String.valueOf(prevContentId), DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()));
        // The idle return that onPause cancelled counts again from here.
        restartIdleCountdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (trackPageDisplay != null) {
            trackPageDisplay.save(DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()));
        }
        handler.removeCallbacks(idleRunnable);
    }

    /**
     * Reopens ScreenPage on the previous page and passes -2 for the slot and content ids. goHome
     * passes page 0 and -1 instead.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(ScreenQuiz.this, ScreenPage.class);
        i.putExtra("orientation", prevOrientation);
        i.putExtra("id", prevPageId);
        i.putExtra("prev_slot_id", -2L);
        i.putExtra("prev_content_id", -2L);

        startActivity(i);
        finish();
    }

    /**
     * Called on idle timeout and when the quiz is skipped.
     */
    public void goHome() {
        Intent i = new Intent(ScreenQuiz.this, ScreenPage.class);
        i.putExtra("orientation", prevOrientation);
        i.putExtra("id", 0L);
        i.putExtra("prev_slot_id", -1L);
        i.putExtra("prev_content_id", -1L);

        startActivity(i);
        finish();
    }

    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     */
    private Handler handler = new Handler();
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            goHome();
        }
    };

    /**
     * Removing first keeps exactly one pending return, 120000 ms (two minutes) after the latest
     * activity.
     */
    public void restartIdleCountdown() {
        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, 120000);
    }
}
