/*
 * showDialog puts the phone number into the fragment's arguments and shows the dialog under TAG.
 * onCreateDialog reads the number back from those arguments, so it is still there if the fragment
 * is recreated.
 */
package com.miretra.mea2.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Shows a phone number on a device that cannot dial, so the user can call it from another phone.
 */
public class DisplayPhoneNumberDialog extends DialogFragment {

    public static final String TAG = DisplayPhoneNumberDialog.class.getCanonicalName();

    private static final String BUNDLE_KEY_PHONE_NUMBER = TAG + ".phoneNumber";

    public static void showDialog(FragmentActivity parent, String phoneNumber) {
        DisplayPhoneNumberDialog dialog = new DisplayPhoneNumberDialog();
        Bundle dialogArguments = new Bundle();
        dialogArguments.putString(BUNDLE_KEY_PHONE_NUMBER, phoneNumber);
        dialog.setArguments(dialogArguments);
        dialog.show(parent.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; pressing it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(BUNDLE_KEY_PHONE_NUMBER))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
