/*
 * Builds the quiz result screen and, on a win, hands out one winner code. onCreateView lays out a
 * full-screen image with a Done button that returns home through ScreenQuiz. onStart then picks
 * the result image from the activity's contents map and adds a text line to the layout saved in
 * view. For a winning status it reads one code from QUIZ_WINNER_CODE that no QUIZ_WINNER row
 * points at, and saves a QuizWinner for it. onCreate must run first, since both later steps use
 * the activity cast there.
 */
package com.lorrirex.fmt.plugin.quiz.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.SugarRecordExt;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizWinner;
import com.lorrirex.fmt.plugin.quiz.ScreenQuiz;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarRecord;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Shows the quiz outcome. When status is true it takes one unused winner code, shows it, and
 * records a QuizWinner that uses up that code; with no code left it shows the fail result.
 */
@SuppressLint("ValidFragment")
public class ResultFragment extends Fragment {

    /**
     * Set in onCreate and used by every later step, including the Done button's click handler.
     */
    private ScreenQuiz activity;
    /**
     * Stays null until the first onStart, so it also marks whether the result has been shown.
     */
    private HashMap<String, Content> contents;

    /**
     * Root layout kept so onStart can add the text view after onCreateView has returned.
     */
    private View view;
    private ImageView iv;

    /**
     * True means onStart tries to hand out a winner code; false always shows the fail result.
     */
    private boolean status;
    /**
     * Stored on the QuizWinner row saved for a win.
     */
    private Long quizId;

    /**
     * For the framework, which rebuilds the fragment from saved state with this constructor.
     * ScreenQuiz's onCreate then starts the quiz over, so a rebuilt result is never shown.
     */
    public ResultFragment() {
    }

    /**
     * The values come only through this constructor.
     */
    @SuppressLint("ValidFragment")
    public ResultFragment(boolean status, Long id) {
        this.status = status;
        this.quizId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ScreenQuiz) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Render view
        RelativeLayout rl = new RelativeLayout(activity);
        FrameLayout.LayoutParams rlLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        rl.setLayoutParams(rlLp);

        iv = new ImageView(activity);
        RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        iv.setLayoutParams(ivLp);
        rl.addView(iv);

        Button btnDone = new Button(activity);
        btnDone.setText("Done");
        RelativeLayout.LayoutParams btnDoneLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Any non-zero value switches these boolean rules on; the two together pin the button to
        // the bottom-right corner.
        btnDoneLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
        btnDoneLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
        btnDone.setLayoutParams(btnDoneLp);
        // ARGB colour with alpha 0x50 (80 of 255), a white about 31% opaque, so the image shows
        // through.
        btnDone.setBackgroundColor(Color.parseColor("#50FFFFFF"));
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goHome();
            }
        });
        rl.addView(btnDone);

        view = rl;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The result is shown, and a code taken, on the first start only; a later start (back from
        // the background) keeps it.
        if (contents != null) {
            return;
        }

        // Height 553 and offset 900 are scaled by Screen.RESIZE_FACTOR; with a factor of 0.5 the
        // text band is 276 px high and starts 450 px down.
        TextView tv = new TextView(activity);
        RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (553 * Screen.RESIZE_FACTOR)
        );
        tv.setLayoutParams(tvLp);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(30f);
        tv.setTextColor(Color.BLACK);
        tv.setY((int) (900 * Screen.RESIZE_FACTOR));

        contents = activity.getContents();
        Content c;
        if (status) {
            String code = "";
            // These defaults remain when no unused code is left, which sends control to the fail
            // branch below.
            Long codeId = 0L;

            SQLiteDatabase db = SugarRecordExt.getDb();
            // The subquery leaves out every code already linked to a winner, and LIMIT 1 means the
            // loop below reads at most one row.
            Cursor s = db.rawQuery("SELECT ID, CODE FROM QUIZ_WINNER_CODE WHERE QUIZ_WINNER_CODE.ID NOT IN (SELECT WINNER_CODE_ID FROM QUIZ_WINNER) LIMIT 1", new String[] {});
            if (s.moveToFirst()) {
                do {
                    codeId = s.getLong(0);
                    code = s.getString(1);
                } while (s.moveToNext());
            }
            s.close();

            if (code == "") {
                Log.e("Quiz", "Failed to get winner code");
                // No code is left to win: the fail result shows and no winner is recorded.
                c = contents.get("CONTEXT-RESULT-FAIL");
                tv.setText("Sorry...");
            } else {
                c = contents.get("CONTEXT-RESULT-SUCCESS");
                tv.setText(Html.fromHtml("* note your pin number below and contact Acme promoter<br><b>VIP Code:" + code + "</b><br>& get your FREE VIP Ticket"));

                // Saving this row puts codeId into QUIZ_WINNER, so the query above skips this code
                // from then on and each code goes to one winner.
                QuizWinner winner = new QuizWinner();
                winner.quizId = quizId;
                winner.winnerCodeId = codeId;
                winner.dateTime = Calendar.getInstance();
                SugarRecord.save(winner);
            }

        } else {
            c = contents.get("CONTEXT-RESULT-FAIL");
            tv.setText("Sorry...");

        }

        // With no image entry for the chosen key the image stays empty, but the text is still
        // added.
        if (c != null)
            ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + c.content_file, iv);

        ((RelativeLayout)view).addView(tv);
    }

}
