/*
 * Row of the QUIZ_WINNER table recording a winner's name, contact and time; Quiz.toBeLaunched
 * counts these rows.
 */
package com.lorrirex.fmt.data.orm.plugin.quiz;

import com.orm.dsl.Table;

import java.util.Calendar;

@Table(name = "QUIZ_WINNER")
public class QuizWinner {
    public Long id;

    public Long quizId;

    public  Long winnerCodeId;

    public String name;

    public String contact;

    public Calendar dateTime;
}
