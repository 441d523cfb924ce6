/*
 * A Jackson type token for List<QuizAnswer>, letting a mapper build typed answers despite generic
 * erasure.
 */
package com.lorrirex.fmt.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizAnswer;

import java.util.List;

class QuizAnswerListType extends TypeReference<List<QuizAnswer>> {
    final DataSync dataSync;

    QuizAnswerListType(DataSync dataSync) {
        this.dataSync = dataSync;
    }
}
