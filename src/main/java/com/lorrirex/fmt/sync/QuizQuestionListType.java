/*
 * A Jackson type token for List<QuizQuestion>, letting a mapper build typed questions despite
 * erasure.
 */
package com.lorrirex.fmt.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizQuestion;

import java.util.List;

class QuizQuestionListType extends TypeReference<List<QuizQuestion>> {
    final DataSync dataSync;

    QuizQuestionListType(DataSync dataSync) {
        this.dataSync = dataSync;
    }
}
