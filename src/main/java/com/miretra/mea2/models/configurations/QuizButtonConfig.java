package com.miretra.mea2.models.configurations;

import android.os.Parcelable;

public interface QuizButtonConfig extends Parcelable {
    /** The quiz can be taken only once per app */
    boolean isOneTimeQuiz();

    /** The quiz's introduction (HTML), or null */
    String getDescription();

    /** The quiz page, or null */
    String getUrl();
}
