/*
 * A Jackson type token for List<QuizSet>, letting a mapper build typed quiz sets despite erasure.
 */
package com.lorrirex.fmt.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizSet;

import java.util.List;

class QuizSetListType extends TypeReference<List<QuizSet> > {
    final DataSync dataSync;

    QuizSetListType(DataSync dataSync) {
        this.dataSync = dataSync;
    }
}
