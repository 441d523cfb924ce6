/*
 * Row of the QUIZ_ANSWER table holding one answer text and its code for the question given by
 * question_id.
 */
package com.lorrirex.fmt.data.orm.plugin.quiz;

import com.orm.dsl.Table;

@Table(name = "QUIZ_ANSWER")
public class QuizAnswer {
    public Long id;
    public Long question_id;
    public String answer_code;
    public String answer;

    private Integer notUpdatedIndicator;
}
