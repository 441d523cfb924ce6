/*
 * Maps a quiz set to the QUIZ table and holds static helpers for deciding when to start a quiz and
 * for drawing result codes. toBeLaunched matches a click count against a fixed set of trigger
 * points. It allows a launch only while the stored winners are fewer than the stored winner codes.
 */
package com.lorrirex.fmt.data.orm.plugin.quiz;

import android.util.SparseArray;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

@Table(name = "QUIZ")
public class Quiz {
    final public static int TIMEOUT = 120;

    public static SparseArray<Boolean> quizTriggerPoint = new SparseArray<Boolean>();
    static {
        quizTriggerPoint.put(20,true);
        quizTriggerPoint.put(40,true);
        quizTriggerPoint.put(90,true);
        quizTriggerPoint.put(140,true);
        quizTriggerPoint.put(190,true);
    }

    public static boolean toBeLaunched(int clickCount) {
        boolean trigger = false;
        // SparseArray keeps its keys sorted, so this is the largest key, 190. Counts wrap on it:
        // 210 % 190 = 20, which is a trigger point.
        int clickOffSet = quizTriggerPoint.keyAt(quizTriggerPoint.size()-1);
        if(quizTriggerPoint.get(clickCount % clickOffSet)!=null && quizTriggerPoint.get(clickCount % clickOffSet)){
            Integer currentWinnerSize = (int)SugarRecord.count(QuizWinner.class);
            Integer winnerLimit = (int)SugarRecord.count(QuizWinnerCode.class);

            trigger = currentWinnerSize<winnerLimit;
        }

        return trigger;
    }


    public Long id;
    public String set_name;
    public Calendar start_date;
    public Calendar end_date;
    public Integer status;
    public Long fmt_id;

    private Integer notUpdatedIndicator;

    private static String randContent = "ABCDEFGHIJKLMNPQRSTUVWXYZ" +
            "123456789";
    public static String getResultCode() {
        // The alphabet has 34 characters, with no letter O and no digit 0, so num spans 0 to 33.
        int min = 0, max = randContent.length()-1;
        StringBuilder builder = new StringBuilder();
        for(int i = 0;i<6;i++) {
            Random r = new SecureRandom();
            int num = r.nextInt(max-min+1)+min;
            builder.append(randContent.charAt(num));
        }
        return builder.toString();
    }
}
