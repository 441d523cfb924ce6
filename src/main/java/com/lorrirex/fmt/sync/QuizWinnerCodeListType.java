/*
 * A Jackson type token for List<QuizWinnerCode>, letting a mapper build typed winner codes despite
 * generic erasure.
 */
package com.lorrirex.fmt.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lorrirex.fmt.data.orm.plugin.quiz.QuizWinnerCode;

import java.util.List;

class QuizWinnerCodeListType extends TypeReference<List<QuizWinnerCode>> {
    final DataSync dataSync;

    QuizWinnerCodeListType(DataSync dataSync) {
        this.dataSync = dataSync;
    }
}
