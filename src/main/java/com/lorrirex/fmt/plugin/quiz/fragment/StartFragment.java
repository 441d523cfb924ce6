/*
 * Shows the quiz start screen inside ScreenQuiz: a full-screen image that starts the quiz when
 * tapped, and a Skip Quiz button in the bottom-right corner. The Skip button restarts the
 * activity's idle countdown and then asks for confirmation; only the positive choice calls goHome,
 * and Continue just closes the dialog. The image comes from the activity's contents map under the
 * key CONTEXT-MAIN and is reloaded on every onStart. The activity is cast in onCreate, so the host
 * must be a ScreenQuiz, or the cast throws ClassCastException.
 */
package com.lorrirex.fmt.plugin.quiz.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.plugin.quiz.ScreenQuiz;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class StartFragment extends Fragment {

    /**
     * Used by onCreateView and by every click handler, so onCreate must run before them.
     */
    private ScreenQuiz activity;
    private HashMap<String, Content> contents;

    private View view;
    private ImageView iv;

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
        rl.setGravity(Gravity.CENTER);

        iv = new ImageView(activity);
        RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        iv.setLayoutParams(ivLp);
        // The whole image is the tap target for starting the quiz.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickStartQuiz();
            }
        });
        rl.addView(iv);

        Button btnSkip = new Button(activity);
        btnSkip.setText("Skip Quiz");
        RelativeLayout.LayoutParams btnSkipLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Non-zero values turn on both boolean rules, placing the button in the bottom-right
        // corner over the image.
        btnSkipLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
        btnSkipLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
        btnSkip.setLayoutParams(btnSkipLp);
        btnSkip.setBackgroundColor(Color.parseColor("#50FFFFFF"));
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown restarts at the tap, so the user gets the full idle time while the
                // dialog is open.
                activity.restartIdleCountdown();

                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle("Confirmation");
                b.setMessage("Confirm skip or take the quiz?");
                b.setPositiveButton("Skip Quiz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.goHome();
                    }
                });
                // The empty handler only dismisses the dialog and leaves the user on the start
                // screen.
                b.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog a = b.create();
                a.show();

            }
        });
        rl.addView(btnSkip);

        view = rl;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The map must hold CONTEXT-MAIN, because c is used below without a null check.
        contents = activity.getContents();
        Content c = contents.get("CONTEXT-MAIN");
        ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + c.content_file, iv);
    }
}
