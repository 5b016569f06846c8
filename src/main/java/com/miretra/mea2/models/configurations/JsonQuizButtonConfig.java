/*
 * Serves a quiz button's JSON config (the one-time flag, the "description" and the "url") and lets
 * it cross a Parcel, as QuizButtonConfig requires, through CREATOR and the protected Parcel
 * constructor.
 */
package com.miretra.mea2.models.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonQuizButtonConfig extends AbstractJsonObject implements QuizButtonConfig {
    public static final String ONE_TIME = "oneTime";

    public JsonQuizButtonConfig(JSONObject json, AppData appData) {
        super(json, appData);
    }

    protected JsonQuizButtonConfig(Parcel in) {
        super(in);
    }

    /**
     * Each parcel is turned back into a config by the Parcel constructor, which leaves the reading
     * to AbstractJsonObject.
     */
    public static final Parcelable.Creator<JsonQuizButtonConfig> CREATOR = new Parcelable.Creator<JsonQuizButtonConfig>() {
        @Override
        public JsonQuizButtonConfig createFromParcel(Parcel in) {
            return new JsonQuizButtonConfig(in);
        }

        @Override
        public JsonQuizButtonConfig[] newArray(int size) {
            return new JsonQuizButtonConfig[size];
        }
    };

    @Override
    public boolean isOneTimeQuiz() {
        return getBoolean(ONE_TIME, false);
    }

    @Override
    public String getDescription() {
        return getString("description");
    }

    @Override
    public String getUrl() {
        return getString("url");
    }
}
