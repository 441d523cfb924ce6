/*
 * A Jackson type token for List<Quiz>, letting a mapper build typed quizzes despite erasure.
 */
package com.lorrirex.fmt.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lorrirex.fmt.data.orm.plugin.quiz.Quiz;

import java.util.List;

class QuizListType extends TypeReference<List<Quiz> > {
    final DataSync dataSync;

    QuizListType(DataSync dataSync) {
        this.dataSync = dataSync;
    }
}
