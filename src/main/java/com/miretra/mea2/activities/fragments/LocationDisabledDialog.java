/*
 * Builds an alert saying that location is off. One button opens the system location source
 * settings, and the cancel button only dismisses the dialog; TAG is the name to show it under.
 */
package com.miretra.mea2.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.miretra.mea.app.R;

/** Tells the user that location is off, with a way to the device's location settings. */
public class LocationDisabledDialog extends DialogFragment {

    public static final String TAG = LocationDisabledDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.location_disabled_message)
                .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the fragment, so the settings screen opens over the current
                        // activity.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
