/*
 * Holds one leaderboard entry, a name and a score, that Gson fills from the JSON keys name and
 * score.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

public class GsonLeaderboardItem implements LeaderboardItem {

    @SerializedName("name")
    private String name;

    @SerializedName("score")
    private long score;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getScore() {
        return score;
    }
}
