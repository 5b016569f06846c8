/*
 * Stand-in for Google Play services' availability check: play-services-base is served, but its check
 * asks the device for the Play services app, which this host lacks. The map is drawn by the plain
 * stand-in map view, so the services count as available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services unavailable (" + status + ")")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
