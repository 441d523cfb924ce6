/*
 * Row of the QUIZ_QUESTION table with the question text and the code of its answer; toString gives
 * the id, which must be non-null.
 */
package com.lorrirex.fmt.data.orm.plugin.quiz;

import com.orm.dsl.Table;

import java.util.Calendar;

@Table(name = "QUIZ_QUESTION")
public class QuizQuestion {
    public Long id;
    public String question;
    public String answer_code;
    public Calendar date_created;
    public Calendar date_modified;

    private Integer notUpdatedIndicator;

    public String toString(){
        return id.toString();
    }
}
