package com.miretra.mea2.models;

/** One line of the festival's leaderboard. */
public interface LeaderboardItem {
    String getName();

    long getScore();
}
