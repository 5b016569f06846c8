/*
 * Stand-in for the Wham City Lights SDK's controller (a light-show engine, not rebuilt): it keeps
 * the songs the app adds and which one the show plays.
 */
package com.whamcitylights.lib;

import android.content.Context;
import android.util.SparseArray;

public class WhamController {
    public enum SongLocation { ASSETS }

    private static WhamController instance;
    private final SparseArray<String> songs = new SparseArray<String>();
    private int demoSongNumber;

    public static synchronized WhamController getInstance(Context context) {
        if (instance == null) {
            instance = new WhamController();
        }
        return instance;
    }

    public void checkForUpdates() {
    }

    public void addSong(int number, SongLocation location, String path) {
        songs.put(number, path);
    }

    public void setDemoSongNumber(int number) {
        demoSongNumber = number;
    }

    public String getDemoSong() {
        return songs.get(demoSongNumber);
    }
}
