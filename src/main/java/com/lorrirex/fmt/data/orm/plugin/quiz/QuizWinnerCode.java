/*
 * Row of the QUIZ_WINNER_CODE table; its row count caps how many winners Quiz.toBeLaunched allows.
 */
package com.lorrirex.fmt.data.orm.plugin.quiz;

import com.orm.dsl.Table;

@Table(name = "QUIZ_WINNER_CODE")
public class QuizWinnerCode {
    public Long id;
    public String code;
    public String status;

    private Integer notUpdatedIndicator;

}
