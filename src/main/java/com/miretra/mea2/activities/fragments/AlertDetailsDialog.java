/*
 * Shows an alert's title, HTML description and optional link in a dialog, and tells the host
 * activity when the user dismisses it. showDialog copies the alert's fields into the fragment
 * arguments, and onCreateDialog rebuilds the dialog from those arguments alone, so the dialog does
 * not hold on to the Alert object. onAttach takes the host activity as the listener and throws at
 * once if it does not implement the interface, which the Dismiss button relies on. The View button
 * opens the link either in the in-app browser or in an external app, chosen by the alert's
 * internal flag.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.Alert;

public class AlertDetailsDialog extends DialogFragment {

    /**
     * Used both as the fragment manager tag in showDialog and as the prefix of every argument key
     * below.
     */
    public static final String TAG = AlertDetailsDialog.class.getCanonicalName();

    public interface AlertDetailsDialogListener {
        public void onDismissed(long alertId);
    }

    /**
     * The keys are prefixed with the canonical class name, so they cannot clash with argument keys
     * set by other classes in the same Bundle.
     */
    private static final String BUNDLE_KEY_ID = TAG + ".id";
    private static final String BUNDLE_KEY_TITLE = TAG + ".title";
    private static final String BUNDLE_KEY_DESCRIPTION = TAG + ".message";
    private static final String BUNDLE_KEY_URL = TAG + ".url";
    private static final String BUNDLE_KEY_IS_INTERNAL = TAG + ".isInternal";

    /**
     * Set in onAttach and read by the Dismiss button; it is null until the fragment is attached.
     */
    AlertDetailsDialogListener mListener;

    /**
     * The alert must be non-null, because its fields are read straight away. The description is
     * stored under the ".message" key.
     */
    public static void showDialog(FragmentActivity parent, final Alert alert) {
        AlertDetailsDialog dialog = new AlertDetailsDialog();
        Bundle dialogArguments = new Bundle();
        dialogArguments.putLong(BUNDLE_KEY_ID, alert.getId());
        dialogArguments.putString(BUNDLE_KEY_TITLE, alert.getTitle());
        dialogArguments.putString(BUNDLE_KEY_DESCRIPTION, alert.getDescription());
        dialogArguments.putString(BUNDLE_KEY_URL, alert.getUrl());
        dialogArguments.putBoolean(BUNDLE_KEY_IS_INTERNAL, alert.isInternal());
        dialog.setArguments(dialogArguments);
        dialog.show(parent.getSupportFragmentManager(), TAG);
    }

    /**
     * Throws a ClassCastException whose message names the activity when the host does not
     * implement AlertDetailsDialogListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (AlertDetailsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement AlertDetailsDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are only present when the dialog was created through showDialog. A missing
        // id reads as 0 and a missing flag reads as false.
        Bundle arguments = getArguments();
        final long alertId = arguments.getLong(BUNDLE_KEY_ID);
        final String title = arguments.getString(BUNDLE_KEY_TITLE);
        String description = arguments.getString(BUNDLE_KEY_DESCRIPTION);
        final String url = arguments.getString(BUNDLE_KEY_URL);
        final boolean isInternal = arguments.getBoolean(BUNDLE_KEY_IS_INTERNAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null or empty title leaves the dialog without a title.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        if (description != null && !description.isEmpty()) {
            // The description is parsed as HTML, so tags in it are rendered as formatting and are
            // not shown as text.
            builder.setMessage(Html.fromHtml(description));
        }

        // The View button is only added when the alert has a non-empty URL, so alerts without a
        // link offer only Dismiss.
        if (url != null && !url.isEmpty()) {
            builder.setPositiveButton(R.string.button_view,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Internal links open in WebBrowserActivity together with the alert
                            // title. Other links go to whatever app handles ACTION_VIEW for the
                            // URL.
                            if (isInternal) {
                                WebBrowserActivity.startActivityForUrl(getActivity(), title, url);
                            } else {
                                try {
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(viewIntent);
                                } catch (ActivityNotFoundException e) {
                                    // When no app can open the URL, only a warning is logged and
                                    // the user sees nothing.
                                    Log.w(TAG, "Could not find an app that handles the URL: " + url);
                                }
                            }
                        }
                    });
        }

        builder.setNegativeButton(R.string.button_dismiss,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the alert id before the dialog is dismissed.
                        mListener.onDismissed(alertId);
                        AlertDetailsDialog.this.dismiss();
                    }
                });

        return builder.create();
    }
}
