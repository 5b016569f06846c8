/*
 * Stand-in for socialauth-android's adapter (Facebook and LinkedIn sign-in services, not rebuilt):
 * authorize() shows a plain sign-in dialog that asks for the user's name; OK completes the sign-in
 * and the profile carries that name, Cancel cancels it.
 */
package org.brickred.socialauth.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import org.brickred.socialauth.Profile;

/**
 * authorize stores the provider and the typed name only on OK, and getUserProfileAsync answers
 * before it returns, with a profile of that name or an error while no non-empty name is stored,
 * instead of asking the provider's service.
 */
public class SocialAuthAdapter {
    public enum Provider { FACEBOOK, LINKEDIN }

    private DialogListener listener;
    private Provider provider;
    private String name;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void authorize(Context context, final Provider provider) {
        final EditText nameField = new EditText(context);
        new AlertDialog.Builder(context).setTitle("Sign in with " + provider.name().toLowerCase()).setView(nameField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocialAuthAdapter.this.provider = provider;
                        name = nameField.getText().toString().trim();
                        if (listener != null) {
                            listener.onComplete(new Bundle());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                }).show();
    }

    public void getUserProfileAsync(SocialAuthListener<Profile> profileListener) {
        if (name == null || name.isEmpty()) {
            profileListener.onError(new SocialAuthError("Not signed in"));
        } else {
            profileListener.onExecute(provider.name().toLowerCase(), new Profile(name));
        }
    }
}
