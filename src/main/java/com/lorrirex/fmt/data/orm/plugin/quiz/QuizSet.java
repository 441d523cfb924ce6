package com.lorrirex.fmt.data.orm.plugin.quiz;

import com.orm.dsl.Table;

/**
 * Join row linking a quiz set to a question; toString gives the question id and throws if it is unset.
 */
@Table(name = "QUIZ_SET")
public class QuizSet {
    public Long id;
    public Long set_id;
    public Long question_id;

    public String toString(){
        return question_id.toString();
    }

    private Integer notUpdatedIndicator;
}
