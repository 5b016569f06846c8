/* Stand-in for the Fabric kit loader (not served by any registry): there is nothing to start, it logs the kits. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "Started with " + kits.length + " kit(s)");
    }
}
