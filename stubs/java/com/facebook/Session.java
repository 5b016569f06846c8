/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt): one process-wide
 * session; results of sign-in activities need no handling here. Opening it restores the session
 * kept in the app's preferences, else shows a plain sign-in dialog that asks for the user's name:
 * OK opens (and keeps) the session with that name as the user id and a new access token, Cancel
 * leaves it closed.
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.widget.EditText;

import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session);
    }

    private static final Session active = new Session();
    private String userId;
    private String accessToken;

    /** Calls back with the active session: at once when it is open, else after the sign-in dialog. */
    public static void openActiveSession(Activity activity, final StatusCallback callback) {
        final SharedPreferences cache = activity.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
        active.userId = cache.getString("userId", null);
        active.accessToken = cache.getString("accessToken", null);
        if (active.isOpened()) {
            callback.call(active);
            return;
        }
        final EditText nameField = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle("Sign in with facebook").setView(nameField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        active.userId = nameField.getText().toString().trim();
                        active.accessToken = UUID.randomUUID().toString();
                        cache.edit().putString("userId", active.userId).putString("accessToken", active.accessToken).apply();
                        callback.call(active);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.call(active);
                    }
                }).show();
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static Session getActiveSession() {
        return active;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
