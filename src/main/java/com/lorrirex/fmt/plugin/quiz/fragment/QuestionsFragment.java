/*
 * Builds the quiz question screen in code. onCreateView creates only a background image and a Skip
 * button. The first onStart picks a random Quiz through Sugar ORM and loads its sets, questions
 * and answers. It then adds a column of questions with one RadioGroup each, plus Confirm and Reset
 * buttons placed at fixed scaled positions. Confirm walks the questions in order and stops at the
 * first unanswered or wrong one with a dialog. Only a fully correct form calls onShowResult, and
 * each tap restarts the activity's idle countdown.
 */
package com.lorrirex.fmt.plugin.quiz.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.plugin.quiz.Quiz;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizAnswer;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizQuestion;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizSet;
import com.lorrirex.fmt.plugin.quiz.ScreenQuiz;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.ButtonStateListDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class QuestionsFragment extends Fragment {
    protected static final String TAG = "Quiz";
    private ImageView iv;
    /**
     * Null until the first onStart, which also makes it the marker that the form is already built.
     */
    private HashMap<String, Content> contents;
    private View view;
    private ScreenQuiz activity;
    /**
     * Answers grouped by question_id, filled in onStart.
     */
    private LongSparseArray<List<QuizAnswer>> answers;
    private List<QuizQuestion> questions;
    /**
     * Each question's RadioGroup keyed by question id, so Confirm and Reset can reach them.
     */
    private LongSparseArray<RadioGroup> userAnswersRadioGroup;
    private DisplayImageOptions uilOptions;
    private List<QuizSet> sets;
    private Quiz quiz;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment only works inside ScreenQuiz; any other host fails on this cast.
        activity = (ScreenQuiz) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout file is used. The root is built here, and onStart adds the question form to it
        // later.
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rl.setGravity(Gravity.CENTER);


        iv = new ImageView(activity);
        iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rl.addView(iv);

        Button btnSkip = new Button(activity);
        btnSkip.setText("Skip Quiz");
        RelativeLayout.LayoutParams btnSkipLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnSkipLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        btnSkipLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        btnSkip.setLayoutParams(btnSkipLp);
        btnSkip.setBackgroundColor(Color.parseColor("#50FFFFFF"));
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.restartIdleCountdown();
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle("Confirmation");
                b.setMessage("Confirm skip or take the quiz?");
                b.setPositiveButton("Skip Quiz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves the quiz entirely, through the same path as the idle timeout.
                        activity.goHome();
                    }
                });
                // An AlertDialog button closes the dialog by itself, so Continue needs no code.
                b.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                b.create().show();
            }
        });
        rl.addView(btnSkip);

        // Kept so onStart can add the form to the same root.
        view = rl;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The form is built on the first start only; a later start (back from the background)
        // keeps it.
        if (contents != null) {
            return;
        }
        contents = activity.getContents();
        uilOptions = Setting.getDisplayImageOptions();

        //Store all radio groups by question ID
        userAnswersRadioGroup = new LongSparseArray<>();

        // The activity's contents must hold a CONTEXT-QUESTION entry, and it is read outside the
        // try below.
        Content c = contents.get("CONTEXT-QUESTION");
        // The background image is loaded from the saved file under Setting.SAVE_PATH.
        ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + c.content_file, iv);

        try {
            // One of the stored quizzes is picked at random. An empty list makes nextInt(0) throw,
            // which the catch below swallows and leaves only the skip button.
            List<Quiz> quizzes = SugarRecord.listAll(Quiz.class);
            int min = 0;
            int max = quizzes.size() - 1;
            Random random = new Random();
            // With 3 quizzes, max is 2 and nextInt(3) yields 0, 1 or 2, so every index is
            // reachable.
            int index = random.nextInt(max - min + 1) + min;
            quiz = quizzes.get(index);

            sets = SugarRecord.find(QuizSet.class, "SETID=?" , quiz.id.toString());
            // The IN list is made from List.toString. For elements that print as 4 and 9 it
            // becomes ID IN (4, 9), so it depends on each QuizSet's toString.
            questions = SugarRecord.find(QuizQuestion.class, "ID IN " + sets.toString().replace("[", "(").replace("]", ")"));
            answers = new LongSparseArray<>();
            // Built the same way from the questions' toString values.
            for (QuizAnswer answer : SugarRecord.find(QuizAnswer.class, "QUESTIONID IN " + questions.toString().replace("[", "(").replace("]", ")"))) {
                // The first answer for a question creates its list.
                if (answers.get(answer.question_id) == null) {
                    answers.put(answer.question_id, new ArrayList<QuizAnswer>());
                }
                answers.get(answer.question_id).add(answer);
            }

            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int marginLeftRight = (int) (185 * Screen.RESIZE_FACTOR);
            int marginTopBottom = (int) (40 * Screen.RESIZE_FACTOR);
            int textSize = (int) (30 * Screen.RESIZE_FACTOR);
            // Sizes scale from a reference layout. With RESIZE_FACTOR 0.5 the margins are 92 and
            // 20, the text 15 and the check box 35.
            int checkBoxSize = (int) (70 * Screen.RESIZE_FACTOR);
            lp.setMargins(marginLeftRight, marginTopBottom, marginLeftRight, marginTopBottom);
            ll.setLayoutParams(lp);
            ((RelativeLayout) view).addView(ll);

            TextView tvTitle = new TextView(activity);
            tvTitle.setText(Html.fromHtml("<u>REDBULL simple Questions</u><br>"));
            // One-argument setTextSize reads the value as sp.
            tvTitle.setTextSize(textSize + 5);
            tvTitle.setTextColor(Color.parseColor("#072c50"));
            ll.addView(tvTitle);
            for (int i = 0; i < questions.size(); i++) {
                // A spacer of textSize height goes before every question but the first.
                if (i > 0) {
                    //Simulating margin by creating a empty view to be added
                    View space = new View(activity);
                    space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textSize));
                    ll.addView(space);
                }
                QuizQuestion q = questions.get(i);
                TextView tvQuestion = new TextView(activity);
                tvQuestion.setText((i + 1) + ") " + q.question);
                tvQuestion.setTextSize(textSize);
                tvQuestion.setTextColor(Color.parseColor("#072c50"));
                ll.addView(tvQuestion);

                RadioGroup rg = new RadioGroup(activity);
                rg.setOrientation(RadioGroup.VERTICAL);
                // Stored by question id so Confirm checks each question against its own group.
                userAnswersRadioGroup.put(q.id, rg);

                ll.addView(rg);
                // A question with no answers gets null here. The resulting exception ends the
                // build through the catch, leaving the views added so far.
                for (QuizAnswer answer : answers.get(q.id)) {
                    RadioButton rb = new RadioButton(activity);
                    rb.setTextSize(textSize);
                    rb.setText(answer.answer);
                    rb.setTextColor(Color.parseColor("#072c50"));
                    // The pressed, checked and default pictures, in the order in which
                    // ButtonStateListDrawable pairs them with its states.
                    ButtonStateListDrawable drawable = new ButtonStateListDrawable(activity.getResources(), new String[]{"drawable://" + R.drawable.quiz_answer_pressed,
                            "drawable://" + R.drawable.quiz_answer_checked, "drawable://" + R.drawable.quiz_answer_default},
                            new ImageSize(checkBoxSize, checkBoxSize), uilOptions);
                    rb.setButtonDrawable(drawable);
                    // The answer code travels on the tag and is compared with the question's
                    // answer_code on Confirm.
                    rb.setTag(answer.answer_code);
                    rb.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            activity.restartIdleCountdown();
                            // Returning false lets the touch go on to normal handling, so the
                            // button still gets checked.
                            return false;
                        }
                    });
                    rg.addView(rb);
                }
            }

            Button btnConfirm = new Button(activity);
            btnConfirm.setText("Confirm");
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.restartIdleCountdown();
                    boolean allCorrect = true, allAnswered = true;

                    for (QuizQuestion q : questions) {
                        RadioGroup rg = userAnswersRadioGroup.get(q.id);
                        // With nothing checked the id is -1, and findViewById returns null for it.
                        RadioButton rbAnswer = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());
                        if (rbAnswer == null) {
                            AlertDialog.Builder b = new AlertDialog.Builder(activity);
                            b.setMessage("Please answer all questions");
                            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            b.create().show();
                            allAnswered = false;
                            // Stops at the first unanswered question, so only one dialog shows.
                            break;
                        }
                        Log.d(TAG, "Question " + q.id + "Answered:" + rbAnswer.getTag() + " Actual:" + q.answer_code);
                        // Compared with equals, so the tag and answer_code must be of the same
                        // type to match.
                        if (!rbAnswer.getTag().equals(q.answer_code)) {
                            //Incorrect
                            allCorrect = false;
                            AlertDialog.Builder failDialog = new AlertDialog.Builder(activity);
                            failDialog.setCancelable(true);
                            failDialog.setView(activity.getLayoutInflater().inflate(R.layout.plugin_quiz_fail, null));
                            failDialog.create().show();
                            // Stops at the first wrong answer, so the form can only pass when
                            // every question is correct.
                            break;
                        }
                    }


                    // With zero questions the loop never runs, and the result screen opens at
                    // once.
                    if (allAnswered && allCorrect) {
                        //Show result
                        activity.onShowResult(true, quiz.id);
                    }
                }
            });

            Button btnReset = new Button(activity);
            btnReset.setText("Reset");
            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.restartIdleCountdown();
                    // Clears every group, including ones not yet answered.
                    for (int i = 0; i < userAnswersRadioGroup.size(); i++) {
                        RadioGroup rg = userAnswersRadioGroup.get(userAnswersRadioGroup.keyAt(i));
                        rg.clearCheck();
                    }
                }
            });

            RelativeLayout rl = (RelativeLayout) view;
            int btnWidth = (int) (198 * Screen.RESIZE_FACTOR);
            int btnHeight = (int) (86 * Screen.RESIZE_FACTOR);
            RelativeLayout.LayoutParams btnConfirmLp = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
            btnConfirm.setLayoutParams(btnConfirmLp);
            btnConfirm.setBackgroundColor(Color.parseColor("#50FFFFFF"));
            // The alpha of 00 makes the label text fully transparent.
            btnConfirm.setTextColor(Color.parseColor("#00FFFFFF"));
            // With RESIZE_FACTOR 0.5, both buttons are 99 by 43 at y 680, with Confirm at x 286
            // and Reset at x 416.
            btnConfirm.setX((int) (572 * Screen.RESIZE_FACTOR));
            btnConfirm.setY((int) (1361 * Screen.RESIZE_FACTOR));
            RelativeLayout.LayoutParams btnResetLp = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
            btnReset.setLayoutParams(btnResetLp);
            btnReset.setBackgroundColor(Color.parseColor("#50FFFFFF"));
            btnReset.setTextColor(Color.parseColor("#00FFFFFF"));
            btnReset.setX((int) (833 * Screen.RESIZE_FACTOR));
            btnReset.setY((int) (1361 * Screen.RESIZE_FACTOR));
            rl.addView(btnConfirm);
            rl.addView(btnReset);

        } catch (Exception e) {
            // Any failure in the build is only logged. The screen keeps the views added so far,
            // and Skip still works.
            e.printStackTrace();
        }


    }
}
